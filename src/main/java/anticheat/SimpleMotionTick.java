/*
 * Predicts one tick of velocity with uniform drag and light gravity, zeroing vertical speed on
 * ground. It then scales the full 3D vector down to at most 1.4 and clamps each component through
 * the physics mode.
 */
package anticheat;

public final class SimpleMotionTick {
  private SimpleMotionTick() {
  }

  public static double[] tick(double vx, double vy, double vz, boolean onGround, PhysicsMode physics) {
    if (physics == null) {
      // A null mode falls back to MODERN.
      physics = PhysicsMode.MODERN;
    }
    double drag = 0.95;
    double gravity = 0.01;
    double nx = vx * drag;
    double ny = (vy - gravity) * 0.95;
    if (onGround) {
      ny = 0.0;
    }
    double nz = vz * drag;
    double speed = Math.sqrt((nx * nx) + (ny * ny) + (nz * nz));
    double cap = 1.4;
    // Scale the whole velocity down to the cap, skipping near-zero speeds
    if (speed > cap && speed > 1.0E-6) {
      double scale = cap / speed;
      nx *= scale;
      ny *= scale;
      nz *= scale;
    }

    double[] out = new double[3];
    out[0] = physics.clampMin(nx);
    out[1] = physics.clampMin(ny);
    out[2] = physics.clampMin(nz);
    return out;
  }
}
