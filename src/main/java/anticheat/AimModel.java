/*
 * Turns a player's recent yaw and pitch rotation deltas into a suspicion probability.
 * computeTransformedFeatures reduces the first twenty deltas to ten features clamped to [0,1]. The
 * two-list score puts their weighted sum plus a bias through a sigmoid and scales the result by a
 * factor from mean absolute yaw. The three- and four-argument overloads start from that base and,
 * only when all their gates pass, shift it in log-odds space using angle-to-target or
 * offset-to-target histories. Weights and bias sit in one shared volatile ModelParams that
 * configure or loadConfig replace, falling back to defaults whenever loaded values fail isValid.
 */
package anticheat;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Linear model on transformed aim features. Config file name and keys are stored in encoded form.
 */
public final class AimModel {

    /**
     * Private constructor: every member is static, so the class is never instantiated.
     */
    private AimModel() {}

    /** Linear model: w[0]*fLow_yawStd + w[1]*fLow_pitchStd + ... + bias → sigmoid. */
    public static final class ModelParams {
        private final double bias;
        /**
         * Index order must match the feature order produced by computeTransformedFeatures, since
         * score multiplies them position by position.
         */
        private final double[] weights;

        public ModelParams(double bias, double[] weights) {
            this.bias = bias;
            // Cloning keeps later edits to the caller's array out of the model; a null array
            // becomes empty, which then fails the length check in isValid.
            this.weights = weights != null ? weights.clone() : new double[0];
        }

        /**
         * Rejects a non-finite or oversized bias, a weight count other than ten, and any
         * non-finite or oversized weight; configure and loadConfig both use this as their gate.
         */
        public boolean isValid() {
            if (!Double.isFinite(bias) || Math.abs(bias) > Double.longBitsToDouble(0x5a948c53366bd787L ^ 0x1aa48c53366bd787L)) return false;
            // Exactly ten are required because score indexes the ten-element feature array by
            // weight index, so a longer array would run past its end.
            if (weights.length != 10) return false;
            for (double weight : weights) {
                if (!Double.isFinite(weight) || Math.abs(weight) > Double.longBitsToDouble(0xb924bc0ad0b6974fL ^ 0xf914bc0ad0b6974fL)) return false;
            }
            return true;
        }

        /**
         * Builds a fresh instance on each call, so callers cannot share or mutate a default array.
         */
        public static ModelParams defaults() {
            return new ModelParams(Double.longBitsToDouble(0xe60b75f0be02ebf2L ^ 0x2603b93c72ce273fL), new double[] {
                    Double.longBitsToDouble(0xf2fec2a082bb056cL ^ 0xcd04a4c6e4dd630aL),
                    Double.longBitsToDouble(0x7610c99032e69bf6L ^ 0x49f8c99032e69bf6L),
                    Double.longBitsToDouble(0x83c79fae498ec1eL ^ 0x37ce1f9c82fe8a78L),
                    Double.longBitsToDouble(0xc6e73a07268c0621L ^ 0xf91ea39ebf159fbbL),
                    Double.longBitsToDouble(0x44573d8bef6ad3dL ^ 0x3bb240eb8dc59e0eL),
                    Double.longBitsToDouble(0xdeeb10bdd7494643L ^ 0xe107dc711b858a8eL),
                    Double.longBitsToDouble(0xf6959f41735221e1L ^ 0xc973f92715344787L),
                    Double.longBitsToDouble(0xcf0a9a92f53c5fc0L ^ 0xf0fb030b6ca5c65aL),
                    Double.longBitsToDouble(0xd7f5fdd20e6df691L ^ 0xe8039bb4680b90f7L),
                    Double.longBitsToDouble(0x7e9dbf0ef9fbe22L ^ 0x3811dbf0ef9fbe22L)
            });
        }
    }

    /**
     * Volatile so that a replacement made by configure or loadConfig is seen by threads calling
     * score; score copies it into a local once, so a single call never mixes two parameter sets.
     */
    private static volatile ModelParams params = ModelParams.defaults();
    private static File configFile;

