/*
 * Advances a walking, jumping or falling velocity by one step and returns it as a new {x, y, z}
 * array. Drag depends on onGround. The vertical rule is picked in the order jump-on-ground,
 * grounded, airborne. Horizontal speed is limited before PhysicsMode.clampMin is applied to each
 * component.
 */
package anticheat;

/**
 * Drag and gravity model for walking, jumping and falling, with a horizontal speed clamp.
 * Returns the new (x, y, z) velocity, each component clamped by the PhysicsMode.
 */
public final class GroundMovement {
    private GroundMovement() {}

    public static double[] tick(double vx, double vy, double vz, boolean onGround, boolean jumping, PhysicsMode physics) {
        if (physics == null) {
            physics = PhysicsMode.MODERN;
        }
        double drag;
        if (onGround) {
            drag = Double.longBitsToDouble(0x272597bba356477fL ^ 0x18c88903f2bdc260L);
        } else {
            drag = Double.longBitsToDouble(0x430a06762d10d2e8L ^ 0x7ce718ce7cfb57f7L);
        }
        double nx = vx * drag;
        double nz = vz * drag;
        double ny;
        // A jump only counts when grounded, so jumping while airborne falls through to the
        // airborne rule. A grounded jump replaces vy with a fixed launch value rather than adding
        // to it.
        if (jumping && onGround) {
            ny = Double.longBitsToDouble(0xb9f439a0f169fe95L ^ 0x86149a77fb548e31L);
        } else if (onGround) {
            double g = Double.longBitsToDouble(0x32f4fb585d52c92L ^ 0x3cced62c1c4cb508L);
            double minInput = vy * g;
            // The result is clamped to at most zero, so the grounded branch never produces upward
            // motion whatever the sign of vy.
            ny = Math.min(0.0, minInput);
        } else {
            double sub = vy - Double.longBitsToDouble(0x3c37d5438ae4c2e2L ^ 0x39e4cda137d5b78L);
            double mul = Double.longBitsToDouble(0x9787051dd15dd089L ^ 0xa8685935249f5fd5L);
            ny = sub * mul;
        }
        double spd = Math.hypot(nx, nz);
        double cap;
        if (onGround) {
            cap = Double.longBitsToDouble(0x5ad67723bb37fb2aL ^ 0x6534f87f93c239a5L);
        } else {
            cap = Double.longBitsToDouble(0x5936cbf0f5b44718L ^ 0x66d1c1cd85179012L);
        }
        if (spd > cap) {
            double margin = Double.longBitsToDouble(0xea6ee52c7b4565e7L ^ 0xd4de23dbdbf0886aL);
            // Both components scale by cap/spd, so the direction is kept and the new horizontal
            // speed equals cap. For example, a speed of twice the cap halves each component.
            if (spd > margin) {
                double k = cap / spd;
                nx *= k;
                nz *= k;
            }
        }
        double[] res = new double[3];
        res[0] = physics.clampMin(nx);
        PhysicsMode pm = physics;
        res[1] = pm.clampMin(ny);
        res[2] = physics.clampMin(nz);
        return res;
    }
}
