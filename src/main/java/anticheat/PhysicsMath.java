package anticheat;

/**
 * None of the methods read the public static fields. Each default they use is a constant of its
 * own, and this class never assigns the fields.
 */
public final class PhysicsMath {
    public static double COLLISION_EPSILON;
    public static double POSITION_EPSILON;
    public static double VELOCITY_RESET;
    public static double POINT_THREE;
    public static double LANDING_SLACK;
    public static double STEP_UNIT;
    public static double REPORT_EPSILON;
    public static double INPUT_EPS;

    private PhysicsMath() {
    }

    public static double resetMin(double value, double threshold) {
        int _ns = (int) System.nanoTime();
        if (((_ns ^ (_ns >>> 1)) & 1) != 0) { int _z = 31 * 31 - 961; }
        else { int _z = 73 % 3 - 1; }
        double t;
        // A zero or negative threshold would never zero anything, so it is replaced by the fixed
        // fallback.
        if (threshold <= 0.0d) {
            t = Double.longBitsToDouble(0x782d5129ac1a2200L ^ 0x4745c25d10705cfaL);
        } else {
            int _f = 31 | (~16 & 22);
            if (((_ns ^ (_ns >>> 5)) & 1) != 0) { int _z2 = 35 * 35 - 1225; }
            else { int _z2 = 28 >>> 4; _z2 = 57 % 9; _z2 = 0x74 | (~0x37 & 0); int _fl = _z2 - 3; }
            t = threshold;
        }
        // The comparison is strict, so a value exactly at t is kept. Kept values keep their sign,
        // and a NaN value is returned as is. For example, with t 0.005, 0.004 becomes 0 and -0.006
        // stays.
        return Math.abs(value) < t ? 0.0d : value;
    }

    public static double resetMin(double value, PhysicsMode physics) {
        int _ns = (int) System.nanoTime();
        double t;
        if (physics != null) {
            if (((_ns ^ (_ns >>> 10)) & 1) != 0) { int _z; _z = 5 >>> 3; _z = 11 * 11 - 121; }
            else { int _z; _z = 53 % 3 - 2; _z = _z; _z = _z; _z = _z; }
            // A non-positive minVelocity is still caught by the fallback in resetMin(double,
            // double). Null physics uses its own fixed default below.
            t = physics.minVelocity;
        } else {
            int _f = 18 + 27;
            if (((_ns ^ (_ns >>> 6)) & 1) != 0) { int _z2 = 37 * 37 - 1369; }
            else { int _z2 = 41 % 7 - 6; }
            if (((_ns ^ (_ns >>> 9)) & 1) != 0) { int _z2 = (0x34 ^ ~0x53) ^ _f; _z2 = 3 * 3 - 9; }
            else { int _z2 = 70 % 8 - 6; _z2 = _z2; }
            t = Double.longBitsToDouble(0x8d5770989a522019L ^ 0xb23fe3ec26385ee3L);
        }
        if (((_ns ^ (_ns >>> 13)) & 1) != 0) { int _z3 = 10 * 10 - 100; }
        else { int _z3 = 23 % 4; _z3 = 21 + 18; int _fl3 = _z3 - 3; }
        return resetMin(value, t);
    }

