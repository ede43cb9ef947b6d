/*
 * Advances a velocity by one tick and returns it as a new {x, y, z} array. When onLava is set, it
 * keeps more horizontal speed, applies weaker gravity and allows a higher speed cap. A null mode
 * falls back to PhysicsMode.MODERN, whose clampMin is applied to each component last.
 */
package anticheat;

/**
 * One tick of entity physics, with separate drag, gravity and speed cap while in lava.
 */
public final class LavaPhysicsStep {

    private LavaPhysicsStep() {
    }

    public static double[] tick(double vx, double vy, double vz, boolean onGround, boolean onLava,
                                PhysicsMode physics) {
        if (physics == null) {
            physics = PhysicsMode.MODERN;
        }

        // Horizontal retention is 0.96 in lava and 0.91 elsewhere.
        double drag = onLava ? 0.96 : (onGround ? 0.91 : 0.91);
        double nx = vx * drag;
        double nz = vz * drag;
        double ny;

        if (onLava) {
            // In lava, vertical velocity never ends positive: vy 0.1 gives (0.08)*0.9 = 0.072,
            // which is clamped to 0.0.
            ny = Math.min(0.0, (vy - 0.02) * 0.9);
        } else if (onGround) {
            ny = Math.min(0.0, vy * 0.55);
        } else {
            ny = (vy - 0.05) * 0.98;
        }

        double maxSpeed = onLava ? 0.58 : 0.42;
        double speed = Math.hypot(nx, nz);
        // Scales x and z by the same factor so the direction is kept; a lava speed of 0.8 gives s
        // = 0.725. The 1e-6 guard keeps the divisor away from zero.
        if (speed > maxSpeed && speed > 1.0e-6) {
            double s = maxSpeed / speed;
            nx *= s;
            nz *= s;
        }

        nx = physics.clampMin(nx);
        ny = physics.clampMin(ny);
        nz = physics.clampMin(nz);
        return new double[]{nx, ny, nz};
    }
}
