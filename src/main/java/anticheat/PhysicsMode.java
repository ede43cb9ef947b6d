package anticheat;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Physics constants and mechanic flags for one client version family.
 */
public final class PhysicsMode {
    public final String family;

    // Core motion
    public final double gravity;
    public final double airDragY;
    public final double airDragXZ;

    // Fluid/vertical motion
    public final double waterDrag;
    public final double waterGravity;
    public final double lavaDrag;
    public final double lavaGravity;
    public final double jumpMotion;
    public final double sprintJumpBoost;

    // Climbing, fluid flow and velocity thresholds
    public final double climbHorizontalClamp;
    public final double climbVerticalClamp;
    public final double ladderUpSpeed;
    public final double vineUpSpeed;
    public final double scaffoldingUpSpeed;
    public final double fluidFlowScale;
    public final double lavaFlowScale;
    public final double minVelocity;
    public final double skipThreshold;

    // Collision geometry
    public final double playerWidth;
    public final double playerHeight;
    public final double sneakedHeight;

    // Mechanic-level flags
    public final boolean swimmingMechanic;
    public final boolean soulSpeedMechanic;
    public final boolean powderSnowMechanic;
    public final boolean scaffoldingMechanic;
    public final boolean slowFallingMechanic;
    public final boolean attributeGravityCap;
    public final boolean bubbleColumnMechanic;
    public final boolean riptideMechanic;

    public final boolean vehicleStepHeightBoost;

    // Elytra, boat and entity push
    public final double elytraDrag;
    public final double boatInertia;
    public final double entityPushScale;

    private PhysicsMode(String family, double gravity, double airDragY, double airDragXZ,
            double waterDrag, double waterGravity, double lavaDrag, double lavaGravity,
            double jumpMotion, double sprintJumpBoost,
            double climbHorizontalClamp, double climbVerticalClamp,
            double ladderUpSpeed, double vineUpSpeed, double scaffoldingUpSpeed,
            double fluidFlowScale, double lavaFlowScale, double minVelocity, double skipThreshold,
            double playerWidth, double playerHeight, double sneakedHeight,
            boolean swimmingMechanic, boolean soulSpeedMechanic, boolean powderSnowMechanic, boolean scaffoldingMechanic,
            boolean slowFallingMechanic, boolean attributeGravityCap,
            double elytraDrag, double boatInertia, double entityPushScale) {
        this.family = family;
        this.gravity = gravity;
        this.airDragY = airDragY;
        this.airDragXZ = airDragXZ;
        this.waterDrag = waterDrag;
        this.waterGravity = waterGravity;
        this.lavaDrag = lavaDrag;
        this.lavaGravity = lavaGravity;
        this.jumpMotion = jumpMotion;
        this.sprintJumpBoost = sprintJumpBoost;
        this.climbHorizontalClamp = climbHorizontalClamp;
        this.climbVerticalClamp = climbVerticalClamp;
        this.ladderUpSpeed = ladderUpSpeed;
        this.vineUpSpeed = vineUpSpeed;
        this.scaffoldingUpSpeed = scaffoldingUpSpeed;
        this.fluidFlowScale = fluidFlowScale;
        this.lavaFlowScale = lavaFlowScale;
        this.minVelocity = minVelocity;
        this.skipThreshold = skipThreshold;
        this.playerWidth = playerWidth;
        this.playerHeight = playerHeight;
        this.sneakedHeight = sneakedHeight;
        this.swimmingMechanic = swimmingMechanic;
        this.soulSpeedMechanic = soulSpeedMechanic;
        this.powderSnowMechanic = powderSnowMechanic;
        this.scaffoldingMechanic = scaffoldingMechanic;
        this.slowFallingMechanic = slowFallingMechanic;
        this.attributeGravityCap = attributeGravityCap;
        this.bubbleColumnMechanic = swimmingMechanic;
        this.riptideMechanic = swimmingMechanic;
        this.vehicleStepHeightBoost = true;
        this.elytraDrag = elytraDrag;
        this.boatInertia = boatInertia;
        this.entityPushScale = entityPushScale;
    }

