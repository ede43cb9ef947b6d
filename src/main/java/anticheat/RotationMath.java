package anticheat;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plain statistics over rotation (and other) samples: mean, population variance, the common
 * step (GCD) of rotation deltas, the spread (entropy) of rotation deltas, and yaw wrapping.
 */
public final class RotationMath {

    /** Deltas are grouped in bins this many degrees wide for the entropy. */
    private static final double ENTROPY_BIN_DEGREES = 0.5;
    /** Remainders below this are float rounding, not a finer step. */
    private static final double GCD_TOLERANCE = 1.0E-3;

    private RotationMath() {
    }

    /** Arithmetic mean; 0 for an empty or null list. */
    public static double mean(List<? extends Number> values) {
        if (values == null || values.isEmpty()) {
            return 0.0;
        }
        double sum = 0.0;
        for (Number v : values) {
            sum += v.doubleValue();
        }
        return sum / values.size();
    }

    /** Population variance (divided by n); 0 for an empty or null list. */
    public static double variance(List<? extends Number> values) {
        if (values == null || values.isEmpty()) {
            return 0.0;
        }
        double mean = mean(values);
        double sum = 0.0;
        for (Number v : values) {
            double diff = v.doubleValue() - mean;
            sum += diff * diff;
        }
        return sum / values.size();
    }

    /** Population variance (divided by n); 0 for an empty or null array. */
    public static double variance(double[] values) {
        if (values == null || values.length == 0) {
            return 0.0;
        }
        double sum = 0.0;
        for (double v : values) {
            sum += v;
        }
        double mean = sum / values.length;
        double squares = 0.0;
        for (double v : values) {
            double diff = v - mean;
            squares += diff * diff;
        }
        return squares / values.length;
    }

    /**
     * The common step (GCD) of rotation deltas: a mouse turns the view in whole sensitivity
     * steps, so a real client's deltas share one. The deltas are folded with Euclid's algorithm on
     * their absolute values; float rounding leaves small remainders, so a remainder below
     * {@link #GCD_TOLERANCE} counts as zero. The smallest step a client can produce (sensitivity
     * 0) is about 0.0096 degrees, well above the tolerance. 0 when fewer than two deltas are usable.
     */
    public static double calculateGCD(List<Double> deltas) {
        if (deltas == null) {
            return 0.0;
        }
        double gcd = 0.0;
        int used = 0;
        for (Double d : deltas) {
            if (d == null || !Double.isFinite(d)) {
                continue;
            }
            double abs = Math.abs(d);
            if (abs <= GCD_TOLERANCE) {
                continue;
            }
            gcd = used == 0 ? abs : gcd(gcd, abs);
            used++;
        }
        return used >= 2 ? gcd : 0.0;
    }

    private static double gcd(double a, double b) {
        double x = Math.max(a, b);
        double y = Math.min(a, b);
        while (y > GCD_TOLERANCE) {
            double r = x % y;
            x = y;
            y = r;
        }
        return x;
    }

    /**
     * Shannon entropy of the absolute rotation deltas, binned 0.5 degrees wide and divided by
     * log2 of the sample count, so it lies in [0, 1]: 0 when every delta falls in one bin, 1 when
     * each falls in its own. Fewer than two samples give 0.
     */
    public static double rotationEntropy(List<Float> deltas) {
        if (deltas == null || deltas.size() < 2) {
            return 0.0;
        }
        Map<Long, Integer> bins = new HashMap<>();
        int n = 0;
        for (Float d : deltas) {
            if (d == null || !Float.isFinite(d)) {
                continue;
            }
            long bin = (long) Math.floor(Math.abs(d) / ENTROPY_BIN_DEGREES);
            bins.merge(bin, 1, Integer::sum);
            n++;
        }
        if (n < 2) {
            return 0.0;
        }
        double entropy = 0.0;
        for (int count : bins.values()) {
            double p = (double) count / n;
            entropy -= p * Math.log(p);
        }
        return entropy / Math.log(n);
    }

    /** Wraps a yaw or yaw difference into [-180, 180). */
    public static double normalizeYaw(double yaw) {
        double wrapped = yaw % 360.0;
        if (wrapped >= 180.0) {
            wrapped -= 360.0;
        } else if (wrapped < -180.0) {
            wrapped += 360.0;
        }
        return wrapped;
    }
}
