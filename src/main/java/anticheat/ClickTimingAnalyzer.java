/*
 * Turns click timestamps into timing statistics for spotting machine-like clicking. Each
 * recordClick call measures the gap since the previous click and keeps up to 40 gaps, oldest
 * first, in a per-instance window. A pause longer than 2000 ms clears the window. Once 20 gaps are
 * held, computeStats derives dispersion, shape, entropy, periodicity and burst figures into an
 * immutable ClickStats. The ClickStats checks then score those figures against fixed thresholds,
 * and they only answer true once the window holds at least 28 gaps.
 */
package anticheat;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Base64;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

/**
 * Analyzes click timing patterns to detect inhuman consistency.
 * Monitors click intervals and their statistical features.
 */
public class ClickTimingAnalyzer {

    /**
     * Upper bound on the delay window; each insert trims the oldest entries until the size is back
     * within it.
     */
    private static final int maxHistorySize = 40;


    /**
     * Fewest delays needed before recordClick computes anything; below it callers get the invalid
     * empty stats.
     */
    private static final int minSampleCount = 20;


    /**
     * Gap length that counts as a pause: a longer gap clears history, and only gaps strictly
     * shorter are stored.
     */
    private static final long idleResetMillis = 2000L;

    /**
     * Inter-click delays in arrival order, head oldest, so removeFirst drops the stalest sample.
     */
    private final Deque<Long> recentDelays = new ArrayDeque<>();


    /**
     * Zero means no previous click, so the first click after construction or reset only sets the
     * timestamp. This relies on callers passing positive times.
     */
    private long lastClickTime = 0L;

    private static double lastScore;

    /**
     * Records a click event and analyzes the timing.
     * @param now current time in milliseconds
     * @return ClickStats if enough samples, empty (invalid) stats otherwise
     */
    public ClickStats recordClick(long now) {

        // Starts as the invalid result, so every path that does not reach computeStats returns it.
        ClickStats result = ClickStats.empty();
        // Example: last click at 1000 and now 3500 gives a gap of 2500 ms, which is over the
        // limit. reset zeroes lastClickTime, so the next block is skipped and this click becomes
        // the new starting point.
        if (lastClickTime > 0 && now - lastClickTime > idleResetMillis) {
            reset();
        }
        if (lastClickTime > 0) {
            long delay = now - lastClickTime;
            // A gap of zero or less, or exactly the limit, is neither stored nor used for a reset.
            // lastClickTime still moves to now below.
            if (delay > 0 && delay < idleResetMillis) {
                recentDelays.addLast(delay);
                while (recentDelays.size() > maxHistorySize) {
                    recentDelays.removeFirst();
                }
                if (recentDelays.size() >= minSampleCount) {
                    result = computeStats();
                }
            }
        }
        // Updated on every path, including rejected gaps, so the next delay is always measured
        // from this call.
        lastClickTime = now;
        return result;
    }

    /**
     * Only reached with 20 to 40 stored delays, so n is never zero and the divisions by n are
     * defined.
     */
    private ClickStats computeStats() {
        // Collect all deltas (intervals) between consecutive clicks
        double[] delays = new double[recentDelays.size()];
        int i = 0;
        for (long d : recentDelays) {
            delays[i++] = (double) d;
        }
        int n = delays.length;
        // --- Mean calculation ---
        double mean = 0.0;
        for (double d : delays) {
            mean += d;
        }
        // Worked example with delays {90, 110}: mean 100, squared deviations sum 200, population
        // variance 100, stdDev 10, cv 0.1.
        mean /= n;
        // Compute variance and standard deviation
        double variancePlaceholder = 0.0;
        for (double d : delays) {
            variancePlaceholder += (d - mean) * (d - mean);
        }
        // Divides by n rather than n-1, giving the population variance.
        double variance = variancePlaceholder / n;
        double stdDev = Math.sqrt(variance);
        double cv = mean > 0 ? stdDev / mean : 0.0;
        // Compute third and fourth moments (skewness and kurtosis)
        double m3 = 0.0;
        double m4 = 0.0;
        for (double d : delays) {
            double diff = d - mean;
            double squared = diff * diff;
            m3 += squared * diff;
            m4 += squared * squared;
        }
        m3 /= n;
        m4 /= n;
        double stddev3 = stdDev * stdDev * stdDev;
        // --- Standard skewness/kurtosis ---
        double skewness = (variance > Double.longBitsToDouble(0x9d39f50ec7bcd9c7L ^ 0xa328db052f9a0f52L)
                && stddev3 > Double.longBitsToDouble(0x41f25d1871a0c834L ^ 0x7c83ca81f08d2225L)) ? m3 / stddev3 : 0.0;
        // Kurtosis is the fourth central moment over variance squared, minus a fixed constant. It
        // is 0 when variance is at or below its floor.
        double kurtosis = variance > Double.longBitsToDouble(0x655c08c1737108e5L ^ 0x5b4d26ca9b57de70L)
                ? m4 / (variance * variance) - Double.longBitsToDouble(0x293493b9bf37a069L ^ 0x693c93b9bf37a069L) : 0.0;

        int sameCount = 0;
        for (double offset : delays) {
            // Counts delays lying within a fixed tolerance of the mean; the ratio is the share of
            // near-identical gaps.
            if (Math.abs(offset - mean) < Double.longBitsToDouble(0x606b62260d0c48eaL ^ 0x207b62260d0c48eaL)) {
                sameCount++;
            }
        }
        double equalDelayRatio = (double) sameCount / n;
        double entropy = bucketEntropy(delays, n);
        double periodicity = peakAutocorrelation(delays, mean, n);
        double burstRatio = countBursts(delays, n);
        return new ClickStats(cv, kurtosis, skewness, equalDelayRatio, entropy, periodicity, burstRatio, n);
    }

