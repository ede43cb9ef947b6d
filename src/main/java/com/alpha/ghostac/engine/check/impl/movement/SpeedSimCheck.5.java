package com.alpha.ghostac.engine.check.impl.movement;

import anticheat.Check;
import anticheat.LayeredBlockView;
import anticheat.SupportChecker;
import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Player;

public final class SpeedSimCheck extends Check {

    private Sample lastSample;
    private Sample previousSample;
    private double accumulatedX;
    private double accumulatedY;
    private double accumulatedZ;
    private double accumulatedSpeed;
    private int sampleCount;

    /**
     * Snapshot of one position together with the surroundings probed by sampleAt.
     */
    private static final class Sample {
        double x, y, z;
        boolean ground, strictGround, touching, air, ceiling, wall;
        double slip;
    }

    private boolean exempt;

    // Looks up the attribute under either of two names and reports whether its value strays from the expected base.
    private static boolean isSpeedModified(Player player) {
        try {
            Attribute spAttr = null;
            // valueOf throws when the name is not a constant on this server, so each name is tried
            // on its own and the failure is swallowed.
            try { spAttr = Attribute.valueOf(strings[20]); } catch (Throwable t) { /* fallthrough */ }
            if (spAttr == null) { try { spAttr = Attribute.valueOf(strings[21]); } catch (Throwable t) { /* fallthrough */ } }
            // If neither name resolves, or any later step throws, the speed is reported as
            // unmodified.
            if (spAttr == null) return false;
            AttributeInstance spInst = player.getAttribute(spAttr);
            if (spInst == null) return false;
            double val = spInst.getValue();
            return Math.abs(val - Double.longBitsToDouble(0x28e36d2eafa2ca49L ^ 0x17398c690fa2ca49L)) > Double.longBitsToDouble(0xb596736545df6ec0L ^ 0x8a12098402717abbL);
        } catch (Throwable ignored) { return false; }
    }

    /**
     * Restarts accumulation from the given sample. previousSample is cleared so the next delta
     * cannot span the reset, and exempt and sampleCount return to their defaults.
     */
    private void resetToSample(Sample s) {
        this.lastSample = s; this.previousSample = null;
        this.accumulatedX = 0.0;
        this.accumulatedY = 0.0;
        this.accumulatedZ = 0.0;
        this.accumulatedSpeed = 0.0;
        this.exempt = false; this.sampleCount = 0;
    }

    /**
     * Same reset as resetToSample but with no anchor, so the next sample starts a fresh chain.
     */
    private void clearSamples() {
        this.lastSample = null; this.previousSample = null;
        this.accumulatedX = 0.0;
        this.accumulatedY = 0.0;
        this.accumulatedZ = 0.0;
        this.accumulatedSpeed = 0.0;
        this.exempt = false; this.sampleCount = 0;
    }

    /**
     * Each support flag uses a different tolerance below the position. trustedGround only widens
     * ground, never strictGround or touching.
     */
    private Sample sampleAt(LayeredBlockView world, double x, double y, double z, boolean trustedGround) {
        Sample sample = new Sample();
        sample.x = x; sample.y = y; sample.z = z;
        boolean near = SupportChecker.hasSupportBelow(world, x, y, z, Double.longBitsToDouble(0x2a31820e615069bbL ^ 0x15c54ec2ad9ca576L));
        sample.strictGround = SupportChecker.hasSupportBelow(world, x, y, z, Double.longBitsToDouble(0x26aeed3f3b7a827cL ^ 0x19fce8833ad9ec53L));
        sample.touching = SupportChecker.hasSupportBelow(world, x, y, z, Double.longBitsToDouble(0x74cf4353557e4546L ^ 0x4b61fb02befb5bfeL));
        // A claimed ground state is accepted with a looser support tolerance
        sample.ground = sample.strictGround || (trustedGround && SupportChecker.hasSupportBelow(world, x, y, z, Double.longBitsToDouble(0xa9109d547eea34d5L ^ 0x96f34a5e439a9702L)));
        // Air is set only when all three probes find nothing: the near tolerance, one block down,
        // and a further depth.
        sample.air = !near && !SupportChecker.hasSupportBelow(world, x, y - 1.0, z, Double.longBitsToDouble(0x14e8ce0372b1b0fL ^ 0x3eba402cfbe7d7c2L)) && !SupportChecker.hasSupportBelow(world, x, y - Double.longBitsToDouble(0x67be95797171aef9L ^ 0x27be95797171aef9L), z, Double.longBitsToDouble(0x608247217ce23fb5L ^ 0x5f768bedb02ef378L));
        sample.ceiling = hasCeiling(world, x, y, z);
        sample.wall = hasSolidNearby(world, x, y, z);
        sample.slip = getBlockSlip(world, x, y, z);
        return sample;
    }

    private static double getBlockSlip(LayeredBlockView world, double x, double y, double z) {
        // Math.floor keeps negative coordinates in the right block: x = -0.5 maps to -1, where an
        // int cast would give 0.
        Material below = world.getBlockType((int) Math.floor(x), (int) Math.floor(y - Double.longBitsToDouble(0x35a61f5da0a56d23L ^ 0xa461f5fb87b9934L)), (int) Math.floor(z));
        // A null block type below falls back to a fixed slip value.
        if (below == null) return Double.longBitsToDouble(0x68d6d215ccac5bd6L ^ 0x5735e126ff9f68e5L);
        String name = below.name();
        if (name.equals(strings[22])) return Double.longBitsToDouble(0xfc6ff50416706813L ^ 0xc38050e74587a6caL);
        if (name.equals(strings[23]) || name.equals(strings[24]) || name.equals(strings[25])) return Double.longBitsToDouble(0xc3b04e849d596117L ^ 0xfc5f12ac689bee4bL);
        if (name.equals(strings[26])) return Double.longBitsToDouble(0x82e6f108c535281dL ^ 0xbd0f68915cacb187L);
        return Double.longBitsToDouble(0x73675574979e042cL ^ 0x4c846647a4ad371fL);
    }

    // Scans a small grid of horizontal offsets over a range of heights above the position for a solid block
    private static boolean hasCeiling(LayeredBlockView world, double x, double y, double z) {
        for (double rawOffset : new double[] { Double.longBitsToDouble(0x722ea83ec1c2ce60L ^ 0xcdfd7f34fcb26db7L), 0.0, Double.longBitsToDouble(0xd8fc3309b6166828L ^ 0xe72fe4038b66cbffL) }) {
            for (double offZ : new double[] { Double.longBitsToDouble(0x722ea83ec1c2ce60L ^ 0xcdfd7f34fcb26db7L), 0.0, Double.longBitsToDouble(0xd8fc3309b6166828L ^ 0xe72fe4038b66cbffL) }) {
                for (double opyOffset = Double.longBitsToDouble(0x22da81ed59eeb677L ^ 0x1d21b2de6add8544L); opyOffset <= Double.longBitsToDouble(0x28ad5a799acede2L ^ 0x428ed5a799acede2L); opyOffset += Double.longBitsToDouble(0x302b026ab5604999L ^ 0xff29bf32cf9d003L)) {
                    int blockX = (int) Math.floor(x + rawOffset);
                    int blockOffsetY = (int) Math.floor(y + opyOffset);
                    int blockZ = (int) Math.floor(z + offZ);
                    // Returns on the first solid block found, so the scan order changes only the
                    // work done, not the result.
                    if (world.isSolid(blockX, blockOffsetY, blockZ)) return true;
                }
            }
        }
        return false;
    }

}
