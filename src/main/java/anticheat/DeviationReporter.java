package anticheat;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * One vanilla player movement tick (input to motion and next velocity), the block environment it
 * runs in, and the entry points that GroundAirStrategy and the predictors reach through this name.
 */
public final class DeviationReporter {

    /** Base movement speed attribute of a player. */
    private static final double BASE_MOVEMENT_SPEED = 0.1D;
    /** Input scale of the forward and strafe keys. */
    private static final double INPUT_SCALE = 0.98D;
    /** Input scale while sneaking. */
    private static final double SNEAK_SCALE = 0.3D;
    /** Climbing clamps horizontal speed and the fall speed to this value. */
    private static final double CLIMB_CLAMP = 0.15D;
    /** Upward speed on a climbable block while pushing into it. */
    private static final double CLIMB_UP_SPEED = 0.2D;
    /** Cobweb scales the move by these factors and stops the velocity. */
    private static final double WEB_HORIZONTAL = 0.25D;
    private static final double WEB_VERTICAL = 0.05D;
    /** Honey slows the horizontal velocity and caps the slide speed. */
    private static final double HONEY_SPEED_FACTOR = 0.4D;
    private static final double HONEY_SLIDE_SPEED = -0.05D;
    /** Slow falling caps gravity at this value while falling. */
    private static final double SLOW_FALL_GRAVITY = 0.01D;

    /** Block effects around the player for one tick; set by whoever builds the branch context. */
    public static final class Environment {
        public boolean inBubble;
        public boolean bubbleDown;
        public boolean pistonNear;
        public boolean shulkerNear;
        public boolean honey;
        public boolean inWeb;
        public boolean climbing;
    }

    /** Motion of one tick and the velocity carried into the next one. */
    public static final class StepResult {
        public final double dx;
        public final double dy;
        public final double dz;
        public final double velX;
        public final double velY;
        public final double velZ;

        public StepResult(double dx, double dy, double dz, double velX, double velY, double velZ) {
            this.dx = dx;
            this.dy = dy;
            this.dz = dz;
            this.velX = velX;
            this.velY = velY;
            this.velZ = velZ;
        }
    }

    private DeviationReporter() {
    }

    /** Ground/air simulation of one move; the same prediction GroundAirPredictor makes. */
    public static MoveCheckResult predict(Player player, PlayerData data, Location from, Location to, PlayerState2 before) {
        return new GroundAirPredictor().predict(player, data, from, to, before);
    }

    /** Deviation of a predicted from an actual move outside the uncertainty box (PhysicsMath.reportDeviation). */
    public static double reportDeviation(double predDx, double predDy, double predDz,
                                         double actualDx, double actualDy, double actualDz,
                                         double uncertainty) {
        return PhysicsMath.reportDeviation(predDx, predDy, predDz, actualDx, actualDy, actualDz, uncertainty);
    }

