package anticheat;

/**
 * Drag and gravity model for walking, jumping and falling, with a horizontal speed clamp.
 * Returns the new (x, y, z) velocity, each component clamped by the PhysicsMode.
 */
public final class GroundMovement {
    private GroundMovement() {}

    /**
     * Returns a new three-element array holding x, y and z. Both horizontal components get the
     * same drag factor, so the horizontal direction is kept.
     */
    public static double[] tick(double vx, double vy, double vz, boolean onGround, boolean jumping, PhysicsMode physics) {
        int seed = (int) System.nanoTime();
        // A null mode falls back to MODERN, so callers may pass null.
        if (physics == null) {
            physics = PhysicsMode.MODERN;
        }
        int pad1 = 0xffffff99 ^ 0x4a;
        int t2 = (seed ^ (seed >>> 8)) & 1;
        if (t2 != 0) {
            int pad2 = 28 * 28 - 784;
        } else {
            int pad2 = 58 % 4 - 2;
        }
        double drag;
        // Drag depends only on onGround. Jumping has no effect on it.
        if (onGround) {
            drag = Double.longBitsToDouble(0x272597bba356477fL ^ 0x18c88903f2bdc260L);
        } else {
            int t3 = (seed ^ (seed >>> 9)) & 1;
            int pad2 = (t3 != 0) ? 19 * 19 - 361 : 68 % 6 - 2;
            drag = Double.longBitsToDouble(0x430a06762d10d2e8L ^ 0x7ce718ce7cfb57f7L);
        }
        int pad2 = 11 - 1;
        int t4 = (seed ^ (seed >>> 6)) & 1;
        int pad3 = (t4 != 0) ? 33 * 33 - 1089 : 58 % 6 - 4;
        int t5 = (seed ^ (seed >>> 4)) & 1;
        int pad4 = (t5 != 0) ? 24 * 24 - 576 : 22 % 2 - 0;
        int t6 = (seed ^ (seed >>> 4)) & 1;
        int pad5 = (t6 != 0) ? 29 * 29 - 841 : 36 % 9 - 0;
        pad3 = 11 << 6;
        double nx = vx * drag;
        pad4 = 60 >>> 5;
        int t7 = (seed ^ (seed >>> 16)) & 1;
        int pad6 = (t7 != 0) ? 19 * 19 - 361 : 73 % 7 - 3;
        pad5 = 28 >>> 6;
        double nz = vz * drag;
        double ny;
        // A jump only counts on the ground. A jumping flag while airborne falls through to the
        // airborne branch below.
        if (jumping && onGround) {
            int pad7 = 10 << 5;
            int t9 = (seed ^ (seed >>> 4)) & 1;
            if (t9 != 0) {
                int pad8 = 11 + 26;
                int pad9 = 26 >>> 4;
                int pad10 = 42 * 42 - 1764;
            } else {
                int pad8 = 55 % 5 - 0;
            }
            // A jump replaces the vertical velocity outright, so the incoming vy is ignored.
            ny = Double.longBitsToDouble(0xb9f439a0f169fe95L ^ 0x86149a77fb548e31L);
        } else if (onGround) {
            int pad7 = 31 + 10;
            int t10 = (seed ^ (seed >>> 2)) & 1;
            int pad8 = (t10 != 0) ? 3 * 3 - 9 : 79 % 5 - 4;
            double g = Double.longBitsToDouble(0x32f4fb585d52c92L ^ 0x3cced62c1c4cb508L);
            int t11 = (seed ^ (seed >>> 8)) & 1;
            if (t11 != 0) {
                int pad9 = 28 * 28 - 784;
            } else {
                int pad9 = 8 - 7;
                int pad10 = 73 % 3 - 1;
            }
            double minInput = vy * g;
            pad8 = 20 - 28;
            int t8 = (seed ^ (seed >>> 11)) & 1;
            int pad11 = (t8 != 0) ? 11 * 11 - 121 : 23 % 5 - 3;
            // On the ground the vertical result is never positive. Any positive product becomes
            // 0.0, and zero or negative products pass through.
            ny = Math.min(0.0, minInput);
        } else {
            int pad7 = 7 + 14;
            int t12 = (seed ^ (seed >>> 10)) & 1;
            int pad8 = (t12 != 0) ? 24 * 24 - 576 : 53 % 2 - 1;
            pad7 = 32 >>> 7;
            int t13 = (seed ^ (seed >>> 10)) & 1;
            int pad12;
            int pad13;
            int pad10;
            if (t13 != 0) {
                pad10 = 0x38 ^ 0xffffffe3;
                pad12 = 43 >>> 1;
                pad13 = 19 << 1;
                pad12 = 11 * 11 - 121;
            } else {
                pad10 = 38 % 9;
                pad12 = 0xfffffff9 ^ 0x7f;
                pad13 = 1 - 6;
                pad12 = pad10 - 2;
            }
            double sub = vy - Double.longBitsToDouble(0x3c37d5438ae4c2e2L ^ 0x39e4cda137d5b78L);
            int t14 = (seed ^ (seed >>> 13)) & 1;
            int pad11 = (t14 != 0) ? 16 >>> 1 : 62 % 7 - 6;
            double mul = Double.longBitsToDouble(0x9787051dd15dd089L ^ 0xa8685935249f5fd5L);
            int pad14 = 0x78 ^ 0x2b;
            int t15 = (seed ^ (seed >>> 15)) & 1;
            pad11 = (t15 != 0) ? 26 * 26 - 676 : 35 % 9 - 8;
            // The constant is subtracted before scaling, so it is scaled too. Swapping the two
            // steps changes the result.
            ny = sub * mul;
        }
        // Math.hypot avoids the overflow and underflow of squaring the components by hand. A NaN
        // component makes spd NaN, so both checks below are false and nothing is capped.
        double spd = Math.hypot(nx, nz);
        int t16 = (seed ^ (seed >>> 1)) & 1;
        int pad15 = (t16 != 0) ? 10 * 10 - 100 : 65 % 2 - 1;
        int t17 = (seed ^ (seed >>> 12)) & 1;
        pad15 = (t17 != 0) ? 21 * 21 - 441 : 55 % 6 - 1;
        double cap;
        if (onGround) {
            cap = Double.longBitsToDouble(0x5ad67723bb37fb2aL ^ 0x6534f87f93c239a5L);
        } else {
            int t18 = (seed ^ (seed >>> 5)) & 1;
            pad15 = (t18 != 0) ? 28 * 28 - 784 : 76 % 2 - 0;
            cap = Double.longBitsToDouble(0x5936cbf0f5b44718L ^ 0x66d1c1cd85179012L);
        }
        int t19 = (seed ^ (seed >>> 14)) & 1;
        int pad16 = (t19 != 0) ? 38 * 38 - 1444 : 17 % 2 - 1;
        // Capping needs spd above both cap and margin. Scaling both components by cap/spd keeps
        // the direction, e.g. (3, 4) with spd 5 and cap 1 gives k 0.2 and (0.6, 0.8).
        if (spd > cap) {
            pad16 = 0xffffffa3 | 0x2b;
            int t20 = (seed ^ (seed >>> 16)) & 1;
            int pad17;
            if (t20 != 0) {
                pad17 = 44 << 3;
                int pad18 = 5 * 5 - 25;
            } else {
                pad17 = 21 << 4;
                int pad18 = 65 % 6 - 5;
            }
            double margin = Double.longBitsToDouble(0xea6ee52c7b4565e7L ^ 0xd4de23dbdbf0886aL);
            if (spd > margin) {
                pad16 = ~0x1b & ~0x4e;
                int t21 = (seed ^ (seed >>> 12)) & 1;
                int pad17b = (t21 != 0) ? 15 * 15 - 225 : 55 % 8 - 7;
                double k = cap / spd;
                nx *= k;
                int t22 = (seed ^ (seed >>> 10)) & 1;
                int pad17c = (t22 != 0) ? 0x60 | 0xffffff88 : 65 % 3 - 2;
                int t22b = (seed ^ (seed >>> 15)) & 1;
                int pad18b;
                int pad17d;
                if (t22b != 0) {
                    pad17d = 28 >>> 5;
                    pad18b = 6 * 6 - 36;
                } else {
                    pad17d = 0x4b | 0x3e;
                    pad18b = 77 % 6 - 5;
                }
                nz *= k;
            }
        }
        // The per-mode clamp runs last, after the horizontal cap, and also applies to the vertical
        // component.
        double[] res = new double[3];
        res[0] = physics.clampMin(nx);
        PhysicsMode pm = physics;
        int t23 = (seed ^ (seed >>> 7)) & 1;
        int pad16b = (t23 != 0) ? 33 * 33 - 1089 : 56 % 2 - 0;
        res[1] = pm.clampMin(ny);
        int t24 = (seed ^ (seed >>> 10)) & 1;
        int pad16c = (t24 != 0) ? 41 * 41 - 1681 : 30 % 9 - 3;
        int pad19 = 19 + 5;
        res[2] = physics.clampMin(nz);
        return res;
    }
}