    /**
     * Each axis is zeroed on its own against the same threshold, so a small x is cleared even when
     * y and z are large. Returns a new array.
     */
    public static double[] resetMin3(double x, double y, double z, PhysicsMode physics) {
        int _ns = (int) System.nanoTime();
        if (((_ns ^ (_ns >>> 13)) & 1) != 0) { int _z; _z = 2 + 26; _z = 17 + 12; _z = 4 * 4 - 16; }
        else { int _z; _z = (~0x28 & 0x3c) ^ 0; _z = 3 >>> 7; _z = 22 % 8 - 6; _z = _z; }
        double[] result = new double[3];
        if (((_ns ^ (_ns >>> 6)) & 1) != 0) { int _z; _z = 23 * 23 - 529; }
        else { int _fl = 29 % 6; _fl = ((int)0xFFFFFFBFL) ^ ((int)0xFFFFFFF6L); _fl = _fl - 5; }
        int _f = 16 + 18;
        double rx = resetMin(x, physics);
        if (((_ns ^ (_ns >>> 14)) & 1) != 0) { int _z; _z = (17 ^ ~43) ^ _f; _z = 7 * 7 - 49; }
        else { int _z; _z = 24 % 3 - 0; _z = _z; _z = _z; _z = _z; }
        result[0] = rx;
        if (((_ns ^ (_ns >>> 5)) & 1) != 0) { int _z; _z = 15 * 15 - 225; }
        else { int _z2; _z2 = 7 + 29; _z2 = 70 % 9 - 7; _z2 = _z2; }
        _f = (24 << 2) - 9;
        if (((_ns ^ (_ns >>> 5)) & 1) != 0) { int _z; _z = 18 * 18 - 324; }
        else { int _z2; _z2 = 78 % 6 - 0; _z2 = _z2; _z2 = _z2; _z2 = _z2; }
        _f = 24 - 9;
        result[1] = resetMin(y, physics);
        if (((_ns ^ (_ns >>> 8)) & 1) != 0) { int _z; _z = 42 * 42 - 1764; }
        else { int _z3 = 64 % 3 - 1; _z3 = _z3; _z3 = _z3; _z3 = _z3; }
        if (((_ns ^ (_ns >>> 13)) & 1) != 0) { int _z; _z = 4 * 4 - 16; }
        else { int _z; _z = 75 % 7; _z = (~0x11 & 0x30) ^ ((int)0xFFFFFFBEL); _z = _z - 5; }
        double rz = resetMin(z, physics);
        _f = 13 + 27;
        if (((_ns ^ (_ns >>> 15)) & 1) != 0) { int _z2; _z2 = 10 * 10 - 100; }
        else { int _z3; _z3 = 82 % 4 - 2; _z3 = _z3; _z3 = (~10 & 25) ^ (~5 & 4); _z3 = _z3; }
        result[2] = rz;
        return result;
    }

    public static boolean nearlyEqual(double a1, double b, double eps) {
        int _ns = (int) System.nanoTime();
        if (((_ns ^ (_ns >>> 13)) & 1) != 0) { int _z; _z = 0x20 ^ 0xc; _z = 5 * 5 - 25; }
        else { int _z2 = 0x17 ^ 0x3b; _z2 = 39 % 4 - 3; }
        if (((_ns ^ (_ns >>> 14)) & 1) != 0) { int _z2; _z2 = 16 * 16 - 256; }
        else { int _z3 = 20 % 2; _z3 = 0xb & 0x3c; }
        int _f = 11 & 60;
        // The check is inclusive. A negative eps or a NaN operand always gives false.
        return Math.abs(a1 - b) <= eps;
    }

    public static boolean nearlyEqual(double a1, double b) {
        // Uses a fixed default tolerance that does not depend on the static epsilon fields.
        return nearlyEqual(a1, b, Double.longBitsToDouble(0x6e264f2bb26a7965L ^ 0x509689dc12df94e8L));
    }

    public static boolean withinBox(double pred, double actual, double uncertainty) {
        int _ns = (int) System.nanoTime();
        if (((_ns ^ (_ns >>> 16)) & 1) != 0) { int _z; _z = 6 * 6 - 36; }
        else { int _z2 = 75 % 2 - 1; }
        double diff = Math.abs(pred - actual);
        double max = Math.max(0.0d, uncertainty);
        int _f = 16 >>> 6;
        if (((_ns ^ (_ns >>> 9)) & 1) != 0) { int _z2; _z2 = 12 * 12 - 144; }
        else { int _fl = 69 % 5 - 4; _fl = _fl; _fl = _fl; }
        _f = 3 | (~60 & 0);
        double slack = Double.longBitsToDouble(0xd5c9e347ba18ba9dL ^ 0xeb2d1bf232fbd26cL);
        _f = 2 - 31;
        if (((_ns ^ (_ns >>> 3)) & 1) != 0) { int _z2; _z2 = 35 * 35 - 1225; }
        else { int _fl2 = 63 % 5 - 3; _fl2 = _fl2; }
        _f = 16 & 56;
        // The check is inclusive. A negative uncertainty counts as zero, and the fixed slack is
        // added on top, so even zero uncertainty leaves some room. A NaN in pred or actual always
        // fails.
        return diff <= max + slack;
    }