    /** Encoded config file name and property keys. */
    private static final String[] configKeys = {new String(xorDecode("fPPD04DpGzj1D1HB"), StandardCharsets.UTF_8),
            new String(xorDecode("fPD424OgCDGpBVXC9w=="), StandardCharsets.UTF_8),
            new String(xorDecode("c/b9zQ=="), StandardCharsets.UTF_8)};

    /**
     * Null or invalid parameters are ignored silently, and the current parameters stay in force.
     */
    public static void configure(ModelParams newParams) {
        if (newParams == null || !newParams.isValid()) return;
        params = newParams;
    }

    /**
     * Reads bias and weights from a YAML file in the data folder, named by the first decoded key.
     * A missing file leaves the parameters unchanged, while a version mismatch, invalid values or
     * any exception resets them to defaults.
     */
    public static void loadConfig(File dataFolder) {
        configFile = new File(dataFolder, configKeys[0]);
        // Without the file, whatever is active stays: the defaults, or parameters set earlier
        // through configure.
        if (!configFile.exists()) return;
        try {
            FileConfiguration configuration = YamlConfiguration.loadConfiguration(configFile);
            // An absent version key reads as 1, so a file that lacks it is still accepted.
            int modelVersion = configuration.getInt(configKeys[1], 1);
            // Any other version discards earlier loaded parameters rather than keeping them.
            if (modelVersion != 1) {
                params = ModelParams.defaults();
                return;
            }
            double bias = configuration.getDouble(configKeys[2], Double.longBitsToDouble(0xe929bcda1c56c5edL ^ 0x29217016d09a0920L));
            double[] weightValues = new double[10];
            for (int weightIndex = 0; weightIndex < 10; weightIndex++) {
                // Keys run from "weights.0" to "weights.9"; each missing key takes the default
                // weight at the same index, so a partial file yields a mix of loaded and default
                // weights.
                String key = "weights." + weightIndex;
                weightValues[weightIndex] = configuration.getDouble(key, ModelParams.defaults().weights[weightIndex]);
            }
            ModelParams loaded = new ModelParams(bias, weightValues);
            // An invalid combination falls back to the full default set, never to a partly loaded
            // one.
            params = loaded.isValid() ? loaded : ModelParams.defaults();
        } catch (Exception ex) {
            params = ModelParams.defaults();
        }
    }

    /** Scores the rotation deltas with the linear model, scaled by the recent yaw activity. */
    public static double score(List<Float> yawDeltas, List<Float> pitchDeltas) {
        // Null input scores 0 instead of throwing.
        if (yawDeltas == null || pitchDeltas == null) return 0;
        // Fewer than ten deltas in either axis gives 0, matching the all-zero feature case of
        // computeTransformedFeatures.
        if (yawDeltas.size() < 10 || pitchDeltas.size() < 10) return 0;
        // Only the first up to twenty entries count, as absolute values, the same window the
        // features use.
        List<Double> yawAbsoluteRecent = absHeadValues(yawDeltas, 20);
        List<Double> pitchAbsoluteRecent = absHeadValues(pitchDeltas, 20);
        List<Double> yawAbsoluteRecentDistribution = yawAbsoluteRecent;
        List<Double> pitchAbsoluteRecentDistribution = pitchAbsoluteRecent;
        if (yawAbsoluteRecentDistribution.size() < 10 || pitchAbsoluteRecentDistribution.size() < 10)
            return 0;
        // Mean absolute yaw over that window drives the activity scaling applied after the
        // sigmoid.
        double yawMeanEarly = RotationMath.mean(yawAbsoluteRecentDistribution);
        double[] fRaw = computeTransformedFeatures(yawDeltas, pitchDeltas);
        ModelParams currentParams = params;
        // z is the bias plus the sum of weight times feature; with all features at 0 it stays at
        // the bias, and the sigmoid gives sigmoid(bias).
        double z = currentParams.bias;
        for (int featureIndex = 0; featureIndex < currentParams.weights.length; featureIndex++) {
            z += currentParams.weights[featureIndex] * fRaw[featureIndex];
        }
        double bypassCoefficient = yawMeanEarly - Double.longBitsToDouble(0xecace8bdcc4a12c3L ^ 0xd31250ec27cf0c7bL);
        // The coefficient is 0 when the mean is at or below the offset, rises linearly, and
        // reaches 1 once the mean exceeds the offset by the divisor.
        bypassCoefficient = clamp01(bypassCoefficient / Double.longBitsToDouble(0x55e3d7288e313f65L ^ 0x6a35b14ee8575903L));
        double sigmoidValue = sigmoid(z);
        double bypassBaseline = Double.longBitsToDouble(0xb5498094fd7004a0L ^ 0x8a80190d64e99d3aL);
        bypassBaseline += bypassCoefficient * Double.longBitsToDouble(0x14770619fab28720L ^ 0x2b9e9f80632b1ebaL);
        // The result is the sigmoid times a baseline raised by up to one extra amount, so higher
        // yaw activity can only raise the score, up to that cap.
        double neurallyAugmentedScore = sigmoidValue * bypassBaseline;
        return neurallyAugmentedScore;
    }

