/*
 * Estimates mouse sensitivity from a list of yaw deltas: solve finds the smallest common step
 * between consecutive in-range deltas and passes it to solveFromPairs. That method inverts the
 * step formula into a sensitivity and scores how closely every delta lands on whole multiples of
 * the step. offGrid applies the same test to a single delta. Failed results carry sensitivity -1,
 * residual 1 and resolved false.
 */
package anticheat;

import java.util.List;

public final class SensitivitySolver {
    /**
     * residual is the mean distance of deltas from the nearest whole step multiple, from 0 to 0.5;
     * resolved is true only when it is below 0.12.
     */
    public static final class SensitivityResult {
        public final double sensitivity;
        public final double factor;
        public final double step;
        public final double residual;
        public final boolean resolved;

        SensitivityResult(double sensitivity, double factor, double step, double residual, boolean resolved) {
            this.sensitivity = sensitivity;
            this.factor = factor;
            this.step = step;
            this.residual = residual;
            this.resolved = resolved;
        }
    }
    public static double MIN_PLAUSIBLE_STEP;

    private SensitivitySolver() {}

    public static SensitivityResult solve(List<Float> yawDeltas) {
        if (yawDeltas == null || yawDeltas.size() < 8) {
            return new SensitivityResult(-1.0d, 0.0d, 0.0d, 1.0d, false);
        }

        double gcd = 0.0d;
        int pairs = 0;
        // A gcd of 0 means no step has been found yet. Each kept pair lowers it to the running
        // minimum and counts toward pairs.
        for (int index = 1; index < yawDeltas.size(); index++) {
            float prevRaw = Math.abs(yawDeltas.get(index - 1));
            float prevAbs = prevRaw;
            float curRaw = Math.abs(yawDeltas.get(index));
            float curAbs = curRaw;
            if (prevAbs < 0.01f || curAbs < 0.01f || prevAbs > 30.0f || curAbs > 30.0f) {
                continue;
            }

            double step = SensitivityUtils.gcdFromDeltas(prevAbs, curAbs);
            if (step <= 1.0E-5d) {
                continue;
            }
            if (gcd == 0.0d) {
                gcd = step;
            } else {
                gcd = Math.min(gcd, step);
            }
            pairs++;
        }

        return solveFromPairs(gcd, pairs, yawDeltas);
    }

    public static SensitivityResult solveFromPairs(double gcd, int pairs, List<Float> yawDeltas) {
        // At least 5 usable pairs and a step of at least 0.009 are required.
        if (pairs < 5 || gcd < 0.009d) {
            return new SensitivityResult(-1.0d, 0.0d, 0.0d, 1.0d, false);
        }
        // The step equals 1.2 * factor^3, where factor = sensitivity * 0.6 + 0.2
        double factor = Math.cbrt(Math.max(1.0E-12d, gcd) / 1.2d);
        double sensitivity = (factor - 0.2d) / 0.6d;
        // An out-of-range result is replaced by the percent lookup only if that percent is valid;
        // otherwise the out-of-range value is kept.
        if (sensitivity < 0.0d || sensitivity > 1.0d) {
            int percent = SensitivityUtils.getSensitivityPercentFromStep(gcd / 128.0d);
            if (SensitivityUtils.isValidSensitivityPercent(percent)) {
                sensitivity = percent / 200.0d;
                factor = sensitivity * 0.6d + 0.2d;
            }
        }
        double residual = 0.0d;
        int counted = 0;
        for (Float delta : yawDeltas) {
            Float boxed = delta;
            double absDelta = Math.abs(boxed.floatValue());
            if (absDelta < 0.01d || absDelta > 30.0d) {
                continue;
            }
            // Example: delta 0.75 with step 0.3 is 2.5 units, adding 0.5, the worst possible fit.
            double units = absDelta / Math.max(1.0E-6d, gcd);
            residual += Math.abs(units - Math.rint(units));
            counted++;
        }
        // Fewer than 8 in-range deltas keep the sensitivity but report residual 1, unresolved.
        if (counted < 8) {
            return new SensitivityResult(sensitivity, factor, gcd, 1.0d, false);
        }
        residual /= counted;
        return new SensitivityResult(sensitivity, factor, gcd, residual, residual < 0.12d);
    }

    public static boolean offGrid(double deltaDegrees, double step) {
        if (step <= 1.0E-6d || !Double.isFinite(deltaDegrees)) {
            return false;
        }
        // Example: delta 0.45 with step 0.2 is 2.25 units, a residual of 0.25 > 0.18, so it is off
        // grid.
        double units = Math.abs(deltaDegrees) / step;
        double residual = Math.abs(units - Math.rint(units));
        return residual > 0.18d && Math.abs(deltaDegrees) > 0.15d;
    }

}
