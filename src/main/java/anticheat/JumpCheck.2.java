package anticheat;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;

public final class JumpCheck extends Check {
    private final double[] deltaHistory = new double[6];
    private int sampleCount = 0;
    private int errorCount = 0;

    private boolean hasGravityPattern() {
        if (sampleCount < 4) {
            return false;
        }
        int count = sampleCount;
        int matches = 0;
        int i = 1;
        // Walks the stored deltas oldest to newest, comparing each against the one before it.
        for (; i < count; i++) {
            // Adding four buffer lengths keeps the operand non-negative, since Java's % would give
            // a negative index when errorCount - count + i - 1 drops to as low as -6.
            int idxPrev = (errorCount - count + i - 1 + deltaHistory.length * 4) % deltaHistory.length;
            int idxCur = (errorCount - count + i + deltaHistory.length * 4) % deltaHistory.length;
            double prev = deltaHistory[idxPrev];
            double cur = deltaHistory[idxCur];
            // Next vertical delta predicted from the previous one by gravity and drag
            double expected = (prev - Double.longBitsToDouble(0x460f9c03785b96c6L ^ 0x79bbe6e23ff582bdL)) * Double.longBitsToDouble(0xa16e7055ec3a4e9eL ^ 0x9e812c7d19f8c1c2L);
            if (Math.abs(cur - expected) <= Double.longBitsToDouble(0xd52949e7ace696deL ^ 0xea8d3306eb4882a5L)) {
                matches++;
            }
        }
        // With a full buffer, 5 pairs are compared and 4 must match; with 4 samples, 3 pairs and 2
        // must match.
        if (matches >= Math.max(2, count - 2)) {
            return true;
        }
        return false;
    }

    /**
     * Probes 8 columns around the player, skipping the centre, at four heights each; any failure
     * or null player/world reads as no block.
     */
    private boolean hasSolidBlockNearby(Player player) {
        if (player == null || player.getWorld() == null) {
            return false;
        }
        try {
            Location base = player.getLocation();
            double radius = Double.longBitsToDouble(0x1e8b99c5907d1e0bL ^ 0x216f55095cb1d2c6L);
            double[] offsets = new double[]{-radius, 0.0, radius};
            int oCount = offsets.length;
            for (int oi = 0; oi < oCount; oi++) {
                double ox = offsets[oi];
                double[] zOffs = new double[]{-radius, 0.0, radius};
                int zCount = zOffs.length;
                for (int zi = 0; zi < zCount; zi++) {
                    double oz = zOffs[zi];
                    // Skip the column the player stands in
                    if (Math.abs(ox) < Double.longBitsToDouble(0x8aa4b9bd685a58aaL ^ 0xb4147f4ac8efb527L)) {
                        double ovr = Math.abs(oz);
                        if (ovr < Double.longBitsToDouble(0x58d649bfe6134c5cL ^ 0x66668f4846a6a1d1L)) {
                            continue;
                        }
                    }
                    double[] feetBelow = new double[]{Double.longBitsToDouble(0xdc2f06dd08884152L ^ 0xe3969f449111d8c8L), Double.longBitsToDouble(0xbc8205e81f0c8e4L ^ 0x342b136db2c3fbd7L), Double.longBitsToDouble(0x15b3b43ec76d9e22L ^ 0x2a422da75ef407b8L), Double.longBitsToDouble(0xf2fb506b1d6e95c6L ^ 0xcd02c9f284f70c5cL)};
                    int bi = 0;
                    int bCount = feetBelow.length;
                    for (; bi < bCount; bi++) {
                        double probeDy = feetBelow[bi];
                        Location probe = base.clone().add(ox, probeDy, oz);
                        Material type = probe.getBlock().getType();
                        if (type != null && type.isSolid()) {
                            // Solid blocks whose type name contains strings[19] do not count.
                            if (type.name().contains(strings[19])) {
                            } else {
                                return true;
                            }
                        }
                    }
                }
            }
            return false;
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * True only while jump ticks are between 1 and 9.
     */
    static boolean isJumpArc(PlayerData data) {
        if (data == null) {
            return false;
        }
        if (data.getJumpTicks() <= 0) {
            return false;
        }
        if (data.getJumpTicks() < 10) {
            return true;
        }
        return false;
    }

    private void recordDeltaY(double dy) {
        // errorCount is the ring write index; once six samples exist, the oldest is overwritten
        // and sampleCount stays at 6.
        deltaHistory[errorCount] = dy;
        errorCount = (errorCount + 1) % deltaHistory.length;
        if (sampleCount < deltaHistory.length) {
            sampleCount++;
        }
    }

}
