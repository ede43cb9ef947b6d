/*
 * Models how horizontal speed decays while an item is in use and produces candidate states for the
 * prediction step. When no item is in use, branch passes a single copy through. Otherwise it emits
 * slowed variants with and without acceleration. When the player is on the ground it adds an
 * airborne variant, and when sprinting it adds a non-sprinting variant. applyItemUseSlow
 * multiplies the previous horizontal speed by a friction factor, adds an acceleration term, and
 * rescales the velocity vector to that magnitude.
 */
package anticheat;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

// while an item is in use, emits item-use slowed variants of the input state; otherwise passes a copy through.
public final class ItemUseBranchGenerator implements BranchStrategy {

    public static double ITEM_USE_MOVE_MULTIPLIER;


    /**
     * Decoded once at class load and used as the tag only when the copied state has no branch
     * identifier.
     */
    private static final String[] decodedStrings = new String[]{new String(decodeXorBase64("uMPBwsvNrgKL"), StandardCharsets.UTF_8)};

    @Override
    public void branch(BranchContext ctx, PlayerState in, List<PlayerState> out) {
        if (in == null || out == null) {
            return;
        }
        if (ctx == null || !ctx.usingItem) {
            PlayerState passthrough = new PlayerState();
            passthrough.copyFrom(in);
            out.add(passthrough);
            return;
        }

        final boolean onGround = ctx.onGround;
        final boolean sprint = ctx.sprinting;

        final double movementSpeed = ctx.movementSpeed;
        // A non-positive movement speed falls back to 0.1.
        final double moveAttr = movementSpeed > 0.0D
                ? movementSpeed
                : 0.1D;

        // The number of states emitted ranges from two (airborne, not sprinting) to four (on
        // ground and sprinting).
        out.add(applyItemUseSlow(in, onGround, sprint, true, moveAttr));

        out.add(applyItemUseSlow(in, onGround, sprint, false, moveAttr));
        if (onGround) {
            out.add(applyItemUseSlow(in, false, sprint, true, moveAttr));
        }
        if (sprint) {
            out.add(applyItemUseSlow(in, onGround, false, true, moveAttr));
        }
    }

    public static PlayerState applyItemUseSlow(PlayerState in,
                                               boolean onGround,
                                               boolean sprinting,
                                               boolean withAccel) {
        return applyItemUseSlow(in, onGround, sprinting, withAccel,
                0.1D);
    }

    public static PlayerState applyItemUseSlow(PlayerState in,
                                               boolean onGround,
                                               boolean sprinting,
                                               boolean withAccel,
                                               double movementSpeedAttr) {
        PlayerState out = new PlayerState();
        out.copyFrom(in);

        final double lastH = Math.hypot(in.velX, in.velZ);

        // Direct callers get the same 0.1 fallback.
        double speed = movementSpeedAttr > 0.0D ? movementSpeedAttr : 0.1D;
        double friction;
        double accel;
        if (onGround) {
            // ~0.546
            friction = Double.longBitsToDouble(0x3FE178D506666666L);
            if (sprinting) {
                speed *= 1.3D;
            }

            // Sprinting scales speed by 1.3, so the default 0.1 becomes 0.13 and accelBase becomes
            // 0.026, which is then divided by friction cubed and multiplied by the constant.
            double accelBase = speed * 0.2D;
            double fric3 = friction * friction * friction;
            // ~0.16277136
            accel = accelBase * (Double.longBitsToDouble(0x3FC4D5B121F674E7L) / fric3);
        } else {

            // The float literal widens to about 0.9100000262 as a double, not exactly 0.91.
            friction = 0.91f;

            accel = 0.02D;
        }

        if (!withAccel) {
            accel = 0.0D;
        }

        // Example in the air with acceleration: lastH 0.2 gives 0.2 × 0.91 + 0.02 ≈ 0.202.
        double predicted = lastH * friction + accel;

        double maxVel = predicted;

        // rescale the horizontal velocity to the predicted speed, keeping its direction
        if (lastH > 1.0E-8D) {
            double k = maxVel / lastH;
            out.velX = in.velX * k;
            out.velZ = in.velZ * k;
        } else {
            // A near-zero speed has no direction to keep, so velocity is zeroed even when accel is
            // nonzero.
            out.velX = 0.0D;
            out.velZ = 0.0D;
        }

        // Appending to an existing tag keeps the chain of branch steps visible in the identifier.
        String tag = (out.branchIdentifier != null) ? (out.branchIdentifier + "+item-slow") : decodedStrings[0];
        out.branchIdentifier = tag;

        return out;
    }
    @Override
    public boolean deferTruncation() {
        return true;
    }

    private static byte[] decodeXorBase64(final String base64Payload) {
        final byte[] decoded = java.util.Base64.getDecoder().decode(base64Payload);
        final int len = decoded.length;
        final byte[] key = new byte[16];
        // Builds a 16-byte key from the top byte of each step of a linear congruential sequence,
        // where int overflow wraps. Payload bytes are then XORed with the key, cycling every 16
        // bytes.
        int seed = -1181642452;
        final int multiplier = 1103515245;
        final int increment = 12345;
        for (int i = 0; i < key.length; i++) {
            seed = seed * multiplier + increment;
            key[i] = (byte) ((seed >>> 24) & 0xFF);
        }
        for (int i = 0; i < len; i++) {
            decoded[i] = (byte) (decoded[i] ^ key[i % key.length]);
        }
        return decoded;
    }
}
