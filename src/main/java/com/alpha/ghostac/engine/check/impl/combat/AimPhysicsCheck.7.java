package com.alpha.ghostac.engine.check.impl.combat;

import anticheat.Check;
import anticheat.LayeredBlockView;
import anticheat.MovementPhysics;
import anticheat.TrackedPosition;
import org.bukkit.Material;

public final class AimPhysicsCheck extends Check {

    // Distance of (v - a) from the range spanned by 0 and b; zero when inside it.
    private static double rangeDistance(double v, double a, double b) {
        v = normalizeDelta(v - a);
        double minVal = Math.min(0.0, b);
        double maxVal = Math.max(0.0, b);
        if (v >= minVal && v <= maxVal) { return 0.0; }
        double d1 = Math.abs(v - minVal);
        return Math.min(d1, Math.abs(v - maxVal));
    }

    // Zero when the swept interval crosses a multiple of the step, otherwise the
    // smaller distance of either end to its nearest multiple.
    private static double sweepError(double base, double delta) {
        double endA  = base + Math.min(0.0, delta);
        double endB  = base + Math.max(0.0, delta);
        double step  = 45.0;
        // The interval contains a multiple of 45 exactly when floor(endB/45) >= ceil(endA/45). For
        // base 40 and delta 10, [40,50] gives 1 >= 1, so 0. For base 10 and delta 20, [10,30]
        // gives 0 < 1, so the result is min(10-0, 45-30) = 10.
        if (Math.floor(endB / step) >= Math.ceil(endA / step)) { return 0.0; }
        double nearA = Math.rint(endA / step) * step;
        double nearB = Math.rint(endB / step) * step;
        double dA = Math.abs(endA - nearA);
        double dB = Math.abs(endB - nearB);
        return Math.min(dA, dB);
    }

    private int movementSignature() {
        int s = 0;
        // Each input gets its own bit so combinations stay distinct. For example, forward, right
        // and sprint give 1|8|0x10 = 25.
        if (data.isLastDeclaredForward())  { s |= 1; }
        if (data.isLastDeclaredBackward()) { s |= 2; }
        if (data.isLastDeclaredLeft())     { s |= 4; }
        if (data.isLastDeclaredRight())    { s |= 8; }
        if (data.isLastDeclaredSprint())   { s |= 0x10; }
        return s;
    }

    private boolean isTargetInRange(double srcX, double srcZ, long nowTime) {
        int eid = data.getLastTargetId();
        if (eid <= 0) return false;
        TrackedPosition pos = data.getEntityPosition(eid);
        if (pos == null) return false;
        // Positions more than 1000 behind nowTime count as out of range.
        if (nowTime - pos.getTimestamp() > 1000L) return false;
        double dx = pos.getX() - srcX;
        double dz = pos.getZ() - srcZ;
        // 1.44 is 1.2 squared, so comparing squared horizontal distance avoids a square root.
        // Height is ignored.
        return dx * dx + dz * dz < 1.44;
    }

    // Slipperiness of the block just under the given position, or -1.0 when the
    // block is unknown, air or one of the excluded kinds.
    private static double getFrictionAt(LayeredBlockView cm, double x, double y, double z) {
        int bx = (int) Math.floor(x);
        int bz = (int) Math.floor(z);
        // Taking just over half a block off means a position resting on a block top, such as y
        // 64.0, reads block 63 under the feet.
        int by = (int) Math.floor(y - 0.5000001);
        Material mat = cm.getBlockType(bx, by, bz);
        if (mat == null) return -1.0;
        String name = mat.name();

        if (name.contains(encodedStrings[20]) || name.contains(encodedStrings[21]) ||
            name.contains(encodedStrings[22])) {
            return -1.0;
        }
        if (name.contains(encodedStrings[23]) || name.contains(encodedStrings[24]) ||
            name.contains(encodedStrings[25]) || name.contains(encodedStrings[26])) {
            return -1.0;
        }
        if (name.contains(encodedStrings[27]) || name.contains(encodedStrings[28])) {
            return -1.0;
        }
        if (mat.isAir()) {
            return -1.0;
        }
        return MovementPhysics.slipperinessFor(name);
    }

    // True when the two block layers at the feet, across a box of half-width 0.45,
    // hold nothing unknown, solid or of the excluded kinds.
    private static boolean isPathClear(LayeredBlockView cm, double px, double py, double pz) {
        double halfWidth = 0.45;
        // The small offset lets a y a hair below a whole number count as that block layer.
        int minY  = (int) Math.floor(py + 0.001);
        int minX  = (int) Math.floor(px - halfWidth);
        int maxX  = (int) Math.floor(px + halfWidth);
        int minZ  = (int) Math.floor(pz - halfWidth);
        int maxZ  = (int) Math.floor(pz + halfWidth);

        for (int bx = minX; bx <= maxX; bx++)
            for (int bz = minZ; bz <= maxZ; bz++)
                for (int by = minY; by <= minY + 1; by++) {
                    Material mat = cm.getBlockType(bx, by, bz);
                    // An unknown block counts as blocking.
                    if (mat == null) return false;
                    if (mat.isSolid()) return false;
                    String n = mat.name();
                    if (n.contains(encodedStrings[29]) || n.contains(encodedStrings[30]) ||
                        n.contains(encodedStrings[23]) || n.contains(encodedStrings[27]) ||
                        n.contains(encodedStrings[28]) || n.contains(encodedStrings[25]) ||
                        n.contains(encodedStrings[24]) || n.contains(encodedStrings[26]))
                        return false;
                }
        return true;
    }

}