    /** Score when per-tick angles to the target are available. Adds correction when the angle is low and stable. */
    public static double score(List<Float> yawDeltas, List<Float> pitchDeltas,
                               List<Double> anglesToTarget) {
        // Starts from the two-list score and returns it unchanged unless every gate below passes.
        double base = AimModel.score(yawDeltas, pitchDeltas);
        if (yawDeltas == null || anglesToTarget == null) return base;
        // At least five angle samples are needed to judge their mean and spread.
        if (anglesToTarget.size() < 5) return base;
        List<Double> yawAngleErrorDegList = anglesToTarget;
        // Keeps only the last fifteen angles, copied so that later use does not read through a
        // view of the caller's list.
        if (yawAngleErrorDegList.size() > 15)
            yawAngleErrorDegList = new ArrayList<>(yawAngleErrorDegList.subList(yawAngleErrorDegList.size() - 15, yawAngleErrorDegList.size()));
        // Uses the same activity measure as the base score: the mean of the first up to twenty
        // absolute yaw deltas.
        double yawStdDegSample = RotationMath.mean(absHeadValues(yawDeltas, 20));
        double bypassSignal = yawStdDegSample - Double.longBitsToDouble(0xa46ce4a0ec9ea8d5L ^ 0x9bd25cf1071bb66dL);
        bypassSignal = clamp01(bypassSignal / Double.longBitsToDouble(0xa64de1b764a047e2L ^ 0x999b87d102c62184L));
        List<Double> angleErrsDegAll = yawAngleErrorDegList;
        double meanErrorDegAll = RotationMath.mean(angleErrsDegAll);
        double stdErrDegAll = stdDev(angleErrsDegAll);
        // Each gate is written as a negated comparison, so a NaN value also leaves the base score
        // in place.
        if (!(base > Double.longBitsToDouble(0xea741789aeebd043L ^ 0xd5a8db4562271c8eL))) return base;
        if (!(bypassSignal > Double.longBitsToDouble(0x8cd5e69719523321L ^ 0xb305e69719523321L))) return base;
        if (!(meanErrorDegAll < Double.longBitsToDouble(0x9284518bc5d3c5f5L ^ 0xd290518bc5d3c5f5L))) return base;
        if (!(stdErrDegAll < Double.longBitsToDouble(0x69799e2adbb7cbfaL ^ 0x297807b3422e5260L))) return base;
        // Grows linearly as the mean error drops below its bound and is capped at 1.
        double errSignal = clamp01((Double.longBitsToDouble(0xa08a2d1ea3f3d18eL ^ 0xe09e2d1ea3f3d18eL) - meanErrorDegAll) / Double.longBitsToDouble(0xe686c93734b1e2f5L ^ 0xa692c93734b1e2f5L));
        // Grows in the same way as the spread of the errors drops below its bound.
        double stableSignal = clamp01((Double.longBitsToDouble(0x322651ed3bba2d56L ^ 0x7227c874a223b4ccL) - stdErrDegAll) / Double.longBitsToDouble(0xb90bfdd6c0d2970aL ^ 0xf90a644f594b0e90L));
        double correction = errSignal * stableSignal * Double.longBitsToDouble(0x82857468a6461810L ^ 0xbd59b8a46a8ad4ddL);
        // The floor on 1 − base keeps the division finite when base is 1. log(base/(1−base)) is
        // the log-odds, so a zero correction hands back base; for example, base 0.5 gives log-odds
        // 0 and a correction c returns sigmoid(c).
        double clampedProbability = Math.max(Double.longBitsToDouble(0x6b2656bf1ae5e007L ^ 0x543c605df1f9a32aL), 1.0 - base);
        double logValue = Math.log(base / clampedProbability);
        logValue += correction;
        return sigmoid(logValue);
    }

