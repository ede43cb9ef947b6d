/*
 * Compares an observed player snapshot with a simulated one and packages the outcome as a verdict
 * plus a pass/fail result. evaluate subtracts a direction-matched uncertainty allowance from each
 * axis offset, combines what is left into one distance, derives a tolerance, flags lag and
 * teleport conditions, and wraps everything in a CheckVerdict inside a ValidationResult. No state
 * is kept between calls.
 */
package anticheat;

/**
 * Shared error/tolerance math for movement-like checks. The error is the distance by which
 * the observed position leaves the simulated position widened by the uncertainty; the
 * tolerance grows with uncertainty and jitter.
 */
public final class MovementValidator {
    private MovementValidator() {
    }

    public static ValidationResult evaluate(PlayerSnapshot observed,
                                            PlayerSnapshot simulated,
                                            MovementUncertainty uncertainty,
                                            double baseTolerance,
                                            String checkId) {
        // A missing snapshot counts as a pass with zero error and null evidence, so callers must
        // allow for a null verdict.
        if (observed == null || simulated == null) {
            return new ValidationResult(null, true, 0.0d, baseTolerance);
        }
        double dx = observed.x - simulated.x;
        double dy = observed.y - simulated.y;
        double dz = observed.z - simulated.z;
        double ux = 0;
        double uy = 0;
        double uz = 0;
        if (uncertainty != null) {
            // The sign of each offset picks which side's allowance applies; an offset of exactly
            // zero uses the positive side.
            ux = dx >= 0 ? uncertainty.xPos : uncertainty.xNeg;
            uy = dy >= 0 ? uncertainty.yPos : uncertainty.yNeg;
            uz = dz >= 0 ? uncertainty.zPos : uncertainty.zNeg;
            // No directional data: fall back to the symmetric horizontal/vertical bounds.
            if (ux <= 0 && uy <= 0 && uz <= 0) {
                ux = uncertainty.horizontal();
                uy = uncertainty.vertical();
                uz = uncertainty.horizontal();
            }
        }
        // Offsets within the allowance add nothing; for example dx = -0.5 with xNeg = 0.3 leaves
        // errX = 0.2.
        double errX = Math.max(0.0d, Math.abs(dx) - ux);
        double errY = Math.max(0.0d, Math.abs(dy) - uy);
        double errZ = Math.max(0.0d, Math.abs(dz) - uz);
        double err = Math.sqrt(errX * errX + errY * errY + errZ * errZ);

        double pad = ux + uy + uz;
        // For example base 0.03, pad 0.4 and jitter 50 give 0.03 + 0.1 + 0.02 = 0.15.
        double tol = baseTolerance + pad * 0.25d + observed.jitterEstimate * 0.0004d;

        boolean highPing = observed.pingEstimate > 250 || observed.jitterEstimate > 80;
        boolean teleport = observed.teleportId != simulated.teleportId || observed.desynced;

        int quality;
        // High ping outranks a teleport mismatch when both hold, so quality is 30 rather than 20.
        if (highPing) {
            quality = 30;
        } else if (teleport) {
            quality = 20;
        } else {
            quality = 90;
        }

        double confidence = highPing || teleport ? 0.2d : 0.85d;

        // Severity reaches its cap of 5 once err is 0.625 or more.
        double severity = Math.min(5.0d, err * 8.0d);
        String explanation = checkId + " err=" + err + " tol=" + tol + " lag=" + highPing;
        CheckVerdict verdict = new CheckVerdict(
                checkId,
                observed,
                simulated,
                err,
                tol,
                confidence,
                severity,
                highPing,
                teleport,
                quality,
                explanation);
        // An error exactly equal to the tolerance still passes.
        boolean inside = err <= tol;
        return new ValidationResult(verdict, inside, err, tol);
    }

    public static final class ValidationResult {
        public final CheckVerdict evidence;
        public final boolean insideLegalSpace;
        public final double error;
        public final double tolerance;

        public ValidationResult(CheckVerdict evidence,
                                boolean insideLegalSpace,
                                double error,
                                double tolerance) {
            this.evidence = evidence;
            this.insideLegalSpace = insideLegalSpace;
            this.error = error;
            this.tolerance = tolerance;
        }
    }
}