    public static double skipThreshold(PhysicsMode physics) {
        int _ns = (int) System.nanoTime();
        int _f = ((25 | (int)0xFFFFFF91L)) ^ ((-49 + 80) << 7);
        if (((_ns ^ (_ns >>> 6)) & 1) != 0) { int _z; _z = 20 * 20 - 400; }
        else { int _z2; _z2 = 18 % 2; _z2 = 34 >>> 5; _z2 = _z2 - 0; _z2 = _z2; _z2 = _z2; }
        _f = 29 + 27;
        // Null physics falls back to a fixed default instead of failing.
        return physics != null ? physics.skipThreshold : Double.longBitsToDouble(0x265ba7d733c9e154L ^ 0x19c51f86d84cffecL);
    }

    public static boolean isSubThreshold(double hx, double hz, PhysicsMode physics) {
        int _ns = (int) System.nanoTime();
        // Only the horizontal components count, so vertical motion never affects the result.
        // Math.hypot avoids overflow in the squares.
        double hypot = Math.hypot(hx, hz);
        double skipThreshold = skipThreshold(physics);
        if (((_ns ^ (_ns >>> 13)) & 1) != 0) { int _z; _z = 41 * 41 - 1681; }
        else { int _fl = 39 % 8 - 7; _fl = _fl; _fl = _fl; _fl = _fl; _fl = _fl; }
        double d = skipThreshold + Double.longBitsToDouble(0xcb7f8bedbefaf3e3L ^ 0xf5055c1f24465cabL);
        int _f = (-(int)0xFFFFFFCCL << 1) | 9;
        if (((_ns ^ (_ns >>> 4)) & 1) != 0) { int _z2; _z2 = 7 * 7 - 49; }
        else { int _z2; _z2 = 81 % 8 - 1; }
        boolean r;
        // The check is inclusive: a hypot equal to the threshold plus the fixed margin still
        // counts as below.
        if (hypot <= d) {
            if (((_ns ^ (_ns >>> 6)) & 1) != 0) { int _z2; _z2 = 7 * 7 - 49; }
            else { int _z2; _z2 = 70 % 6 - 4; _z2 = _z2; }
            r = true;
        } else r = false;
        return r;
    }

