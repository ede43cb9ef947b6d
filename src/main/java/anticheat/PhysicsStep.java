/*
 * Applies one tick of drag and gravity to a velocity and returns the result as a new {x, y, z}
 * array. Horizontal speed is capped at 0.55, and each component then passes through the mode's
 * clampMin, using MODERN when the mode is null.
 */
package anticheat;

/**
 * One tick of entity velocity decay with a capped horizontal speed.
 */
public final class PhysicsStep {

    private PhysicsStep() {
    }

    public static double[] tick(double vx, double vy, double vz, boolean onGround, PhysicsMode physics) {
        double drag = 0.91;
        double nx = vx * drag;
        double nz = vz * drag;
        double ny;
        if (onGround) {
            // On the ground, upward velocity is dropped and downward velocity shrinks to 60%, so
            // -0.5 becomes -0.3.
            ny = Math.min(0.0, vy * 0.6);
        } else {
            ny = (vy - 0.04) * 0.98;
        }

        double speed = Math.hypot(nx, nz);
        double maxSpeed = 0.55;
        // Rescales x and z together so the direction is kept. Speed 1.1 gives s = 0.5.
        if (speed > maxSpeed && speed > 1.0e-6) {
            double s = maxSpeed / speed;
            nx *= s;
            nz *= s;
        }

        if (physics == null) {
            physics = PhysicsMode.MODERN;
        }
        nx = physics.clampMin(nx);
        ny = physics.clampMin(ny);
        nz = physics.clampMin(nz);
        return new double[]{nx, ny, nz};
    }
}