    /**
     * Returns the number of qualifying runs divided by all delays. Example: 20 delays containing
     * two runs of consecutive short delays gives 0.1.
     */
    private double countBursts(double[] delays, int count) {
        int bursts = 0;
        int i = 0;
        while (i < count) {
            double delay = delays[i];
            // A delay below this threshold opens a candidate run; the inner loop extends it while
            // later delays stay below its own threshold.
            if (delay < Double.longBitsToDouble(0xa7786857eade083bL ^ 0xe73c6857eade083bL)) {
                int burstLength = 1;
                int j = i + 1;
                while (j < count) {
                    double nextDelay = delays[j];
                    if (nextDelay < Double.longBitsToDouble(0xbec7ff9bffc56b05L ^ 0xfe83ff9bffc56b05L)) {
                        burstLength++;
                        j++;
                        continue;
                    }
                    break;
                }
                // A run of one short delay is not counted, but the scan still skips past it via i
                // = j.
                if (burstLength >= 2) {
                    bursts++;
                }
                // Continue scanning after the end of this run
                i = j;
                continue;
            }
            i++;
        }
        return count > 0 ? (double) bursts / count : 0.0;
    }

    /**
     * Returns the largest absolute lag autocorrelation, scaled by the total sum of squared
     * deviations. Values near 1 mean the sequence repeats at that lag.
     */
    private double peakAutocorrelation(double[] delays, double mean, int count) {
        double maxCorr = 0.0;
        double var = 0.0;

        double[] delays1 = delays;
        int n1 = delays1.length;
        int i = 0;
        // Accumulates the total sum of squared deviations, not divided by n; it is the normaliser
        // for every lag.
        while (i < n1) {
            double d = delays1[i];
            double diff = d - mean;
            var += diff * diff;
            i++;
        }
        // Nearly constant delays return 0 here rather than dividing by a tiny sum.
        if (var < Double.longBitsToDouble(0x38b3c5a0baa3c99eL ^ 0x60303571a162413L)) {
            return 0.0;
        }
        // Lag 1 is skipped and lags go up to a third of the sample; with 30 delays, lags 2 through
        // 10 are checked.
        for (int lag = 2; lag <= count / 3; lag++) {
            double corr = 0.0;
            for (int j = lag; j < count; j++) {
                double adjacentDelay = delays[j];
                // Despite their names, these two locals are the deviations of the current delay
                // and of the one lag steps earlier.
                double variance = adjacentDelay - mean;
                double priorDelay = delays[j - lag];
                double covariance = priorDelay - mean;
                corr += variance * covariance;
            }
            double normalizedCorr = corr / var;
            double absCorr = Math.abs(normalizedCorr);
            if (absCorr > maxCorr) {
                maxCorr = absCorr;
            }
        }
        return maxCorr;
    }