    /** Score when per-tick yaw/pitch offsets to the target are available. Boosts when the aim stays locked on. */
    public static double score(List<Float> yawDeltas,
                               List<Float> pitchDeltas,
                               List<Double> yawOffsets,
                               List<Double> pitchOffsets) {
        double base = AimModel.score(yawDeltas, pitchDeltas);
        if (yawDeltas == null || yawOffsets == null || pitchOffsets == null) return base;
        // Each offset list needs at least eight samples.
        if (yawOffsets.size() < 8 || pitchOffsets.size() < 8) return base;

        List<Double> yawAbsoluteNow = absHeadValues(yawDeltas, 20);
        double yaw20AbsMean = RotationMath.mean(yawAbsoluteNow);
        // A 0-to-1 activity factor built like the one in the base score, from mean absolute yaw.
        double header = clamp01((yaw20AbsMean - Double.longBitsToDouble(0x1609577769eae1a7L ^ 0x29b7ef26826fff1fL)) / Double.longBitsToDouble(0x8b597200c30f64c7L ^ 0xb48f1466a56902a1L));

        // Pairs offsets only up to the shorter list, so uneven lengths never index past either
        // end.
        int resultantCount = Math.min(yawOffsets.size(), pitchOffsets.size());
        int onTargetCount = 0;
        for (int resultantIndex = 0; resultantIndex < resultantCount; resultantIndex++) {
            // Euclidean length of the yaw and pitch offsets; offsets of 3 and 4 give 5.
            double resultant = Math.sqrt(yawOffsets.get(resultantIndex) * yawOffsets.get(resultantIndex)
                    + pitchOffsets.get(resultantIndex) * pitchOffsets.get(resultantIndex));
            if (resultant < Double.longBitsToDouble(0x4bcbb3e142b874d1L ^ 0xbd7b3e142b874d1L)) onTargetCount++;
        }
        // resultantCount is at least eight here, so the division is safe; for example, 6 on-target
        // samples out of 8 give 0.75.
        double onTargetFraction = onTargetCount / (double) resultantCount;
        // Three gates: the base score, the activity factor and the on-target fraction must each
        // exceed a threshold, and a NaN fails them.
        if (!(base > Double.longBitsToDouble(0x8c21966299cc3b4aL ^ 0xb3fd5aae5500f787L))) return base;
        if (!(header > Double.longBitsToDouble(0xcae0bb622c9f7e0dL ^ 0xf530bb622c9f7e0dL))) return base;
        if (!(onTargetFraction > Double.longBitsToDouble(0xa4df5a9db36e8336L ^ 0x9b375a9db36e8336L))) return base;

        double onTargetStrength = onTargetFraction - Double.longBitsToDouble(0x381add68575fb7f6L ^ 0x7f2dd68575fb7f6L);
        // Strength rises linearly from the subtracted floor and is capped at 1.
        onTargetStrength = clamp01(onTargetStrength / Double.longBitsToDouble(0x613b8cecbfa2f927L ^ 0x5eeb8cecbfa2f927L));
        double logActivationStrength = onTargetStrength * Double.longBitsToDouble(0xae46e36be5aa5ee0L ^ 0x91a22fa72966922dL);
        double unscaled = Math.max(Double.longBitsToDouble(0xc3436b1fb244b8aeL ^ 0xfc595dfd5958fb83L), 1.0 - base);
        // The log-odds of base, with a floored denominator, is shifted by up to the full
        // activation and mapped back through the sigmoid.
        double z = Math.log(base / unscaled);
        z += logActivationStrength;
        return sigmoid(z);
    }