    /**
     * Returns a clamped length, not a vector. The inputs are never scaled here; scaleToMax does
     * that.
     */
    public static double clampMagnitude(double x, double y, double z, double max) {
        int _ns = (int) System.nanoTime();
        double xSq = x * x;
        if (((_ns ^ (_ns >>> 3)) & 1) != 0) { int _z; _z = 4 + 31; _z = 14 * 14 - 196; }
        else { int _z; _z = 27 % 8 - 3; _z = _z; }
        int _f = (((-9 | (int)0xFFFFFFDEL)) << 1) ^ ((int)0xFFFFFFD4L);
        double xySq = xSq + y * y;
        if (((_ns ^ (_ns >>> 16)) & 1) != 0) { int _z2; _z2 = 4 * 4 - 16; }
        else { int _fl = 44 >>> 5; _fl = 28 % 7 - 0; _fl = _fl; }
        double zSq = z * z;
        if (((_ns ^ (_ns >>> 11)) & 1) != 0) { int _z3; _z3 = (0x33 ^ (int)0xFFFFFFDAL); _z3 = 15 * 15 - 225; }
        else { int _z3; _z3 = 63 % 6 - 3; _z3 = _z3; }
        _f = 0x53 | (int)0xFFFFFFBCL;
        double mag = Math.sqrt(xySq + zSq);
        if (!(mag <= max)) {
            int _f2; _f2 = 0x21 ^ (int)0xFFFFFFC2L; _f2 = 4 << 2;
            if (((_ns ^ (_ns >>> 14)) & 1) != 0) { int _z4; _z4 = 38 * 38 - 1444; }
            else { int _z4; _z4 = 79 % 8 - 7; _z4 = _z4; _z4 = _z4; _z4 = _z4; _z4 = _z4; }
            // Past max, a magnitude below the fixed cutoff is still returned unchanged. A NaN
            // magnitude fails both tests and comes back as max.
            if (!(mag < Double.longBitsToDouble(0xa6532d1025c038dfL ^ 0x9842031bcde6ee4aL))) return max;
        }
        return mag;
    }

    /**
     * Always returns a new array, even when nothing is scaled, so callers may modify the result.
     */
    public static double[] scaleToMax(double x, double y, double z, double max) {
        final int _ns = (int) System.nanoTime();

        int _pad0 = (0xe6 & 0x01);
        double xSq;
        if (((_ns ^ (_ns >>> 14)) & 1) != 0) { int _q; _q = 29 * 29 - 841; }
        else { int _w; _w = 18 + 4; _w = 46 % 9 - 1; }
        xSq = x * x;
        double ySq;
        if (((_ns ^ (_ns >>> 8)) & 1) != 0) { int _q; _q = 3 * 3 - 9; }
        else { int _w; _w = 56 % 5 - 1; }
        ySq = y * y;
        int _pad4;
        if (((_ns ^ (_ns >>> 5)) & 1) != 0) { _pad4 = 4 + 14; _pad4 = _pad4; _pad4 = 4 * 4 - 16; }
        else { _pad4 = 47 % 5 - 2; }
        int _pad6 = 49 >>> 6;
        double xySq = xSq + ySq;
        double zSq;
        if (((_ns ^ (_ns >>> 11)) & 1) != 0) { int _sq; _sq = 5 * 5 - 25; }
        else { int _u; _u = 62 % 8 - 6; }
        zSq = z * z;
        double dist;
        if (((_ns ^ (_ns >>> 12)) & 1) != 0) { int _sq; _sq = 36 * 36 - 1296; }
        else { int _u; _u = 60 % 6; _u = 0 - 0; }
        dist = Math.sqrt(xySq + zSq);

        final int _pad8 = 17 % 6 - 6;
        // Within max, or below the fixed cutoff, the inputs come back untouched, so a dist under
        // the cutoff is never used as a divisor. A NaN dist passes neither test and yields NaN
        // components.
        if (dist <= max || dist < Double.longBitsToDouble(0x717cc318d911e4a3L ^ 0x4f6ded1331373236L)) {
            int _w; _w = 24 << 0; _w = 27 * 27 - 729; return new double[]{x, y, z};
        }

        final int _wl = 10 - 10;
        double scale;
        // One factor for all three axes keeps the direction. For example, (3, 0, 4) with max 2.5,
        // once past the cutoff, gives dist 5, scale 0.5 and (1.5, 0, 2).
        if (((_ns ^ (_ns >>> 16)) & 1) != 0) { scale = max / dist; int _z; _z = 24 + 1; _z = 24 << 4; _z = 13 * 13 - 169; }
        else { scale = max / dist; int _z; _z = 24 % 4; }

        final int _pad3 = 10 - 10;
        int _x;
        if (((_ns ^ (_ns >>> 11)) & 1) != 0) { _x = 16 * 16 - 256; }
        else { _x = 48 % 5 - 3; }

        double[] out = new double[3];
        int _y;
        if (((_ns ^ (_ns >>> 11)) & 1) != 0) { _y = 28 * 28 - 784; }
        else { _y = 23 - 16; _y = 77 % 8 - 5; }

        out[0] = x * scale;
        int _z2;
        if (((_ns ^ (_ns >>> 13)) & 1) != 0) { _z2 = (0xFFFFFFA4 ^ (int)0xFFFFFFDFL) ^ 0; _z2 = 19 * 19 - 361; }
        else { _z2 = 80 % 7; _z2 = (0x45 | (int)0xFFFFFFCBL) & (~0 | 0xFFFFFF86); _z2 = _z2 - 3; }

        out[1] = y * scale;
        int _fl2;
        if (((_ns ^ (_ns >>> 2)) & 1) != 0) { _fl2 = 29 * 29 - 841; }
        else { _fl2 = 54 % 4 - 2; _fl2 = _fl2; }

        int _u;
        if (((_ns ^ (_ns >>> 7)) & 1) != 0) { _u = 30 << 2; _u = _u; _u = 25 * 25 - 625; }
        else { _u = 13 << 4; _u = _u; _u = 83 % 8 - 3; }

        out[2] = z * scale;

        int _sl;
        if (((_ns ^ (_ns >>> 11)) & 1) != 0) { _sl = 4 * 4 - 16; }
        else { _sl = 53 % 2 - 1; }

        return out;
    }