    /**
     * Histograms delays into 8 ms buckets and returns the Shannon entropy of the bucket shares.
     */
    private double bucketEntropy(double[] delays, int count) {
        int bucketSize = 8;
        Map<Integer, Integer> bucketCounts = new HashMap<>();
        double[] delays1 = delays;
        int n1 = delays1.length;
        int i = 0;
        while (i < n1) {
            double delay = delays1[i];
            // Truncating cast puts 95 ms in bucket 11 and 100 ms in bucket 12.
            int bucket = (int) (delay / (double) bucketSize);
            bucketCounts.merge(bucket, 1, Integer::sum);
            i++;
        }
        double entropy = 0.0;
        // If every delay falls in one bucket, p = 1 and log p = 0, so entropy is 0; more evenly
        // spread buckets raise it.
        for (int freq : bucketCounts.values()) {
            double p = (double) freq / count;
            double logP = Math.log(p);
            // Dividing by the log of this fixed constant expresses the entropy in that base.
            double log2 = Math.log(Double.longBitsToDouble(0x72abfb0a78a971d2L ^ 0x32abfb0a78a971d2L));
            entropy = entropy - p * (logP / log2);
        }
        return entropy;
    }

    /**
     * Also runs on long pauses; the next recordClick only sets the timestamp and returns invalid
     * stats.
     */
    public void reset() {
        recentDelays.clear();
        lastClickTime = 0L;
    }

    /**
     * Immutable result. valid is true only through the full constructor, and every check returns
     * false when it is unset.
     */
    public static final class ClickStats {

        public final double coefficientOfVariation;

        public final double kurtosis;

        public final double skewness;

        public final double equalDelayRatio;

        public final double entropy;
        public final double periodicity;
        public final double burstRatio;

        public final int sampleSize;
        public final boolean valid;

        private ClickStats(double cv, double kurt, double skew, double equalRatio, double ent, double period, double burst, int size) {
            this.coefficientOfVariation = cv;
            this.kurtosis = kurt;
            this.skewness = skew;
            this.equalDelayRatio = equalRatio;
            this.entropy = ent;
            this.periodicity = period;
            this.burstRatio = burst;
            this.sampleSize = size;
            this.valid = true;
        }

        private ClickStats() {
            this.coefficientOfVariation = 0.0;
            this.kurtosis = 0.0;
            this.skewness = 0.0;
            this.equalDelayRatio = 0.0;
            this.entropy = 0.0;
            this.periodicity = 0.0;
            this.burstRatio = 0.0;
            this.sampleSize = 0;
            this.valid = false;
        }

        public static ClickStats empty() {
            return new ClickStats();
        }

        public boolean isSuspicious() {
            // Stats with 20 to 27 samples are valid but still too small for this check, so it
            // returns false.
            if (!valid || sampleSize < 28) {
                return false;
            }
            // Adds one point per simple threshold hit and two for each combined shape test, so at
            // most ten points. Three points are enough to flag.
            int suspiciousScore = 0;
            double epsilon = Double.longBitsToDouble(0x32f3f7e63f09b194L ^ 0xd126e7fa690280eL);
            double cvThreshold = Double.longBitsToDouble(0x91718e26a70c8b90L ^ 0xaecf36774c899528L);
            double epsilon2 = Double.longBitsToDouble(0x9924e449f0e6f098L ^ 0xa6dd7dd0697f6902L);
            if (coefficientOfVariation < cvThreshold) {
                suspiciousScore++;
            }
            if (equalDelayRatio > epsilon) {
                suspiciousScore++;
            }
            if (entropy < epsilon2) {
                suspiciousScore++;
            }
            double epsilon3 = Double.longBitsToDouble(0x9c93f9ae06d19ae8L ^ 0xdc9ff9ae06d19ae8L);
            if (kurtosis > epsilon3) {
                suspiciousScore++;
            }
            double epsilon4 = Double.longBitsToDouble(0xd6f62441356cbf83L ^ 0x691d1772065f8cb0L);

            // Two points when kurtosis is below its bound and cv lies inside a fixed band.
            if (kurtosis < epsilon4 && coefficientOfVariation > Double.longBitsToDouble(0xc91ca56de0117938L ^ 0xf6a8df8ca7bf6d43L)
                    && coefficientOfVariation < Double.longBitsToDouble(0x4a7a2bba6e0b6cc0L ^ 0x75ac4ddc086d0aa6L)) {
                suspiciousScore += 2;
            }

            // Two points when skewness is near zero, kurtosis is low and cv is below its bound;
            // these overlap with the band test above, so one pattern can earn both.
            if (Math.abs(skewness) < Double.longBitsToDouble(0x7da111d435bd2526L ^ 0x42661be9451ef22cL)) {
                double epsilon5 = Double.longBitsToDouble(0x7feceb8f6d9deec5L ^ 0xc00fd8bc5eaeddf6L);
                if (kurtosis < epsilon5 && coefficientOfVariation < Double.longBitsToDouble(0x18dea0ebdd690df8L ^ 0x270f4b6ec3d15c14L)) {
                    suspiciousScore += 2;
                }
            }

            double epsilon6 = Double.longBitsToDouble(0x5d1538a1ff6cb5f7L ^ 0x62fd38a1ff6cb5f7L);
            if (periodicity > epsilon6) {
                suspiciousScore++;
            }

            if (burstRatio > Double.longBitsToDouble(0x1b51e82e5ca17da4L ^ 0x24ef507fb724631cL)) {
                suspiciousScore++;
            }

            if (suspiciousScore >= 3) {
                return true;
            }
            return false;
        }