    // --- Helpers: arrays/mean/std/iqr/skew/kurt/gcd/autocorr ---
    private static List<Double> absHeadValues(List<Float> values, int head) {
        // Copies the first min(size, head) values as absolute doubles; [-1.5, 2] with a head of 20
        // gives [1.5, 2.0].
        int limit = Math.min(values.size(), head);
        List<Double> result = new ArrayList<>(limit);
        for (int absoluteIndex = 0; absoluteIndex < limit; absoluteIndex++) result.add((double) Math.abs(values.get(absoluteIndex)));
        return result;
    }
    /**
     * Like absHeadValues but keeps the sign, which the acceleration, energy and autocorrelation
     * features need.
     */
    private static List<Double> headValues(List<Float> v, int n) {
        List<Double> out = new ArrayList<>(Math.min(v.size(), n));
        for (int valueIndex = 0; valueIndex < Math.min(v.size(), n); valueIndex++) out.add((double) v.get(valueIndex));
        return out;
    }
    /**
     * Sample standard deviation with an n−1 divisor; [1, 3] has mean 2 and squared deviations
     * summing to 2, giving √2 ≈ 1.414. Fewer than two values give 0.
     */
    private static double stdDev(List<Double> v) {
        if (v.size() < 2) return 0;
        double mean = RotationMath.mean(v);
        double variance = Double.longBitsToDouble(0L ^ 0L);
        for (double value : v) variance += (value - mean) * (value - mean);
        variance /= (v.size() - 1);
        return Math.sqrt(variance);
    }
    private static double iqr(List<Double> v) {
        // Fewer than four values give an interquartile range of 0; sorting a copy leaves the
        // caller's list unordered and unchanged.
        if (v.size() < 4) return Double.longBitsToDouble(0L ^ 0L);
        List<Double> sorted = new ArrayList<>(v);
        Collections.sort(sorted);
        double q1 = percentile(sorted, Double.longBitsToDouble(0xccc388cc3c3daf88L ^ 0xf31388cc3c3daf88L));
        double q3 = percentile(sorted, Double.longBitsToDouble(0x51691284ad142cfaL ^ 0x6e811284ad142cfaL));
        return q3 - q1;
    }
    /**
     * Linear interpolation between neighbouring ranks; with five sorted values, idx = 4p, and an
     * idx of 2.5 returns half of element 2 plus half of element 3. The list must be ascending and
     * p within [0,1], or the index leaves the list.
     */
    private static double percentile(List<Double> sorted, double p) {
        if (sorted.isEmpty()) return Double.longBitsToDouble(0L ^ 0L);
        double idx = p * (sorted.size() - 1);
        int lo = (int) Math.floor(idx), hi = (int) Math.ceil(idx);
        if (lo == hi) return sorted.get(lo);
        double w = idx - lo;
        return sorted.get(lo) * (1 - w) + sorted.get(hi) * w;
    }
    /**
     * Skewness is the mean of cubed z-scores computed with the sample deviation; a near-zero
     * deviation returns 0 instead of dividing by almost nothing.
     */
    private static double skewness(List<Double> v) {
        if (v.size() < 3) return Double.longBitsToDouble(0L ^ 0L);
        double mean = RotationMath.mean(v), sd = stdDev(v);
        if (sd < Double.longBitsToDouble(0x236e81b48cfbc890L ^ 0x1d7fafbf64dd1e05L)) return Double.longBitsToDouble(0L ^ 0L);
        double sum = Double.longBitsToDouble(0L ^ 0L);
        for (double value : v) { double z = (value - mean) / sd; sum += z * z * z; }
        return sum / v.size();
    }
    /**
     * Mean of fourth-power z-scores minus a constant offset, guarded against near-zero deviation
     * the same way.
     */
    private static double kurtosis(List<Double> v) {
        if (v.size() < 4) return Double.longBitsToDouble(0L ^ 0L);
        double mean = RotationMath.mean(v), sd = stdDev(v);
        if (sd < Double.longBitsToDouble(0x7a4bfc7bb7af7d41L ^ 0x445ad2705f89abd4L)) return Double.longBitsToDouble(0L ^ 0L);
        double sum = Double.longBitsToDouble(0L ^ 0L);
        for (double value : v) { double z = (value - mean) / sd; double squared = z * z; sum += squared * squared; }
        return sum / v.size() - Double.longBitsToDouble(0xfb0bbb27cdd499fcL ^ 0xbb03bb27cdd499fcL);
    }
    /**
     * Drops values at or below a small floor and needs at least three left. It folds euclidGcd
     * across them and stops early once the running result falls to the tolerance or below, as it
     * can then only report no common step; a negative result is never returned.
     */
    private static double positiveGcd(List<Double> values, double roundingOffset) {
        List<Double> filtered = new ArrayList<>();
        for (double value : values) if (value > Double.longBitsToDouble(0xdd11679d313533dfL ^ 0xe2b8fe04a8acaa45L)) filtered.add(value);
        if (filtered.size() < 3) return Double.longBitsToDouble(0L ^ 0L);
        double result = filtered.get(0);
        for (int remainingValueIndex = 1; remainingValueIndex < filtered.size(); remainingValueIndex++) {
            result = euclidGcd(result, filtered.get(remainingValueIndex), roundingOffset);
            if (result <= roundingOffset) break;
        }
        return Math.max(Double.longBitsToDouble(0L ^ 0L), result);
    }
    /**
     * Euclid's algorithm on doubles with a tolerance: it loops until the remainder is no larger
     * than roundingOffset. With 0.6, 0.4 and a tolerance of 0.01, the remainders are about 0.2 and
     * then about 0, so it returns about 0.2.
     */
    private static double euclidGcd(double gcdA, double gcdB, double roundingOffset) {
        double a2 = Math.abs(gcdA), b2 = Math.abs(gcdB);
        if (a2 < roundingOffset || b2 < roundingOffset) return Double.longBitsToDouble(0L ^ 0L);
        while (b2 > roundingOffset) { double tmp = b2; b2 = a2 % b2; a2 = tmp; }
        return a2;
    }
    /**
     * Each entry is the absolute change between consecutive differences; [0, 1, 3] yields |2 − 1|
     * = 1. Fewer than four values give 0.
     */
    private static double accelStdDev(List<Double> yaw) {
        if (yaw.size() < 4) return Double.longBitsToDouble(0L ^ 0L);
        List<Double> acc = new ArrayList<>();
        for (int recentNoiseIndex = 2; recentNoiseIndex < yaw.size(); recentNoiseIndex++) {
            double v1 = yaw.get(recentNoiseIndex) - yaw.get(recentNoiseIndex - 1);
            double v0 = yaw.get(recentNoiseIndex - 1) - yaw.get(recentNoiseIndex - 2);
            acc.add(Math.abs(v1 - v0));
        }
        return stdDev(acc);
    }
    /**
     * Sums squared second differences but divides by the full length n, not the n−2 terms summed;
     * fewer than three values give 0.
     */
    private static double highFreqEnergy(List<Double> v) {
        if (v.size() < 3) return Double.longBitsToDouble(0L ^ 0L);
        double energy = Double.longBitsToDouble(0L ^ 0L);
        for (int valueIndex = 1; valueIndex < v.size() - 1; valueIndex++) {
            // second difference: next - 2 * current + previous
            double diff = v.get(valueIndex + 1)
                    - Double.longBitsToDouble(0x9496534bce95094L ^ 0x49496534bce95094L) * v.get(valueIndex) + v.get(valueIndex - 1);
            energy += diff * diff;
        }
        return energy / v.size();
    }
    /**
     * Lag-k covariance summed over overlapping pairs, divided by total squared deviation. A list
     * no longer than the lag, or one that is nearly constant, returns 0.
     */
    private static double autocorrelation(List<Double> v, int lag) {
        if (v.size() <= lag) return Double.longBitsToDouble(0L ^ 0L);
        double mean = RotationMath.mean(v);
        double num = Double.longBitsToDouble(0L ^ 0L), den = Double.longBitsToDouble(0L ^ 0L);
        for (int valueIndex = lag; valueIndex < v.size(); valueIndex++) {
            double x = v.get(valueIndex) - mean;
            double y = v.get(valueIndex - lag) - mean;
            num += x * y;
        }
        for (double value : v) den += (value - mean) * (value - mean);
        if (den < Double.longBitsToDouble(0x7dc34d98dfac05bfL ^ 0x40183147067bb804L)) return Double.longBitsToDouble(0L ^ 0L);
        return num / den;
    }
    /**
     * Largest absolute autocorrelation over lags 2 to n/3; twenty values test lags 2 to 6. Fewer
     * than eight values give 0.
     */
    private static double periodicity(List<Double> v) {
        if (v.size() < 8) return Double.longBitsToDouble(0L ^ 0L);
        double maxAc = Double.longBitsToDouble(0L ^ 0L);
        for (int lag = 2; lag <= v.size() / 3; lag++) {
            double ac = Math.abs(autocorrelation(v, lag));
            if (ac > maxAc) maxAc = ac;
        }
        return maxAc;
    }
    /**
     * Values below 0 become 0 and values above 1 become 1; NaN passes through unchanged, because
     * Math.min and Math.max return NaN.
     */
    private static double clamp01(double v) { return Math.max(0.0, Math.min(1.0, v)); }
    private static double sigmoid(double z) { return 1.0 / (1.0 + Math.exp(-z)); }

