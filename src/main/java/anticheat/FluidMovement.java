/*
 * Advances a velocity (vx, vy, vz) by one step for a body in water or in air, and returns a new
 * three-element array. The horizontal components are scaled by a drag that depends on the medium.
 * The vertical component follows one of three rules, chosen by inWater and then onGround.
 * Horizontal speed is then limited by a medium-dependent cap, and every component goes through
 * PhysicsMode.clampMin last.
 */
package anticheat;

/**
 * In-fluid movement model (water and air); clamped per PhysicsMode on the way out.
 */
public final class FluidMovement {
    private FluidMovement() {}

    public static double[] tick(double vx, double vy, double vz, boolean onGround, boolean inWater, PhysicsMode physics) {
        // A null mode falls back to MODERN, so the clampMin calls at the end are never made on a
        // null receiver.
        if (physics == null) {
            physics = PhysicsMode.MODERN;
        }
        double drag;
        if (inWater) {
            drag = Double.longBitsToDouble(0x5359f407072809eaL ^ 0x6cb538cbcbe4c527L);
        } else {
            drag = Double.longBitsToDouble(0x16f863c3b32babb9L ^ 0x29157d7be2c02ea6L);
        }
        double nx = vx * drag;
        double nz = vz * drag;
        double ny;
        if (inWater) {
            double g = Double.longBitsToDouble(0xc71ee1ae2508befL ^ 0x33e594fba5fe9f94L);
            double minInput = vy - g;
            double mul = Double.longBitsToDouble(0x59dbd7f07c7ff45cL ^ 0x66324e69e5e66dc6L);
            ny = minInput * mul;
            // Sinking velocity is bounded from below: any result under this threshold is replaced
            // by a fixed value.
            if (ny < Double.longBitsToDouble(0xeafd7c828eab0f61L ^ 0x551d7c828eab0f61L)) {
                ny = Double.longBitsToDouble(0xd0bb27a8435ece7eL ^ 0x6f5b27a8435ece7eL);
            }
        } else {
            if (onGround) {
                double g = Double.longBitsToDouble(0x72816c6a445361dL ^ 0x38cb25f59776052eL);
                // Math.min keeps the result at or below zero, so a grounded body leaves this
                // branch with no upward speed.
                ny = Math.min(0.0, vy * g);
            } else {
                ny = vy - Double.longBitsToDouble(0x9531cdb2f100ab87L ^ 0xaa95b753b6aebffcL);
                double mul = Double.longBitsToDouble(0x1ae4f0739145fa08L ^ 0x250bac5b64877554L);
                ny *= mul;
            }
        }

        double hs = Math.hypot(nx, nz);
        double cap;
        if (inWater) {
            cap = Double.longBitsToDouble(0xb4db064deb5aa64fL ^ 0x8b07ca8127966a82L);
        } else {
            cap = Double.longBitsToDouble(0x98403a9d23499540L ^ 0xa7965cfb452ff326L);
        }
        // Scaling happens only when speed exceeds both cap and margin. Multiplying by cap/hs keeps
        // the direction: for example (3, 4) with hs 5 becomes (3, 4)·cap/5, whose length is
        // exactly cap.
        if (hs > cap) {
            double margin = Double.longBitsToDouble(0x4db447d0e3f8ebc4L ^ 0x73048127434d0649L);
            if (hs > margin) {
                double k = cap / hs;
                nx *= k;
                nz *= k;
            }
        }

        double[] res = new double[3];
        double t25 = physics.clampMin(nx);
        res[0] = t25;
        PhysicsMode pm = physics;
        double t27 = pm.clampMin(ny);
        double t28 = physics.clampMin(nz);
        res[1] = t27;
        res[2] = t28;
        return res;
    }
}