    private static final String[] TOKENS = {
        new String(decode(""), StandardCharsets.UTF_8),
        new String(decode(""), StandardCharsets.UTF_8),
        new String(decode(""), StandardCharsets.UTF_8),
        new String(decode(""), StandardCharsets.UTF_8),
        new String(decode(""), StandardCharsets.UTF_8),
        new String(decode(""), StandardCharsets.UTF_8),
        new String(decode(""), StandardCharsets.UTF_8),
        new String(decode(""), StandardCharsets.UTF_8),
        new String(decode(""), StandardCharsets.UTF_8),
        new String(decode(""), StandardCharsets.UTF_8),
        new String(decode(""), StandardCharsets.UTF_8),
        new String(decode(""), StandardCharsets.UTF_8),
        new String(decode(""), StandardCharsets.UTF_8),
        new String(decode(""), StandardCharsets.UTF_8),
        new String(decode(""), StandardCharsets.UTF_8),
        new String(decode(""), StandardCharsets.UTF_8),
        new String(decode(""), StandardCharsets.UTF_8),
        new String(decode(""), StandardCharsets.UTF_8),
        new String(decode(""), StandardCharsets.UTF_8),
    };

    public static final PhysicsMode LEGACY_18 = new PhysicsMode(
        TOKENS[1],
        // movement
        0.08D, 0.98F, 0.91F,
        // fluid/jump
        0.8D, 0.02D, 0.5D, 0.02D, 0.42D, 0.2D,
        // climb caps + flow + safety thresholds
        0.15D, 0.15D, 0.15D, 0.15D, 0.0D, 0.014D, 0.007D, 0.005D, 0.03D,
        // geometry
        0.6D, 1.8D, 1.5D,
        // mechanics
        false, false, false, false, false, false,
        // elytra, boat and entity push
        0.99D, 0.9D, 0.05D
    );

    public static final PhysicsMode LEGACY_19_12 = new PhysicsMode(
        TOKENS[14],
        0.08D, 0.98F, 0.91F,
        0.8D, 0.02D, 0.5D, 0.02D, 0.42D, 0.2D,
        0.15D, 0.15D, 0.15D, 0.15D, 0.0D, 0.014D, 0.007D, 0.003D, 0.03D,
        0.6D, 1.8D, 1.5D,
        false, false, false, false, false, false,
        0.99D, 0.9D, 0.05D
    );

    public static final PhysicsMode AQUATIC = new PhysicsMode(
        TOKENS[15],
        0.08D, 0.98F, 0.91F,
        0.8D, 0.08D, 0.5D, 0.02D, 0.42D, 0.2D,
        0.15D, 0.15D, 0.2D, 0.15D, 0.2D, 0.014D, 0.007D, 0.003D, 0.03D,
        0.6D, 1.8D, 1.5D,
        true, false, false, true, true, false,
        0.99D, 0.9D, 0.05D
    );

    public static final PhysicsMode NETHER_UPDATE = new PhysicsMode(
        TOKENS[16],
        0.08D, 0.98F, 0.91F,
        0.8D, 0.08D, 0.5D, 0.02D, 0.42D, 0.2D,
        0.15D, 0.15D, 0.2D, 0.15D, 0.2D, 0.014D, 0.007D, 0.003D, 0.03D,
        0.6D, 1.8D, 1.5D,
        true, true, true, true, true, false,
        0.99D, 0.9D, 0.05D
    );

    public static final PhysicsMode WILD = new PhysicsMode(
        TOKENS[13],
        0.08D, 0.98F, 0.91F,
        0.8D, 0.08D, 0.5D, 0.02D, 0.42D, 0.2D,
        0.15D, 0.15D, 0.2D, 0.15D, 0.2D, 0.014D, 0.007D, 0.003D, 0.03D,
        0.6D, 1.8D, 1.5D,
        true, true, true, true, true, false,
        0.99D, 0.9D, 0.05D
    );

    public static final PhysicsMode MODERN = new PhysicsMode(
        TOKENS[17],
        0.08D, 0.98F, 0.91F,
        0.8D, 0.08D, 0.5D, 0.02D, 0.42D, 0.2D,
        0.15D, 0.15D, 0.2D, 0.15D, 0.2D, 0.014D, 0.007D, 0.003D, 0.03D,
        0.6D, 1.8D, 1.5D,
        true, true, true, true, true, true,
        0.99D, 0.9D, 0.05D
    );

    public static final PhysicsMode BEDROCK = new PhysicsMode(
        TOKENS[18],
        0.08D, 0.98F, 0.91F,
        0.8D, 0.08D, 0.5D, 0.02D, 0.42D, 0.2D,
        0.16D, 0.16D, 0.2D, 0.2D, 0.2D, 0.016D, 0.008D, 0.004D, 0.035D,
        0.6D, 1.8D, 1.65D,
        true, true, true, true, true, true,
        0.99D, 0.92D, 0.06D
    );