    // --- Feature transforms: single place; idx order = weights. ---
    public static double[] computeTransformedFeatures(List<Float> yawDeltas, List<Float> pitchDeltas) {
        // Too little input yields ten zeros rather than partial features.
        if (yawDeltas == null || pitchDeltas == null || yawDeltas.size() < 10 || pitchDeltas.size() < 10)
            return new double[10];

        List<Double> yawAbsoluteRecent = absHeadValues(yawDeltas, 20);
        List<Double> pitchAbsoluteRecent = absHeadValues(pitchDeltas, 20);
        // Signed values feed the acceleration, energy, autocorrelation and periodicity features;
        // absolute values feed the spread, range, shape and gcd features.
        List<Double> yawHeadValuesRecent = headValues(yawDeltas, 20);
        if (yawAbsoluteRecent.size() < 10 || pitchAbsoluteRecent.size() < 10) return new double[10];

        double yawStdDev20 = stdDev(yawAbsoluteRecent);
        double pitchStdDev20 = stdDev(pitchAbsoluteRecent);
        double yawIqr20 = iqr(yawAbsoluteRecent);
        double yawSkew20 = skewness(yawAbsoluteRecent);
        double yawKurtosis20 = kurtosis(yawAbsoluteRecent);
        double yawGcd20 = positiveGcd(yawAbsoluteRecent, Double.longBitsToDouble(0xe82a35d547597c8bL ^ 0xd77a579895a8d577L));
        double yawAccelStddev20 = accelStdDev(yawHeadValuesRecent);
        double yawHighFreqEnergy20 = highFreqEnergy(yawHeadValuesRecent);
        double yawAutocorr20 = autocorrelation(yawHeadValuesRecent, 1);
        double yawPeriodicity20 = periodicity(yawHeadValuesRecent);

        double[] featureValues = new double[10];
        // This feature is 1 when the statistic is at or below c − range, 0 at or above c, and
        // linear between.
        featureValues[0] = clamp01((Double.longBitsToDouble(0xa02db1687eefcd37L ^ 0x9fe1999dbc60911eL) - yawStdDev20) / Double.longBitsToDouble(0xe6819b22b7c663e0L ^ 0xd94db3d775493fc9L));
        featureValues[1] = clamp01((Double.longBitsToDouble(0xac03182c77241f9cL ^ 0x93ca81b5eebd8606L) - pitchStdDev20) / Double.longBitsToDouble(0x7e6c22684a03bcfL ^ 0x382f5bbf1d39a255L));
        featureValues[2] = clamp01((Double.longBitsToDouble(0xb0813d9b50c307fbL ^ 0x8f4637a62060d0f1L) - yawIqr20) / Double.longBitsToDouble(0xe2b3b40588e68403L ^ 0xdd74be38f8455309L));
        featureValues[3] = clamp01((Double.longBitsToDouble(0x7f2dd318d8b6c59cL ^ 0x40adb1550a476c60L) - yawAccelStddev20) / Double.longBitsToDouble(0xfa0b4e0d6fae1c58L ^ 0xc58b2c40bd5fb5a4L));
        // A gcd of 0 means no common step was found, so the feature is forced to 0 instead of the
        // high value the formula would give.
        featureValues[4] = yawGcd20 > Double.longBitsToDouble(0L ^ 0L) ? clamp01((Double.longBitsToDouble(0xcf96e9f6ad302a85L ^ 0xf0129317ea9e3efeL) - yawGcd20) / Double.longBitsToDouble(0xcfc380d025fb69d6L ^ 0xf047fa3162557dadL)) : Double.longBitsToDouble(0L ^ 0L);
        // Taking the absolute value makes skew in either direction count the same.
        featureValues[5] = clamp01((Double.longBitsToDouble(0x4557c4f1ac0cae13L ^ 0x7ae97ca04789b0abL) - Math.abs(yawSkew20)) / Double.longBitsToDouble(0x59fc4914297e851eL ^ 0x6642f145c2fb9ba6L));
        featureValues[6] = clamp01((Double.longBitsToDouble(0x4fd8598b43b16542L ^ 0x7011c012da28fcd8L) - Math.abs(yawKurtosis20)) / Double.longBitsToDouble(0x3d6e4cc58fdad01bL ^ 0x2a7d55c16434981L));
        featureValues[7] = clamp01((Double.longBitsToDouble(0xc00a9d97d065c26eL ^ 0xff7ee77697cbd615L) - yawHighFreqEnergy20) / Double.longBitsToDouble(0x8b00781d72b3fe28L ^ 0xb47402fc351dea53L));
        // Positive lag-1 autocorrelation above the offset pushes this feature toward 1.
        featureValues[8] = clamp01((yawAutocorr20 - Double.longBitsToDouble(0x9caac571fa62ee7L ^ 0x362aac571fa62ee7L)) / Double.longBitsToDouble(0x8a38f00e670b28ddL ^ 0xb5e16997fe92b147L));
        featureValues[9] = clamp01((yawPeriodicity20 - Double.longBitsToDouble(0xafe5dc06522ea244L ^ 0x903c459fcbb73bdeL)) / Double.longBitsToDouble(0xb2f06614241343d4L ^ 0x8d106614241343d4L));
        return featureValues;
    }

    /**
     * Base64-decodes the text, then XORs each byte with a 16-byte key repeated cyclically. The key
     * comes from a linear congruential sequence with a fixed seed, wrapping on int overflow and
     * keeping the top eight bits, so every call uses the same key, and applying the XOR twice
     * restores the input.
     */
    private static byte[] xorDecode(String base64) {
        byte[] data = Base64.getDecoder().decode(base64);
        int n = data.length;
        byte[] key = new byte[16];
        int seed = 585838652;
        for (int i = 0; i < 16; i++) {
            seed = seed * 1103515245 + 12345;
            key[i] = (byte) (seed >>> 24);
        }
        for (int i = 0; i < n; i++) data[i] = (byte) (data[i] ^ key[i % 16]);
        return data;
    }
}