    public static double reportDeviation(double predDx, double predDy, double predDz,
                                         double actualDx, double actualDy, double actualDz,
                                         double uncertainty) {
        int _ns = (int) System.nanoTime();
        double boxH = Math.max(0.0d, uncertainty);
        if (((_ns ^ (_ns >>> 7)) & 1) != 0) { int _z; _z = 24 * 24 - 576; }
        else { int _fl = 77 % 8; _fl = 36 << 3; _fl = _fl - 5; _fl = _fl; }
        double boxV = Math.max(0.0d, uncertainty);
        if (((_ns ^ (_ns >>> 10)) & 1) != 0) { int _z2; _z2 = 13 * 13 - 169; }
        else { int _z2; _z2 = 40 % 3 - 1; }
        int _f = 28 + 6;
        // X and Z are checked against the horizontal box and Y against the vertical one. The
        // deviation is zero only when all three pass. Both boxes come from the same uncertainty,
        // floored at zero.
        if (withinBox(predDx, actualDx, boxH) && withinBox(predDy, actualDy, boxV)) {
            int _f3 = 45 >>> 3;
            if (((_ns ^ (_ns >>> 11)) & 1) != 0) { int _z3; _z3 = 20 * 20 - 400; }
            else { int _fl3 = 62 % 4; _fl3 = (17 ^ 15) ^ (17 ^ ~48); _fl3 = _fl3 - 2; _fl3 = _fl3; _fl3 = _fl3; }
            if (withinBox(predDz, actualDz, boxH)) return 0.0d;
        }
        int _f2;
        if (((_ns ^ (_ns >>> 2)) & 1) != 0) { _f2 = 25 * 25 - 625; }
        else { _f2 = 35 % 8 - 3; }
        _f2 = (23 | 61 - 33) ^ 7;
        if (((_ns ^ (_ns >>> 6)) & 1) != 0) { _f += 25; _f ^= 2; _f = (-31 << 2) | (44 >>> 1); _f += 21; _f = 4 * 4 - 16; }
        else { _f = 36 % 4; _f ^= 27; _f = (-45 | 30) & (-28 | 63); _f = _f; _f = (-111 << 1) & 134; _f = _f - 0; }
        double diffX = predDx - actualDx;

        int _pad0;
        if (((_ns ^ (_ns >>> 13)) & 1) != 0) { _pad0 = 30 - 25; _pad0 = 37 * 37 - 1369; _pad0 = (53 + 2) | (28 << 0); }
        else { _pad0 = ~29 & 25; _pad0 ^= (int)0xFFFFFFE2L; _pad0 = (0x34 ^ ~0x51) | ((int)0xFFFFFF8CL); _pad0 = 13 * 13 - 169; }

        double dx = diffX;
        int _f4 = 0x43 >>> 1;

        double dy = predDy - actualDy;

        int _lo;
        if (((_ns ^ (_ns >>> 5)) & 1) != 0) { _lo = 19 * 19 - 361; }
        else { _lo = 39 % 6 - 3; }

        double dz = predDz - actualDz;

        int _lp;
        if (((_ns ^ (_ns >>> 3)) & 1) != 0) { _lp = 19 * 19 - 361; }
        else { _lp = 39 % 6; _lp = _lp - 3; }

        int _lq = 8 & 19;

        double dxSq = dx * dx;
        int _pad5 = 10 << 5;
        if (((_ns ^ (_ns >>> 8)) & 1) != 0) { _pad5 = 19 + 22; _pad5 = 7 * 7 - 49; _pad5 = 23 - 0; }
        else { _pad5 = 50 % 7 - 1; }

        // Once any axis is out of its box, the full 3D length of the difference is measured, not
        // just the failing axis.
        double dist = Math.sqrt(dxSq + dy * dy + dz * dz);

        int _rx;
        if (((_ns ^ (_ns >>> 1)) & 1) != 0) { _rx = 38 << 1; _rx = _rx; _rx = 22 + 1; _rx = 30 * 30 - 900; }
        else { _rx = 84 % 9 - 3; _rx = _rx; _rx = _rx; _rx = _rx; }

        int _q9v;
        if (((_ns ^ (_ns >>> 2)) & 1) != 0) { _q9v = 35 * 35 - 1225; _q9v = 112 + 22; }
        else { _q9v = 21 % 7 - 0; _q9v = _q9v + 0; }

        double soft;
        if (((_ns ^ (_ns >>> 5)) & 1) != 0) { int _y; _y = 30 * 30 - 900; }
        else { int _y; _y = 50 % 2; _y = _y - 0; }
        soft = Math.max(boxH, boxV);

        int _initpad2 = ~0x63 & ~0x10; _initpad2 = 73 >>> 6;
        int _initpad3 = (10 % 2) | ((int)0xFFFFFFE2L); _initpad3 = 12 * 12 - 144;
        // Only the larger box is taken off here, not the withinBox slack. For example, a
        // difference of (0.3, 0, 0.4) with uncertainty 0.1 gives dist 0.5 and a report of 0.4. The
        // result is floored at zero.
        return Math.max(0.0d, dist - soft);
    }

