/*
 * Supplies movement-physics numbers for checking player motion: slipperiness looked up by block
 * name, ground and air acceleration, and per-tick vertical velocity updates for levitation, slow
 * falling and plain gravity with drag. The methods keep no state and don't call each other; each
 * takes current values and returns the next one, so a caller chains them per tick. Block names are
 * matched against fragments that the static array initializer decodes through decodeXorBase64 when
 * the class is initialized.
 */
package anticheat;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class Acceleration {

    /**
     * Mutable tuning values with no initializer, so each reads 0.0 unless assigned; the methods in
     * this class use their own literals and never read these fields.
     */
    public static double GRAVITY;
    public static double GRAVITY_NEAR_SOURCE;

    public static double AIR_DRAG;
    public static double AIR_DRAG_XZ;
    public static double LYING_ACCELERATION;
    public static double WATER_DRAG;
    public static double LEGACY_WATER_GRAVITY;
    public static double LAVA_DRAG;

    public static double SWIMMING_ACCELERATION;
    public static double SWIMMING_SPEED;

    public static double JUMP_SWIM_MULTIPLIER;

    public static double HORIZONTAL_AIR_ACCELERATION;
    public static double HORIZONTAL_AIR_SPRINT_ACCELERATION;
    public static double DEFAULT_SPRINT_SPEED;
    public static double DEFAULT_WALK_SPEED;
    public static double VANILLA_MAX_SPRINT_SPEED;
    public static double VANILLA_SPEED_EFFECT_STEP;
    public static double PLAYER_HEIGHT;
    public static double PLAYER_WIDTH;
    public static double SNEAK_SLOWDOWN;
    public static double SPRINT_SPEED_MULTIPLIER;
    public static double MOVEMENT_SPEED_BASE;
    public static double GROUND_ACCEL_FACTOR;
    public static double JUMP_UPWARDS_MOTION;
    public static double SPRINT_JUMP_HORIZONTAL_BOOST;
    public static double TERMINAL_VELOCITY;
    public static double SLOW_FALLING_MIN_Y;
    public static double CLIMBABLE_HORIZONTAL_CLAMP;
    public static double CLIMBABLE_VERTICAL_CLAMP;
    public static double CLIMBABLE_UP_SPEED;
    public static double ELYTRA_BOOST_SPEED;
    public static double ELYTRA_LAUNCH_VELOCITY;
    public static double ELYTRA_DRAG;
    public static double LADDER_CLIMB_SPEED;
    public static double VINE_CLIMB_SPEED;
    public static double WEB_SPEED;
    public static double MAX_WEB_EXIT_Y_SPEED;
    public static double HONEY_ACCELERATION;
    public static double HONEY_SLIDE_VELOCITY;
    public static double SOUL_SAND_SPEED_MULTIPLIER;
    public static double SLIME_BLOCK_BOUNCE;
    public static double ICE_SLIPPERINESS;
    public static double PACKED_ICE_SLIPPERINESS;
    public static double BLUE_ICE_SLIPPERINESS;
    public static double SLIME_SLIPPERINESS;
    public static double HONEY_SLIPPERINESS;
    public static double SOUL_SAND_SLIPPERINESS;
    public static double SNOW_SLIPPERINESS;
    public static double NORMAL_BLOCK_SLIPPERINESS;

    public static double PLAYER_HURT_DIRECTION;
    public static double DEFAULT_KNOCKBACK_RESISTANCE;

    public static double HORIZONTAL_COLLISION_BONUS;
    public static double VERTICAL_COLLISION_BONUS;

    public static double PISTON_EXTENSION_SPEED;

    public static double BUBBLE_COLUMN_DRAG;
    public static double BUBBLE_COLUMN_WHIP_SPEED;
    public static double BUBBLE_COLUMN_UP_CAP;
    public static double BUBBLE_COLUMN_DOWN_CAP;

    public static double FLUID_FLOW_SCALE;
    public static double LAVA_FLOW_SCALE_FACTOR;
    public static double WATER_JUMP_VERTICAL;
    public static double EXPLOSION_DEFAULT_KNOCKBACK_RESISTANCE;
    public static double EXPLOSION_FACTOR_DAMAGE;

    /**
     * Compile-time constants in ascending order; the PING_VARIANCE_ values form a second ascending
     * set.
     */
    public static final int PING_LOW = 50;
    public static final int PING_MEDIUM = 100;
    public static final int PING_ABOVE_MEDIUM = 120;
    public static final int PING_HIGH = 150;
    public static final int PING_VERY_HIGH = 180;
    public static final int PING_EXTREME = 200;
    public static final int PING_UNRELIABLE = 300;
    public static final int PING_MAX_TOLERANCE = 400;
    public static final int PING_VARIANCE_LOW = 35;
    public static final int PING_VARIANCE_MEDIUM = 45;
    public static final int PING_VARIANCE_HIGH = 70;
    public static final int PING_VARIANCE_EXTREME = 150;
    public static final int PING_VARIANCE_MAX = 200;

    /**
     * slipperinessFor reads these by position 0 to 7, so reordering the entries changes which
     * slipperiness a name maps to.
     */
    private static final String[] blockNameFragments = {
        new String(decodeXorBase64("qFYEOxZanNU="), java.nio.charset.StandardCharsets.UTF_8)
        , new String(decodeXorBase64("ulsSNQxXgNkw5A=="), java.nio.charset.StandardCharsets.UTF_8)
        , new String(decodeXorBase64("rEgeLR1Wm8864jA="), java.nio.charset.StandardCharsets.UTF_8)
        , new String(decodeXorBase64("o1kU"), java.nio.charset.StandardCharsets.UTF_8)
        , new String(decodeXorBase64("uVYYMww="), java.nio.charset.StandardCharsets.UTF_8)
        , new String(decodeXorBase64("olUfOxA="), java.nio.charset.StandardCharsets.UTF_8)
        , new String(decodeXorBase64("uVUEMhZAnt43"), java.nio.charset.StandardCharsets.UTF_8)
        , new String(decodeXorBase64("uVUEMhZAkNk/"), java.nio.charset.StandardCharsets.UTF_8)
    };

    private Acceleration() {}

    public static double slipperinessFor(String blockName) {

        // A null name gets the ordinary 0.6 instead of throwing.
        if (blockName == null) return 0.6;

        // Checks run top to bottom and the first match wins, so a name containing several
        // fragments gets the value of the earliest one.
        if (blockName.contains(blockNameFragments[0])) return 0.989;
        if (blockName.contains(blockNameFragments[1]) || blockName.contains(blockNameFragments[2]) || blockName.equals(blockNameFragments[3])) return 0.98;

        if (blockName.contains(blockNameFragments[3])) return 0.98;
        if (blockName.contains(blockNameFragments[4])) return 0.8;
        if (blockName.contains(blockNameFragments[5])) return 0.4;
        if (blockName.contains(blockNameFragments[6]) || blockName.contains(blockNameFragments[7])) return 0.6;
        // Names matching no fragment fall back to 0.6, the same value as the last explicit check.
        return 0.6;
    }

    public static double groundAcceleration(double movementSpeedAttribute, double slipperiness, boolean sprinting) {
        // 0.91F is a float literal widened to double, so friction carries float rounding.
        double friction = slipperiness * 0.91F;
        // Divides by the cube of friction. At slipperiness 0.6, friction is about 0.546 and its
        // cube about 0.16277, so the factor is about 1: a speed of 0.1 stays about 0.1, or 0.13
        // when sprinting. At 0.98 the factor drops to about 0.23, giving about 0.023.
        double frictionFactor = 0.16277136 / (friction * friction * friction);
        double accel = movementSpeedAttribute * frictionFactor;
        return sprinting ? accel * 1.3 : accel;
    }

    public static double airAcceleration(boolean sprinting) {
        double accel = 0.02;
        // The float literal widens to roughly 0.026, not exactly 0.026.
        if (sprinting) accel = 0.025999999F;
        return accel;
    }

    public static double applyLevitation(double currentY, int amplifier) {
        // Negative amplifiers are clamped to 0, the same as amplifier 0.
        int level = Math.max(0, amplifier);

        // Moves vy a fifth of the way toward 0.05 times the level plus one. Amplifier 0 from rest
        // gives 0 + (0.05 - 0) * 0.2 = 0.01.
        return currentY + (0.05 * (level + 1) - currentY) * 0.2;
    }

    public static double applySlowFalling(double currentY, double gravity) {
        // Non-positive gravity falls back to 0.08.
        double g = gravity <= 0.0 ? 0.08 : gravity;

        double maxFall = g * 0.125;
        double nextY = currentY - maxFall;
        // From rest with gravity 0.08: 0 - 0.01 = -0.01, then times 0.98 gives -0.0098.
        return nextY * 0.98F;
    }

    public static double endOfTickVertical(double vy, boolean hasGravity, double gravity) {
        double next = vy;
        // Gravity is subtracted before drag. From rest with 0.08 the result is -0.08 * 0.98 =
        // -0.0784; without gravity, only the drag applies.
        if (hasGravity) next -= gravity;

        return next * 0.98F;
    }

    // Base64-decodes and XORs with a 16-byte keystream derived from a fixed LCG seed.
    private static byte[] decodeXorBase64(String encoded) {
        byte[] data = Base64.getDecoder().decode(encoded);
        int len = data.length;

        byte[] key = new byte[16];
        // The fixed seed builds the same key on every call, so each string decodes the same way
        // whatever the call order.
        int seed = 638250252;
        for (int i = 0; i < key.length; i++) {
            // int multiplication wraps on overflow. The top byte of each new state becomes one key
            // byte.
            seed = seed * 1103515245 + 12345;
            key[i] = (byte) (seed >>> 24);
        }

        for (int i = 0; i < len; i++) {
            // XOR with the same key undoes itself. Bytes past the sixteenth reuse the key
            // cyclically, and the decoded array is changed in place and returned.
            data[i] = (byte) (data[i] ^ key[i % key.length]);
        }
        return data;
    }
}