    /**
     * Runs one tick of player movement with modern physics and no block collisions. x, y and z
     * are the position at the start of the tick and height the body height: a position that is
     * not finite or a height that is not positive describes no body, and such a tick moves
     * nothing.
     *
     * @param forward forward key (-1, 0 or 1)
     * @param strafe strafe key (-1, 0 or 1; positive is left)
     * @param slipperiness slipperiness of the block under the player (0.6 for most blocks)
     * @param speedAmplifier zero-based Speed amplifier, -1 without the effect
     * @param jumpBoostAmplifier zero-based Jump Boost amplifier, -1 without the effect
     * @param env block effects, or null for none
     */
    public static StepResult step(double velX, double velY, double velZ, int forward, int strafe, float yaw,
                                  boolean jumping, boolean onGround, boolean sneaking, boolean sprinting,
                                  double slipperiness, int speedAmplifier, boolean slowFalling, int jumpBoostAmplifier,
                                  boolean inWater, boolean inLava, Environment env,
                                  double x, double y, double z, double height) {
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z) || !(height > 0.0D)) {
            return new StepResult(0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D);
        }
        PhysicsMode physics = PhysicsMode.MODERN;
        double vx = physics.clampMin(velX);
        double vy = physics.clampMin(velY);
        double vz = physics.clampMin(velZ);

        double moveForward = Integer.signum(forward) * INPUT_SCALE;
        double moveStrafe = Integer.signum(strafe) * INPUT_SCALE;
        if (sneaking) {
            moveForward *= SNEAK_SCALE;
            moveStrafe *= SNEAK_SCALE;
        }

        if (inWater || inLava) {
            double[] fluid = LiquidPredictor2.step(vx, vy, vz, false, sprinting, inLava, physics.swimmingMechanic,
                    null, physics, 0, moveForward, moveStrafe, yaw, onGround);
            if (jumping) {
                // Holding jump in a fluid swims upwards a little each tick.
                fluid[1] += 0.04D;
            }
            return new StepResult(fluid[0], fluid[1], fluid[2], fluid[0], fluid[1], fluid[2]);
        }

        double yawRad = Math.toRadians(yaw);
        double sin = Math.sin(yawRad);
        double cos = Math.cos(yawRad);
        if (jumping && onGround) {
            vy = physics.jumpMotion + (jumpBoostAmplifier >= 0 ? 0.1D * (jumpBoostAmplifier + 1) : 0.0D);
            if (sprinting) {
                vx -= sin * physics.sprintJumpBoost;
                vz += cos * physics.sprintJumpBoost;
            }
        }

        double speedAttribute = BASE_MOVEMENT_SPEED
                * (speedAmplifier >= 0 ? 1.0D + 0.2D * (speedAmplifier + 1) : 1.0D);
        double slip = slipperiness > 0.0D ? slipperiness : 0.6D;
        double accel = onGround
                ? Acceleration.groundAcceleration(speedAttribute, slip, sprinting)
                : Acceleration.airAcceleration(sprinting);
        double inputLength = Math.sqrt(moveForward * moveForward + moveStrafe * moveStrafe);
        if (inputLength >= 1.0E-4D) {
            double scale = accel / Math.max(1.0D, inputLength);
            double f = moveForward * scale;
            double s = moveStrafe * scale;
            vx += s * cos - f * sin;
            vz += f * cos + s * sin;
        }

        boolean climbing = env != null && env.climbing;
        if (climbing) {
            vx = Math.max(-CLIMB_CLAMP, Math.min(CLIMB_CLAMP, vx));
            vz = Math.max(-CLIMB_CLAMP, Math.min(CLIMB_CLAMP, vz));
            vy = Math.max(-CLIMB_CLAMP, vy);
            if (sneaking && vy < 0.0D) {
                vy = 0.0D;
            }
            if (jumping) {
                vy = CLIMB_UP_SPEED;
            }
        }

        double moveX = vx;
        double moveY = vy;
        double moveZ = vz;
        boolean inWeb = env != null && env.inWeb;
        if (inWeb) {
            moveX *= WEB_HORIZONTAL;
            moveY *= WEB_VERTICAL;
            moveZ *= WEB_HORIZONTAL;
        }

        double nextX = vx;
        double nextY = vy;
        double nextZ = vz;
        if (inWeb) {
            nextX = 0.0D;
            nextY = 0.0D;
            nextZ = 0.0D;
        }
        if (env != null && env.honey) {
            nextX *= HONEY_SPEED_FACTOR;
            nextZ *= HONEY_SPEED_FACTOR;
            if (!onGround && nextY < HONEY_SLIDE_SPEED) {
                nextY = HONEY_SLIDE_SPEED;
            }
        }

        double gravity = physics.gravity;
        if (slowFalling && nextY <= 0.0D) {
            gravity = Math.min(gravity, SLOW_FALL_GRAVITY);
        }
        nextY = (nextY - gravity) * physics.airDragY;
        double friction = onGround ? slip * physics.airDragXZ : physics.airDragXZ;
        nextX *= friction;
        nextZ *= friction;

        if (env != null && env.inBubble) {
            nextY = env.bubbleDown ? Math.max(-0.3D, nextY - 0.03D) : Math.min(0.7D, nextY + 0.06D);
        }
        return new StepResult(moveX, moveY, moveZ, nextX, nextY, nextZ);
    }
}
