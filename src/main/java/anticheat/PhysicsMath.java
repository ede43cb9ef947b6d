/*
 * Numeric helpers for comparing predicted movement against actual movement. They zero out tiny
 * velocity components, test closeness within a tolerance plus a small built-in slack, cap or
 * rescale a 3D vector's length, and turn a prediction miss into a deviation score. A PhysicsMode,
 * when given, supplies the minimum-velocity and skip thresholds; when it is null, built-in
 * defaults are used. Each method is static and keeps no state between calls.
 */
package anticheat;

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

    /**
     * Snaps a component to zero when its magnitude is strictly below the threshold. A threshold of
     * zero or less is replaced by a built-in default, and a NaN value is returned unchanged.
     */
    public static double resetMin(double value, double threshold) {
        double t;
        if (threshold <= 0.0d) {
            t = Double.longBitsToDouble(0x782d5129ac1a2200L ^ 0x4745c25d10705cfaL);
        } else {
            t = threshold;
        }
        return Math.abs(value) < t ? 0.0d : value;
    }

    /**
     * A null mode falls back to its own built-in default. The chosen value then passes through the
     * threshold check above.
     */
    public static double resetMin(double value, PhysicsMode physics) {
        double t;
        if (physics != null) {
            t = physics.minVelocity;
        } else {
            t = Double.longBitsToDouble(0x8d5770989a522019L ^ 0xb23fe3ec26385ee3L);
        }
        return resetMin(value, t);
    }

    /**
     * Each axis is snapped on its own, so a small x can become zero while a larger z is kept.
     */
    public static double[] resetMin3(double x, double y, double z, PhysicsMode physics) {
        double[] result = new double[3];
        double rx = resetMin(x, physics);
        result[0] = rx;
        result[1] = resetMin(y, physics);
        double rz = resetMin(z, physics);
        result[2] = rz;
        return result;
    }

    public static boolean nearlyEqual(double a1, double b, double eps) {
        return Math.abs(a1 - b) <= eps;
    }

    public static boolean nearlyEqual(double a1, double b) {
        return nearlyEqual(a1, b, Double.longBitsToDouble(0x6e264f2bb26a7965L ^ 0x509689dc12df94e8L));
    }

    /**
     * Negative uncertainty counts as zero. The fixed slack still allows tiny differences.
     */
    public static boolean withinBox(double pred, double actual, double uncertainty) {
        double diff = Math.abs(pred - actual);
        double max = Math.max(0.0d, uncertainty);
        double slack = Double.longBitsToDouble(0xd5c9e347ba18ba9dL ^ 0xeb2d1bf232fbd26cL);
        return diff <= max + slack;
    }

    public static double skipThreshold(PhysicsMode physics) {
        return physics != null ? physics.skipThreshold : Double.longBitsToDouble(0x265ba7d733c9e154L ^ 0x19c51f86d84cffecL);
    }

    /**
     * Compares only horizontal speed with the mode's skip threshold plus a fixed margin; equality
     * counts as below.
     */
    public static boolean isSubThreshold(double hx, double hz, PhysicsMode physics) {
        double hypot = Math.hypot(hx, hz);
        double skipThreshold = skipThreshold(physics);
        double d = skipThreshold + Double.longBitsToDouble(0xcb7f8bedbefaf3e3L ^ 0xf5055c1f24465cabL);
        boolean r;
        if (hypot <= d) {
            r = true;
        } else r = false;
        return r;
    }

    public static double clampMagnitude(double x, double y, double z, double max) {
        double xSq = x * x;
        double xySq = xSq + y * y;
        double zSq = z * z;
        double mag = Math.sqrt(xySq + zSq);
        // A NaN magnitude fails both comparisons, so max is returned.
        if (!(mag <= max)) {
            if (!(mag < Double.longBitsToDouble(0xa6532d1025c038dfL ^ 0x9842031bcde6ee4aL))) return max;
        }
        return mag;
    }

    /**
     * Rescales the vector to length max, keeping its direction. For (3,0,4) with max 2.5, dist is
     * 5 and scale is 0.5, giving (1.5,0,2). A vector already within max, or shorter than a fixed
     * floor, is returned as an unscaled copy.
     */
    public static double[] scaleToMax(double x, double y, double z, double max) {
        double xSq;
        xSq = x * x;
        double ySq;
        ySq = y * y;
        double xySq = xSq + ySq;
        double zSq;
        zSq = z * z;
        double dist;
        dist = Math.sqrt(xySq + zSq);

        if (dist <= max || dist < Double.longBitsToDouble(0x717cc318d911e4a3L ^ 0x4f6ded1331373236L)) {
            return new double[]{x, y, z};
        }

        double scale;
        scale = max / dist;

        double[] out = new double[3];

        out[0] = x * scale;

        out[1] = y * scale;

        out[2] = z * scale;

        return out;
    }

    public static double reportDeviation(double predDx, double predDy, double predDz,
                                         double actualDx, double actualDy, double actualDz,
                                         double uncertainty) {
        double boxH = Math.max(0.0d, uncertainty);
        double boxV = Math.max(0.0d, uncertainty);
        // All three axes must pass their box test for a zero result.
        if (withinBox(predDx, actualDx, boxH) && withinBox(predDy, actualDy, boxV)) {
            if (withinBox(predDz, actualDz, boxH)) return 0.0d;
        }
        double diffX = predDx - actualDx;

        double dx = diffX;

        double dy = predDy - actualDy;

        double dz = predDz - actualDz;

        double dxSq = dx * dx;

        double dist = Math.sqrt(dxSq + dy * dy + dz * dz);

        double soft;
        soft = Math.max(boxH, boxV);

        // Straight-line miss minus the uncertainty, floored at zero. For a miss of (3,4,0) with
        // uncertainty 1, dist is 5 and the result is 4.
        return Math.max(0.0d, dist - soft);
    }

    public static double hypot3(double x, double y, double z) {
        double xSq = x * x;
        double xySq = xSq + y * y;
        double zSq;
        zSq = z * z;
        return Math.sqrt(xySq + zSq);
    }

    public static double applyLandingForgiveness(double predictedY, double actualY, double tolerance, double airTicks) {
        double err = Math.abs(predictedY - actualY);
        // When no air ticks are given, the tolerance is simply subtracted, and a negative
        // tolerance counts as zero.
        if (airTicks <= 0.0d) {
            return Math.max(0.0d, err - Math.max(0.0d, tolerance));
        }
        double cap = Double.longBitsToDouble(0x4429ac990a2f5f61L ^ 0x7b9dd6784d814b1aL);
        // Forgiveness grows with tolerance up to a fixed cap. A negative tolerance is not clamped
        // here and lowers it.
        double forgive = Math.min(cap, Double.longBitsToDouble(0xe8d334256c9000c0L ^ 0xd7474ec42b3e14bbL) + tolerance * Double.longBitsToDouble(0xdfb4184a1794d2e2L ^ 0xe054184a1794d2e2L));
        double groundLevel = Double.longBitsToDouble(0xa52aaeab0ac53038L ^ 0x9a9ed44a4d6b2443L);
        // forgive part of the error when both actual and predicted Y are at or below the landing level
        if (actualY <= groundLevel) {
            if (predictedY <= groundLevel) {
                err = Math.max(0.0d, err - forgive);
            }
        }
        // When either Y is above the level, the raw error is returned without any tolerance
        // removed.
        return err;
    }
}
