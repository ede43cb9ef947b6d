package anticheat;

/**
 * turn a raw input intent (forward/strafe/sprint) into velocity changes.
 * acceleration values delegate to MovementPhysics.
 */
public final class InputAcceleration {

    private InputAcceleration() {}

    public static double groundAcceleration(double groundSpeed, double slipperiness, boolean sprint) {
        return Acceleration.groundAcceleration(groundSpeed, slipperiness, sprint);
    }

    public static double airAcceleration(PhysicsMode profile, boolean sprint) {
        return Acceleration.airAcceleration(sprint);
    }

    /**
     * @return {vx, vz} after adding the input vector, normalised if longer than 1,
     *         rotated by yaw and scaled by speed.
     */
    public static double[] applyInput(double vx, double vz, float yaw, int fwd, int strafe, double speed) {
        if (fwd == 0 && strafe == 0) {
            return new double[]{vx, vz};
        }
        double wx = fwd, wz = strafe;
        double len = wx * wx + wz * wz;
        if (len > 1.0) {
            double inv = 1.0 / Math.sqrt(len);
            wx *= inv;
            wz *= inv;
        }
        double r = Math.toRadians(yaw);
        double s = Math.sin(r);
        double c = Math.cos(r);
        double dx = (wz * c - wx * s) * speed;
        double dz = (wx * c + wz * s) * speed;
        double[] _out = new double[2];
        _out[0] = vx + dx;
        _out[1] = vz + dz;
        return _out;
    }
}