    /** Resolve the physics constants matching the world/server and client type. */
    public static PhysicsMode forVersion(String version, boolean bedrock) {

        if (bedrock) return PhysicsMode.BEDROCK;
        if (version == null) return PhysicsMode.MODERN;

        String v = version.toLowerCase();

        if (v.startsWith(TOKENS[0])
            || v.startsWith(TOKENS[1])) {
            return PhysicsMode.LEGACY_18;
        }
        if (v.startsWith(TOKENS[3])
            || v.startsWith(TOKENS[4])
            || v.startsWith(TOKENS[5])
            || v.startsWith(TOKENS[6])) {
            return PhysicsMode.LEGACY_19_12;
        }
        if (v.startsWith(TOKENS[7])
            || v.startsWith(TOKENS[8])
            || v.startsWith(TOKENS[9])) {
            return PhysicsMode.AQUATIC;
        }
        if (v.startsWith(TOKENS[10])
            || v.startsWith(TOKENS[11])
            || v.startsWith(TOKENS[12])) {
            return PhysicsMode.NETHER_UPDATE;
        }
        if (v.startsWith(TOKENS[13])) {
            return PhysicsMode.WILD;
        }

        // Default: modern
        return PhysicsMode.MODERN;
    }

    /**
     * Final vertical-motion step: applies gravity and vertical air drag
     * with an unscaled gravity (multiplier 1.0).
     */
    public double endOfTickVertical(double vy, boolean hasGravity, boolean slowFalling) {
        return endOfTickVertical(vy, hasGravity, slowFalling, 1.0);
    }

    /**
     * Final vertical-motion step with a gravity multiplier; a non-positive
     * multiplier counts as 1.0.
     */
    public double endOfTickVertical(double vy, boolean hasGravity, boolean slowFalling, double gravityScale) {
        double scale = gravityScale <= 0 ? 1.0 : gravityScale;
        double envGravity = gravity * scale;
        double gravityStep = envGravity;
        if (slowFalling && slowFallingMechanic) {
            if (vy <= 0) {
                gravityStep = attributeGravityCap
                        ? Math.min(gravityStep, 0.01) : 0.01;
            }
        }
        if (attributeGravityCap && gravityStep > 0.01 && slowFalling && vy <= 0) {
            gravityStep = Math.min(gravityStep, 0.01);
        }
        double next = vy;
        if (hasGravity) next -= gravityStep;
        return next * airDragY;
    }

    /** PhysicsMath.resetMin with this mode's minimum-velocity threshold. */
    public double clampMin(double value) {
        return PhysicsMath.resetMin(value, minVelocity);
    }

    /**
     * Whether player-specific predictions should start from normalized input.
     */
    public boolean modernInputNormalize() {
        if (family == null) return false;
        return !(family.startsWith(TOKENS[1])
            || family.startsWith(TOKENS[3])
            || family.startsWith(TOKENS[4])
            || family.startsWith(TOKENS[5])
            || family.startsWith(TOKENS[6]));
    }

    /** Whether this family uses the attack cooldown. */
    public boolean hasAttackCooldown() {
        if (family == null) return true;
        String v = family.toLowerCase();
        return !(v.startsWith(TOKENS[0])
            || v.startsWith(TOKENS[1])
            || v.equals(TOKENS[2])
            || v.contains(TOKENS[1]));
    }

    /** Whether outbound attacks immediately reset sprint prediction. */
    public boolean resetsSprintOnAttack() {
        return hasAttackCooldown();
    }

    /**
     * Client-progression threshold for plausible grounded walk motion.
     */
    public double stepHeightOnFoot() {
        return 0.6D;
    }

    /** Upward climbing speed on scaffolding, vines or ladders. */
    public double climbUpSpeed(boolean scaffolding, boolean vine) {
        if (scaffolding) {
            return scaffoldingUpSpeed;
        }
        if (vine) {
            return vineUpSpeed;
        }
        return ladderUpSpeed;
    }

    // XOR-decodes a Base64 string with a keystream from a linear congruential generator.
    private static byte[] decode(String s) {
        byte[] bytes = Base64.getDecoder().decode(s);
        int length = bytes.length;
        byte[] keystream = new byte[16];
        int seed = -1892857236;
        for (int i = 0; i < 16; i++) {
            seed = seed * 1103515245 + 12345;
            keystream[i] = (byte) (seed >>> 24);
        }
        for (int i = 0; i < length; i++) {
            bytes[i] = (byte) (bytes[i] ^ keystream[i % 16]);
        }
        return bytes;
    }

}
