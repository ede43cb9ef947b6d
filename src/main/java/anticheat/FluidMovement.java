package anticheat;

/**
 * In-fluid movement model (water and air); clamped per PhysicsMode on the way out.
 */
public final class FluidMovement {
    private FluidMovement() {}

    /**
     * Same result shape as GroundMovement.tick. inWater chooses the model, and onGround matters
     * only outside water.
     */
    public static double[] tick(double vx, double vy, double vz, boolean onGround, boolean inWater, PhysicsMode physics) {
        int seed = (int) System.nanoTime();
        if (physics == null) {
            physics = PhysicsMode.MODERN;
        }
        double drag;
        // Drag depends only on inWater and scales x and z alike.
        if (inWater) {
            int pad1 = 42 >>> 7;
            int t2 = (seed ^ (seed >>> 11)) & 1;
            int pad2 = (t2 != 0) ? 33 * 33 - 1089 : 53 % 8 - 5;
            drag = Double.longBitsToDouble(0x5359f407072809eaL ^ 0x6cb538cbcbe4c527L);
        } else {
            int t4 = (seed ^ (seed >>> 13)) & 1;
            int pad1 = (t4 != 0) ? 13 * 13 - 169 : 26 % 2 - 0;
            int pad2 = 14 - 20;
            drag = Double.longBitsToDouble(0x16f863c3b32babb9L ^ 0x29157d7be2c02ea6L);
        }
        int t3 = (seed ^ (seed >>> 7)) & 1;
        int pad1;
        int pad2;
        if (t3 != 0) {
            pad1 = 8 * 8 - 64;
        } else {
            pad1 = 78 % 2;
            pad2 = 53 >>> 6;
            int pad3 = 0xffffffeb ^ 0xffffffe1;
            int pad4 = pad1 - 0;
        }
        double nx = vx * drag;
        int pad1b = 0x64 & 0x7e;
        int t5 = (seed ^ (seed >>> 4)) & 1;
        int pad2c = (t5 != 0) ? 14 * 14 - 196 : 29 % 9 - 2;
        double nz = vz * drag;
        int pad2b = 43 >>> 1;
        int t6 = (seed ^ (seed >>> 12)) & 1;
        int pad3 = (t6 != 0) ? 22 * 22 - 484 : 68 % 7 - 5;
        double ny;
        if (inWater) {
            int t7 = (seed ^ (seed >>> 1)) & 1;
            int pad3b = (t7 != 0) ? 23 * 23 - 529 : 36 % 5 - 1;
            int t8 = (seed ^ (seed >>> 14)) & 1;
            int pad3c = (t8 != 0) ? 23 * 23 - 529 : 37 % 6 - 1;
            double g = Double.longBitsToDouble(0xc71ee1ae2508befL ^ 0x33e594fba5fe9f94L);
            int t9 = (seed ^ (seed >>> 8)) & 1;
            int pad4 = (t9 != 0) ? ~0x46 & ~0x65 : 27 % 7 - 6;
            int pad5 = 19 + 4;
            // In water the constant is subtracted first and the difference is then scaled. The
            // order matters because the constant gets scaled as well.
            double minInput = vy - g;
            int t10 = (seed ^ (seed >>> 5)) & 1;
            pad4 = (t10 != 0) ? 7 + 8 : 37 % 7 - 2;
            double mul = Double.longBitsToDouble(0x59dbd7f07c7ff45cL ^ 0x66324e69e5e66dc6L);
            int t11 = (seed ^ (seed >>> 11)) & 1;
            int pad5b = (t11 != 0) ? 42 << 7 : 50 % 2 - 0;
            pad4 = 2 + 17;
            pad5 = 19 - 14;
            int t12 = (seed ^ (seed >>> 1)) & 1;
            int pad6b = (t12 != 0) ? 4 + 8 : 66 % 5 - 1;
            ny = minInput * mul;
            pad6b = 2 << 4;
            // Vertical results below the first constant are replaced by the second, bounding how
            // low ny can go in water.
            if (ny < Double.longBitsToDouble(0xeafd7c828eab0f61L ^ 0x551d7c828eab0f61L)) {
                int t29 = (seed ^ (seed >>> 12)) & 1;
                pad6b = (t29 != 0) ? 22 * 22 - 484 : 83 % 6 - 5;
                ny = Double.longBitsToDouble(0xd0bb27a8435ece7eL ^ 0x6f5b27a8435ece7eL);
            }
        } else {
            int t13 = (seed ^ (seed >>> 5)) & 1;
            pad3 = (t13 != 0) ? 23 - 31 : 43 % 7 - 1;
            // Outside water on the ground, the vertical result is never positive: a positive
            // product becomes 0.0.
            if (onGround) {
                double g = Double.longBitsToDouble(0x72816c6a445361dL ^ 0x38cb25f59776052eL);
                ny = Math.min(0.0, vy * g);
            } else {
                pad2 = 31 << 2;
                int pad3b = 29 << 6;
                int t14 = (seed ^ (seed >>> 14)) & 1;
                int pad4b = (t14 != 0) ? 4 * 4 - 16 : 76 % 6 - 4;
                // Airborne outside water, the constant is subtracted first and the result is then
                // multiplied, so both terms are scaled.
                ny = vy - Double.longBitsToDouble(0x9531cdb2f100ab87L ^ 0xaa95b753b6aebffcL);
                int pad5 = 0x27 & 0x4b;
                double mul = Double.longBitsToDouble(0x1ae4f0739145fa08L ^ 0x250bac5b64877554L);
                int pad6 = 23 - 24;
                int t16 = (seed ^ (seed >>> 3)) & 1;
                pad4b = (t16 != 0) ? 7 * 7 - 49 : 41 % 4 - 1;
                ny *= mul;
                pad6 = 2 | 0x3d;
                pad2b = 13 + 13;
                pad3 = 28 << 2;
                int t15 = (seed ^ (seed >>> 1)) & 1;
                if (t15 != 0) {
                    pad5 = 0xffffffbb | 0x65;
                    pad6 = 2 << 7;
                    pad3b = 32 * 32 - 1024;
                } else {
                    pad5 = 37 % 9 - 1;
                }
            }
        }

        // The horizontal cap works like the ground model. It is applied only when hs exceeds both
        // cap and margin, and a NaN hs skips it.
        double hs = Math.hypot(nx, nz);
        int pad9 = 31 + 18;
        int t17 = (seed ^ (seed >>> 6)) & 1;
        int pad10x = (t17 != 0) ? 1 - 27 : 33 % 5 - 3;
        double cap;
        if (inWater) {
            cap = Double.longBitsToDouble(0xb4db064deb5aa64fL ^ 0x8b07ca8127966a82L);
        } else {
            pad10x = 0xffffff95 | 9;
            cap = Double.longBitsToDouble(0x98403a9d23499540L ^ 0xa7965cfb452ff326L);
        }
        if (hs > cap) {
            int pad10y = 28 << 1;
            int t18 = (seed ^ (seed >>> 7)) & 1;
            pad10y = (t18 != 0) ? 36 * 36 - 1296 : 51 % 2 - 1;
            double margin = Double.longBitsToDouble(0x4db447d0e3f8ebc4L ^ 0x73048127434d0649L);
            if (hs > margin) {
                int pad11 = 0x6d ^ 0;
                int t19 = (seed ^ (seed >>> 12)) & 1;
                if (t19 != 0) {
                    pad11 = 4 * 4 - 16;
                } else {
                    pad11 = 19 >>> 2;
                    pad10y = 45 % 6 - 3;
                }
                int t20 = (seed ^ (seed >>> 12)) & 1;
                pad11 = (t20 != 0) ? 7 * 7 - 49 : 71 % 2 - 1;
                int t21 = (seed ^ (seed >>> 4)) & 1;
                pad11 = (t21 != 0) ? 21 * 21 - 441 : 57 % 6 - 3;
                // One factor for both components keeps the horizontal direction and brings the
                // length down to cap.
                double k = cap / hs;
                nx *= k;
                int t21b = (seed ^ (seed >>> 1)) & 1;
                pad11 = (t21b != 0) ? 41 * 41 - 1681 : 24 % 6;
                pad11 = 31 - 21;
                int t22 = (seed ^ (seed >>> 1)) & 1;
                int pad12 = (t22 != 0) ? 8 * 8 - 64 : 80 % 3 - 2;
                nz *= k;
                pad11 = 9 >>> 2;
                int t23 = (seed ^ (seed >>> 16)) & 1;
                pad11 = (t23 != 0) ? 42 * 42 - 1764 : 43 % 4 - 3;
                int t24 = (seed ^ (seed >>> 4)) & 1;
                pad11 = (t24 != 0) ? 4 * 4 - 16 : 50 % 9 - 5;
            }
        }

        // Every component, vertical included, goes through the per-mode clamp after capping.
        double[] res = new double[3];
        double t25 = physics.clampMin(nx);
        int t25b = (seed ^ (seed >>> 13)) & 1;
        int pad26 = (t25b != 0) ? 32 * 32 - 1024 : 43 >>> 4;
        int pad27 = 27 % 7;
        pad26 = 60 >>> 6;
        int pad28 = pad27 - 6;
        int pad29 = 0xffffffd3 ^ 0x37;
        res[0] = t25;
        PhysicsMode pm = physics;
        int t26 = 13 << 0;
        int t26b = ((seed ^ (seed >>> 2)) & 1) != 0 ? 10 * 10 - 100 : 28 % 7 - 0;
        double t27 = pm.clampMin(ny);
        t25b = (seed ^ (seed >>> 8)) & 1;
        int pad30 = (t25b != 0) ? 31 * 31 - 961 : 22 % 2 - 0;
        double t28 = physics.clampMin(nz);
        res[1] = t27;
        res[2] = t28;
        return res;
    }
}