        public boolean isCyclicPattern() {
            if (!valid || sampleSize < 28) {
                return false;
            }
            double epsilon = Double.longBitsToDouble(0x282b006c7fd849bbL ^ 0x17c299f5e641d021L);
            double cvThreshold = Double.longBitsToDouble(0xb6e34919b315952bL ^ 0x895df14858908b93L);
            // Both conditions are needed: strong repetition at some lag while the delays still
            // vary past the cv floor.
            if (periodicity > epsilon && coefficientOfVariation > cvThreshold) {
                return true;
            }
            return false;
        }

        public boolean hasBurstPattern() {
            if (!valid || sampleSize < 28) {
                return false;
            }
            double epsilon = Double.longBitsToDouble(0x2092791111cadb31L ^ 0x1f55732c61690c3bL);
            if (burstRatio > epsilon) {
                return true;
            }
            return false;
        }

        public boolean isSyntheticRandomizer() {
            if (!valid || sampleSize < 28) {
                return false;
            }
            double epsilon = Double.longBitsToDouble(0xc487f03c2105e38fL ^ 0x7b6cc30f1236d0bcL);
            // All three nested conditions must hold: low kurtosis, small absolute skewness and cv
            // strictly between two bounds.
            if (kurtosis < epsilon) {
                double skewThreshold = Double.longBitsToDouble(0xba205234a1739eb7L ^ 0x85f05234a1739eb7L);
                if (Math.abs(skewness) < skewThreshold) {
                    double epsilon2 = Double.longBitsToDouble(0x42928c2c8ee9a3afL ^ 0x7d26f6cdc947b7d4L);
                    double epsilon3 = Double.longBitsToDouble(0x546214a1ac579cc6L ^ 0x6bbb8d3835ce055cL);
                    if (coefficientOfVariation > epsilon2 && coefficientOfVariation < epsilon3) {
                        return true;
                    }
                }
            }
            return false;
        }

        public String describe() {
            // String.format fills the template's specifiers in this array's order and throws if a
            // specifier does not suit the argument's type, so the two must be changed together.
            String template = templates[0];
            Object[] values = new Object[8];
            values[0] = coefficientOfVariation;
            values[1] = kurtosis;
            values[2] = skewness;
            values[3] = equalDelayRatio;
            values[4] = entropy;
            values[5] = periodicity;
            values[6] = burstRatio;
            values[7] = sampleSize;
            return String.format(template, values);
        }

        /**
         * Built once at class initialisation by decoding and un-masking the bytes, then reading
         * them as UTF-8.
         */
        private static final String[] templates = {new String(decode5("GMNaUbJw1gtdochLAbp42knKDB/8O5JQWOSPX1XiLKYa2EUDqnvLXxvq2FcB9TKEApEJQqU4xR0YuNRWEbp42knKDA7iLJYZQO+TCxOnM8leyA=="), StandardCharsets.UTF_8)};

        // Decodes Base64 and XORs it with a 16-byte key stream from a linear congruential generator
        private static byte[] decode5(String encoded) {
            byte[] encryptedData = Base64.getDecoder().decode(encoded);
            int length = encryptedData.length;
            byte[] keyStream = new byte[16];

            // The key stream is fixed because the seed is a constant; int overflow in the update
            // wraps modulo 2^32.
            int seed = 432482829;
            for (int k = 0; k < 16; k++) {
                seed = seed * 1103515245 + 12345;
                // Each key byte is the top 8 bits of the generator state after one step.
                keyStream[k] = (byte) (seed >>> 24);
            }
            // Masks in place with the key repeating every 16 bytes, so byte 17 reuses key byte 1.
            for (int k = 0; k < length; k++) {
                encryptedData[k] = (byte) (encryptedData[k] ^ keyStream[k % 16]);
            }
            return encryptedData;
        }
    }
}
