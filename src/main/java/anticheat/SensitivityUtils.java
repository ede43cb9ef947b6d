/*
 * Recovers a sensitivity percentage from rotation deltas: two consecutive deltas are scaled to
 * integers, their greatest common divisor gives the largest step both are multiples of, and that
 * step is inverted through a cube-root formula. Unusable deltas give a step of 0.0, and steps
 * outside 0–200 percent give -1.
 */
package anticheat;

public final class SensitivityUtils {

    private SensitivityUtils() {
    }

    public static double gcdFromDeltas(float currentDelta, float lastDelta) {
        if (!Float.isFinite(currentDelta) || !Float.isFinite(lastDelta)) {
            return 0.0;
        }
        // Any delta at or below 1.0E-4, negative ones included, yields 0.0.
        if (currentDelta <= 1.0E-4f) {
            return 0.0;
        }
        if (lastDelta <= 1.0E-4f) {
            return 0.0;
        }
        // Deltas are scaled by 2^24 so the GCD can be computed on integers
        double currentAbs = Math.abs(currentDelta);
        // The cast truncates, so for example 0.5 becomes exactly 8388608.
        long current = (long) (currentAbs * 16777216.0);
        double lastAbs = Math.abs(lastDelta);
        double lastScaled = lastAbs * 16777216.0;
        long last = (long) lastScaled;
        if (current <= 0 || last <= 0) {
            return 0.0;
        }
        long gcd = gcd(current, last);
        double gcdValue = gcd;
        double step = gcdValue / 16777216.0;
        return Double.isFinite(step) ? step : 0.0;
    }

    public static int getSensitivityPercentFromStep(double stepSize) {
        if (Double.isFinite(stepSize) && stepSize > 0) {
            // For example, 0.009375 × 0.125 gives a root of 0.5, then (0.5 − 0.2) / 0.6 = 0.5,
            // which rounds to 100 percent.
            double root = Math.cbrt(stepSize / 0.009375);
            double sensitivity = (root - 0.2) / 0.6;
            long rounded = Math.round(sensitivity * 200.0);
            int percent = (int) rounded;
            if (percent >= 0 && percent <= 200) {
                return percent;
            }
            return -1;
        }
        return -1;
    }

    public static boolean isValidSensitivityPercent(int percent) {
        return percent >= 0 && percent <= 200;
    }

    // Euclidean algorithm
    private static long gcd(long a, long b) {
        while (b != 0) {
            long temp = b;
            b = a % b;
            a = temp;
        }
        return Math.abs(a);
    }
}
