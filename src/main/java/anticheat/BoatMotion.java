package anticheat;

/**
 * One tick of unpowered boat motion: the friction and gravity a boat gets before its rider's
 * paddling is added.
 *
 * Floating, the boat keeps the physics' boat inertia of its horizontal speed and its buoyancy
 * holds it at the surface, so its vertical speed only dies away. On land it keeps the block's
 * friction (0.6 on ordinary blocks, 0.98 on ice), and a downward move is stopped by the ground.
 * In the air it keeps the boat inertia horizontally and falls 0.04 faster each tick, with no
 * vertical drag.
 */
public final class BoatMotion {

    private static final double GRAVITY = 0.04;
    private static final double LAND_FRICTION = 0.6;
    private static final double ICE_FRICTION = 0.98;
    /** Share of the vertical speed a floating boat keeps each tick. */
    private static final double FLOAT_DAMPING = 0.75;

    private BoatMotion() {
    }

    /** Returns the next velocity {x, y, z}. */
    public static double[] tick(double vx, double vy, double vz, boolean onGround, boolean inWater, boolean onIce,
                                PhysicsMode physics) {
        if (physics == null) {
            physics = PhysicsMode.MODERN;
        }
        double friction;
        double ny;
        if (inWater) {
            friction = physics.boatInertia;
            // Buoyancy cancels the 0.04 of gravity for a boat resting on the surface.
            ny = vy * FLOAT_DAMPING;
        } else if (onGround || onIce) {
            friction = onIce ? ICE_FRICTION : LAND_FRICTION;
            // Gravity still applies, but the ground stops the boat from sinking below it.
            ny = Math.max(0.0, vy - GRAVITY);
        } else {
            friction = physics.boatInertia;
            ny = vy - GRAVITY;
        }
        return new double[]{
                physics.clampMin(vx * friction),
                physics.clampMin(ny),
                physics.clampMin(vz * friction)
        };
    }
}