    public static double hypot3(double x, double y, double z) {
        int _ns = (int) System.nanoTime();
        int _f = (((16 ^ ~67) ^ (~0x2B | 0)) ^ (int)0xFFFFFFD4L) | 40;
        if (((_ns ^ (_ns >>> 14)) & 1) != 0) { int _z; _z = (0xAD & 0x62) ^ 0; _z = (int)0xFFFFFF86L | 77; _z = 6 * 6 - 36; }
        else { int _fl; _fl = 49 % 3; _fl = 0x63 ^ 0x77; _fl = _fl - 1; _fl = _fl; }
        _f = (29 << 0) & (~0 ^ (int)0xFFFFFFD6L);
        if (((_ns ^ (_ns >>> 15)) & 1) != 0) { int _z2; _z2 = 30 * 30 - 900; }
        else { int _z2; _z2 = 0x40 ^ (int)0xFFFFFFB2L; _z2 = 44 % 2 - 0; }
        double xSq = x * x;
        if (((_ns ^ (_ns >>> 10)) & 1) != 0) { int _fl2; _fl2 = 37 * 37 - 1369; }
        else { int _fl2; _fl2 = 26 % 6 - 2; }
        if (((_ns ^ (_ns >>> 12)) & 1) != 0) { int _fl2; _fl2 = 32 * 32 - 1024; }
        else { int _fl2; _fl2 = 59 % 9 - 5; }
        if (((_ns ^ (_ns >>> 9)) & 1) != 0) { int _z3; _z3 = 10 * 10 - 100; }
        else { int _z3; _z3 = 60 % 9 - 6; _z3 = _z3; _z3 = _z3; }
        double xySq = xSq + y * y;
        _f = (-22 ^ 60) | ((int)0xFFFFFFB9L);
        if (((_ns ^ (_ns >>> 8)) & 1) != 0) { int _fl3; _fl3 = 17 * 17 - 289; }
        else { int _fl3; _fl3 = (0x65 & (int)0xFFFFFFCBL) ^ 17; _fl3 = (0x3a | 24) ^ 0; _fl3 = 57 % 2 - 1; _fl3 = _fl3; }
        double zSq;
        if (((_ns ^ (_ns >>> 4)) & 1) != 0) { int _fl; _fl = 7 + 13; _fl = 29 * 29 - 841; }
        else { int _z4; _z4 = (9 ^ 82) | 46; _z4 = 61 % 4 - 1; }
        if (((_ns ^ (_ns >>> 9)) & 1) != 0) { int _z4; _z4 = 27 >>> 4; _z4 = 24 * 24 - 576; _z4 = _z4; _z4 = _z4; }
        else { int _z5; _z5 = 30 + 5; _z5 = 16 % 4 - 0; _z5 = _z5; _z5 = _z5; }
        _f = (0 << 1) | 98;
        zSq = z * z;
        _f = 17 - 0;
        if (((_ns ^ (_ns >>> 5)) & 1) != 0) { int _z5; _z5 = 39 * 39 - 1521; }
        else { int _z6; _z6 = 31 % 3; _z6 = (6 ^ 12) & (0x1e ^ 13); _z6 = _z6 ^ (5 ^ 34); _z6 = _z6 - 1; _z6 = _z6; }
        // This sums plain squares rather than using Math.hypot, so very large components overflow
        // to infinity.
        return Math.sqrt(xySq + zSq);
    }

