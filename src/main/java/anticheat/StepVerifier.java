/*
 * Decides whether a short vertical move counts as a legitimate step up or step down, using size
 * limits, ground flags, a per-player buffer and block support under both positions. Support comes
 * from the player's layered block cache when it has known data, otherwise from live world blocks
 * through BlockSupport. The buffer key is built once, at class load, from an encoded string.
 */
package anticheat;

import org.bukkit.Location;

public final class StepVerifier {
    private static double lastDx, lastDy, lastDz, lastHorizontal;

    private StepVerifier() {}

    public static boolean isVerifiedStep(PlayerData data, Location from, Location to, double dx, double dy, double dz, boolean beforeGround, boolean afterGround) {
        // A rise above 0.68 or a horizontal move of 0.04 or less is never a step.
        if (!isSmallRise(dx, dy, dz)) return false;

        // Accepted shapes are grounded at both ends, landing with a rise of at most 0.1, or
        // leaving ground with a rise in (0, 0.1]; a 0.5 rise that leaves ground and stays airborne
        // fails.
        boolean isStepPattern = (beforeGround && afterGround || afterGround && dy <= 0.1) || (beforeGround && dy > 0 && dy <= 0.1);
        if (!isStepPattern) {
            return false;
        }
        // A buffer above 0.5 accepts the step without any block lookup.
        if (data != null && data.getBuffer(bufferKeys[0]) > 0.5D) {
            return true;
        }
        if (hasSupportAtBothEnds(data, from, to)) {
            // Even with support at both ends, more than 2 jump ticks rejects it.
            if (data != null && data.getJumpTicks() > 2) return false;
            return true;
        }
        return false;
    }

    public static boolean isVerifiedStepDown(PlayerData data, Location from, Location to, double dx, double dy, double dz, boolean beforeGround, boolean afterGround, int airTicks) {
        // The drop must lie in [-0.68, -0.035); a drop of 0.02 is treated as noise and rejected.
        if (dy >= -0.035 || dy < -0.68) return false;

        double horizontal = Math.hypot(dx, dz);
        if (horizontal <= 0.04 || horizontal > 0.72) return false;

        // More than 12 ticks in the air is a fall, not a step down.
        if (airTicks > 12) {
            return false;
        }
        if (beforeGround || afterGround) {
            return true;
        }

        // Fully airborne step-down: require solid support under both positions
        return hasSupportAtBothEnds(data, from, to);
    }

    private static boolean isSmallRise(double dx, double dy, double dz) {
        // For dx 0.3 and dz 0.4 the horizontal size is 0.5, inside the (0.04, 0.72] range.
        double horizontal = Math.hypot(dx, dz);
        return dy > 0.015 && dy <= 0.68 && horizontal > 0.04 && horizontal <= 0.72;
    }

    private static boolean hasSupportAtBothEnds(PlayerData data, Location from, Location to) {
        if (from == null || to == null || from.getWorld() == null || to.getWorld() == null) {
            return false;
        }
        // Moves across worlds cannot share support, so they fail.
        if (!from.getWorld().equals(to.getWorld())) {
            return false;
        }

        if (data != null && data.getWorldCache() != null && data.getWorldCache().hasKnownData()) {
            LayeredBlockView cache = data.getWorldCache();
            boolean fromSupport = BlockSupport.hasSupportBelow(cache, from.getX(), from.getY(), from.getZ(), 0.68D);
            boolean toSupport = BlockSupport.hasSupportBelow(cache, to.getX(), to.getY(), to.getZ(), 0.68D);
            return fromSupport && toSupport;
        }

        // Without cache data, each end is checked against the live world.
        return BlockSupport.hasSupportBelow(from) && BlockSupport.hasSupportBelow(to);
    }

    private static final String[] bufferKeys = { decryptString("zdI+3Sy7jW0h+nynDzz0lw==") };

    // XOR against a 16-byte keystream produced by a linear congruential generator
    private static final byte[] decryptBytes(String encoded) {
        byte[] data = java.util.Base64.getDecoder().decode(encoded);
        int length = data.length;
        byte[] keyStream = new byte[16];
        // Each seed step is a linear congruential update, and the top byte of each result fills
        // one of the 16 key bytes.
        int seed = -1349387375;
        for (int i = 0; i < keyStream.length; i++) {
            seed = seed * 1103515245 + 12345;
            keyStream[i] = (byte) (seed >>> 24);
        }
        for (int i = 0; i < length; i++) {
            // The key repeats every 16 bytes, so longer input reuses it from the start.
            data[i] = (byte) (data[i] ^ keyStream[i % keyStream.length]);
        }
        return data;
    }

    private static final String decryptString(String encoded) {
        return new String(decryptBytes(encoded), java.nio.charset.StandardCharsets.UTF_8);
    }
}
