/*
 * Predicts one tick of player velocity: applies horizontal drag and an optional grounded dash
 * boost, then picks vertical speed from the jump, ground or air rules. It then caps horizontal
 * speed and passes each component through the physics mode's minimum clamp.
 */
package anticheat;

public final class MotionTick {
  private MotionTick() {
  }

  public static double[] tick(double vx, double vy, double vz, boolean onGround, boolean jumping, PhysicsMode physics) {
    return tick(vx, vy, vz, onGround, jumping, false, physics);
  }

  public static double[] tick(double vx, double vy, double vz, boolean onGround, boolean jumping, boolean dashing,
      PhysicsMode physics) {
    if (physics == null) {
      physics = PhysicsMode.MODERN;
    }

    double drag = 0.91;
    if (dashing) {
      // Dashing raises drag to 0.96, so less speed is lost each tick; the min keeps drag at most
      // 0.98.
      drag = Math.min(0.98, drag + 0.05);
    }

    double ny;
    double nx = vx * drag;
    double nz = vz * drag;
    if (dashing && onGround) {
      double horiz = Math.hypot(nx, nz);
      // Nearly standing still: push forward along x so the boost has a direction
      if (horiz < 0.05) {
        horiz = 0.05;
        nx = 0.05;
        nz = 0.0;
      }

      double boost = 0.12;
      // Adds 0.12 along the current direction; e.g. nx 0.3, nz 0 gives horiz 0.3 and nx 0.42.
      nx += nx / horiz * boost;
      nz += nz / horiz * boost;
    }

    if (jumping && onGround) {
      ny = dashing ? 0.42 : 0.52;
    } else if (onGround) {
      // Grounded downward speed is damped by 0.55 and any upward speed becomes zero.
      ny = Math.min(0.0, vy * 0.55);
    } else {
      ny = (vy - 0.05) * 0.98;
    }

    double horizontal = Math.hypot(nx, nz);
    double cap = dashing ? 0.85 : onGround ? 0.52 : 0.68;
    if (horizontal > cap) {
      // Guard against dividing by a near-zero speed
      if (horizontal > 1.0E-6) {
        double scaleFactor = cap / horizontal;
        nx *= scaleFactor;
        nz *= scaleFactor;
      }
    }

    double xnext = physics.clampMin(nx);
    double yNorm = physics.clampMin(ny);
    double zNorm = physics.clampMin(nz);
    return new double[] {xnext, yNorm, zNorm};
  }
}
