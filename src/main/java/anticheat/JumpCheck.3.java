package anticheat;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;

public final class JumpCheck extends Check {

    private final double[] deltaHistory = new double[6];
    private int sampleCount = 0;

    // True when the recorded vertical deltas stay in a narrow band around their average
    // and the current delta sits close to that average.
    private boolean hasSteadyDeltaY(double currentDy) {
        // With fewer than three recorded samples the check never reports a steady pattern.
        if (sampleCount < 3) {
            return false;
        }
        // sampleCount can exceed the six slots, so at most six samples are averaged.
        int limit = Math.min(sampleCount, deltaHistory.length);
        double avg = 0.0;
        for (int i = 0; i < limit; i++) {
            avg += deltaHistory[i];
        }
        avg /= limit;
        if (avg < Double.longBitsToDouble(0x3745c14076c5a911L ^ 0x8f1bba1316bbd6aL) || avg > Double.longBitsToDouble(0xb35d3a006d30f6bdL ^ 0x8cb4a399f4a96f27L)) {
            return false;
        }
        double variance = 0.0;
        int withinBand = 0;
        for (int i = 0; i < limit; i++) {
            double diff = deltaHistory[i] - avg;
            variance += diff * diff;
            if (Math.abs(diff) <= Double.longBitsToDouble(0x57736867c45d351dL ^ 0x68d7128683f32166L)) {
                withinBand++;
            }
        }
        variance /= limit;
        boolean inDefaultBand = avg >= Double.longBitsToDouble(0x1b1ac55b820f751cL ^ 0x24d6edae40802935L)
                && avg <= Double.longBitsToDouble(0xefbc8af7c722d1bcL ^ 0xd0666bb06936ab5dL);
        // Averages inside the default band are held to a different variance cap than others.
        double varianceCap = inDefaultBand ? Double.longBitsToDouble(0xf99c5c6cf5f2a88bL ^ 0xc6f8268db25cbcf0L) : Double.longBitsToDouble(0xf8bfbf1e15afbfefL ^ 0xc7e2c2a15dd0747dL);
        if (variance > varianceCap) {
            return false;
        }
        // At most one sample may fall outside the band around the average.
        return Math.abs(currentDy - avg) <= Double.longBitsToDouble(0xc5451c569e7d1aabL ^ 0xfae2166beedecda1L) && withinBand >= limit - 1;
    }

    /**
     * Deltas outside the checked range are never flagged; inside it, only steps that don't match a
     * vanilla jump step are.
     */
    private static boolean isSuspiciousStep(double dy) {
        if (dy < Double.longBitsToDouble(0x4ceedf8b97f8de7cL ^ 0x735aa56ad056ca07L) || dy > Double.longBitsToDouble(0x2306a9c8c5019fb8L ^ 0x1cef30515c980622L)) {
            return false;
        }
        return !matchesVanillaJumpStep(dy);
    }

    private double horizontalDistance(Location from, Location to) {
        double dx = to.getX() - from.getX();
        double dz = to.getZ() - from.getZ();
        return Math.sqrt(dx * dx + dz * dz);
    }

    private boolean isNearSolidGround(Player player, PlayerData data) {
        Location loc = player.getLocation();
        WorldCache worldCache = data != null ? data.getWorldCache() : null;

        double footRange = Double.longBitsToDouble(0xd516bec909b14c87L ^ 0xeaf727509028d51dL);
        double[] footXOffsets = {-footRange, 0, footRange};
        double[] footZOffsets = {-footRange, 0, footRange};
        double[] footYOffsets = {0, Double.longBitsToDouble(0xc6867f62940b36d7L ^ 0xf9667f62940b36d7L), 1, Double.longBitsToDouble(0x6b8cd9ad7fbd6be0L ^ 0x5474d9ad7fbd6be0L)};

        // Probes a 3x3 grid at four heights, 36 blocks, and stops at the first solid match.
        for (double xOffset : footXOffsets) {
            for (double zOffset : footZOffsets) {
                for (double yOffset : footYOffsets) {
                    // Math.floor keeps negative coordinates in the right block: -0.3 maps to -1,
                    // where a plain int cast gives 0.
                    int bx = (int) Math.floor(loc.getX() + xOffset);
                    int by = (int) Math.floor(loc.getY() + yOffset);
                    int bz = (int) Math.floor(loc.getZ() + zOffset);
                    Material mat;
                    // Cached block types are used only when the cache holds known data; with no
                    // world, the block counts as air.
                    if (worldCache != null && worldCache.hasKnownData()) {
                        mat = worldCache.getBlockType(bx, by, bz);
                    } else if (loc.getWorld() != null) {
                        mat = loc.getWorld().getBlockAt(bx, by, bz).getType();
                    } else {
                        mat = Material.AIR;
                    }
                    if (mat != null && mat.isSolid() && !isFluidOrClimbable(mat)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