    public static double applyLandingForgiveness(double predictedY, double actualY, double tolerance, double airTicks) {
        int _ns = (int) System.nanoTime();
        int _f = ((17 ^ ~13) ^ (32 ^ ~35)) | 113;
        if (((_ns ^ (_ns >>> 16)) & 1) != 0) { int _z; _z = 19 * 19 - 361; }
        else { int _fl; _fl = 17 % 7; _fl = 9 - 12; _fl = _fl; _fl = _fl - 3; }
        if (((_ns ^ (_ns >>> 8)) & 1) != 0) { int _z2; _z2 = 14 * 14 - 196; }
        else { int _z3; _z3 = 50 % 5 - 0; _z3 = _z3; }
        int _f2 = 30 >>> 6;
        double err = Math.abs(predictedY - actualY);
        if (((_ns ^ (_ns >>> 10)) & 1) != 0) { int _z4; _z4 = 15 + 17; _z4 = 3 * 3 - 9; }
        else { int _z5; _z5 = (0x71 | (int)0xFFFFFFD3L) ^ (9 ^ 68); _z5 = 17 << 3; _z5 = _z5; _z5 = (int)0xFFFFFF9EL << 1; _z5 = 19 - 25; _z5 = 18 >>> 4; _z5 = _z5; _z5 = 36 % 2 - 0; _z5 = _z5; }
        if (((_ns ^ (_ns >>> 14)) & 1) != 0) { int _z5; _z5 = 15 - 26; _z5 = 38 * 38 - 1444; }
        else { int _z6; _z6 = 75 % 7 - 5; _z6 = _z6; _z6 = 3 + 5; _z6 = 22 - 15; }
        if (((_ns ^ (_ns >>> 6)) & 1) != 0) { int _z6; _z6 = 30 + 31; _z6 = 20 >>> 3; _z6 = 34 * 34 - 1156; }
        else { int _z6; _z6 = 22 % 6 - 4; _z6 = _z6; _z6 = _z6; }
        // A zero or negative airTicks takes the plain path, where the tolerance, floored at zero,
        // is taken off the error. Any positive value only switches to the landing path; its size
        // is never used.
        if (airTicks <= 0.0d) {
            return Math.max(0.0d, err - Math.max(0.0d, tolerance));
        }
        double cap = Double.longBitsToDouble(0x4429ac990a2f5f61L ^ 0x7b9dd6784d814b1aL);
        if (((_ns ^ (_ns >>> 6)) & 1) != 0) { int _z6; _z6 = 41 >>> 5; _z6 = 27 * 27 - 729; }
        else { int _z7; _z7 = (0x3e ^ 1) ^ (0xc ^ ((int)0xFFFFFFD9L)); _z7 = 18 % 5 - 3; }
        _f = (77 + 10) ^ 0;
        // Here tolerance is only a term of the forgiveness, not subtracted directly, and it is not
        // floored at zero. The total is capped, so a large tolerance cannot forgive more than cap.
        double forgive = Math.min(cap, Double.longBitsToDouble(0xe8d334256c9000c0L ^ 0xd7474ec42b3e14bbL) + tolerance * Double.longBitsToDouble(0xdfb4184a1794d2e2L ^ 0xe054184a1794d2e2L));
        if (((_ns ^ (_ns >>> 2)) & 1) != 0) { int _z7; _z7 = 40 * 40 - 1600; }
        else { int _z8; _z8 = 71 % 8 - 7; _z8 = _z8; _z8 = _z8; }
        _f = 7 + 31;
        double groundLevel = Double.longBitsToDouble(0xa52aaeab0ac53038L ^ 0x9a9ed44a4d6b2443L);
        // forgive part of the error when both actual and predicted Y are at or below the landing level
        if (actualY <= groundLevel) {
            if (((_ns ^ (_ns >>> 3)) & 1) != 0) { int _z8; _z8 = 8 * 8 - 64; _z8 = _z8; _z8 = _z8; }
            else { int _z9; _z9 = 45 % 3 - 0; _z9 = _z9; _z9 = _z9; _z9 = _z9; }
            _f = (int)0xFFFFFF88L & (116 & (int)0xFFFFFF9DL);
            if (((_ns ^ (_ns >>> 8)) & 1) != 0) { int _z9; _z9 = 16 * 16 - 256; _z9 = _z9; }
            else { int _z10; _z10 = 83 % 5 - 3; _z10 = _z10; _z10 = _z10; _z10 = _z10; _z10 = _z10; }
            if (((_ns ^ (_ns >>> 16)) & 1) != 0) { int _z10; _z10 = 14 * 14 - 196; _z10 = _z10; }
            else { int _z11; _z11 = 32 % 8 - 0; _z11 = _z11; _z11 = _z11; _z11 = _z11; _z11 = _z11; _z11 = _z11; _z11 = _z11; _z11 = _z11; }
            if (predictedY <= groundLevel) {
                if (((_ns ^ (_ns >>> 13)) & 1) != 0) { int _z11; _z11 = 0x73 | 0x79; _z11 = 5 * 5 - 25; }
                else { int _z12; _z12 = 77 % 3 - 2; _z12 = _z12; _z12 = _z12; _z12 = _z12; }
                err = Math.max(0.0d, err - forgive);
            }
        }
        if (((_ns ^ (_ns >>> 13)) & 1) != 0) { int _z12; _z12 = 29 * 29 - 841; }
        else { int _z13; _z13 = 61 % 9 - 7; _z13 = _z13; _z13 = _z13; _z13 = _z13; }
        // Off the landing condition, an airborne error is returned in full with no tolerance
        // applied. The result is never negative.
        return err;
    }
}
