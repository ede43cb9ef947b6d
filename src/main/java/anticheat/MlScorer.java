/*
 * Turns a window of rotation deltas into a probability in 0..1 from a logistic model. score takes
 * the absolute values of at most the first 20 yaw and pitch deltas. It computes nine statistics on
 * yaw and one on pitch, and maps each to a 0..1 feature using the per-mode array from
 * thresholdsFor. It then adds the features times the per-mode weights to the bias, all read from
 * the two static maps, and applies a sigmoid. The four-argument score raises that result in
 * log-odds when recent angles to target are both small and tightly spread, and configureFor
 * replaces a mode's entries in the shared maps for every later call.
 */
package anticheat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public final class MlScorer {
    private MlScorer() {}

    /**
     * Weight arrays per mode, each of ten entries matched by index to the features array built in
     * score; configureFor only accepts arrays of exactly this length.
     */
    private static final Map<InputMode, double[]> weightsByMode = new EnumMap<>(InputMode.class);
    /**
     * Bias per mode, used as the starting log-odds before any weighted feature is added.
     */
    private static final Map<InputMode, Double> biasByMode = new EnumMap<>(InputMode.class);

    static {
        // The trailing names give the feature each weight multiplies, in the same order as the
        // features array in score; the other modes use that same order.
        weightsByMode.put(
            InputMode.KEYBOARD_MOUSE,
            new double[] {
                Double.longBitsToDouble(0x68f377b78d330396L ^ 0x570bbb7b41ffcf5bL), // fLowYawStd
                Double.longBitsToDouble(0xad3de9fd105bbf5fL ^ 0x92d4706489c226c5L), // fLowPitchStd
                Double.longBitsToDouble(0x26ebb75c9f01fd25L ^ 0x191a2ec5069864bfL), // fLowIqr
                Double.longBitsToDouble(0x4cfc69e29ced8c72L ^ 0x7304a52e502140bfL), // fLowAccel
                Double.longBitsToDouble(0xe0f0711ecfb94f2L ^ 0x31f961778a9df294L), // fLowGcd
                Double.longBitsToDouble(0x315982241c7c4d7bL ^ 0xeb2b1172f4f7e48L), // fFlatSkew
                Double.longBitsToDouble(0xce776a73c70b2056L ^ 0xf1910c15a16d4630L), // fFlatKurt
                Double.longBitsToDouble(0xd0c9030c7bdb3b7aL ^ 0xef39cfc0b717f7b7L), // fLowHighFreqEnergyYaw
                Double.longBitsToDouble(0x3d1df0da9a21d8f6L ^ 0x2e8694303b8416cL), // fHighAutocorrYaw
                Double.longBitsToDouble(0xf0d9cef22ce37663L ^ 0xcf2efdc11fd04550L)  // fHighPeriodicityYaw
            }
        );
        biasByMode.put(InputMode.KEYBOARD_MOUSE, Double.longBitsToDouble(0x90300add6ff01ee0L ^ 0x50386cbb09967886L));

        weightsByMode.put(
            InputMode.TOUCH,
            new double[] {
                Double.longBitsToDouble(0x389e932e5f4db05cL ^ 0x77f0ab7c6d429c6L),
                Double.longBitsToDouble(0xf7a9394a83ab8685L ^ 0xc875f5864f674a48L),
                Double.longBitsToDouble(0x617338a001b2e101L ^ 0x5e9338a001b2e101L),
                Double.longBitsToDouble(0xacc9f6f3e8634ff3L ^ 0x93106f6a71fad669L),
                Double.longBitsToDouble(0xf0b59a01fc7a7147L ^ 0xcf4ffc679a1c1721L),
                Double.longBitsToDouble(0xd6a7a493a6da4501L ^ 0xe97497a095e97632L),
                Double.longBitsToDouble(0x1136b3c348f6cbc1L ^ 0x2ee6b3c348f6cbc1L),
                Double.longBitsToDouble(0xb57c3eadb431fd02L ^ 0x8aaa58cbd2579b64L),
                Double.longBitsToDouble(0xf170a8f1c02069b2L ^ 0xceac643d0ceca57fL),
                Double.longBitsToDouble(0x8a73eeb8e12f595L ^ 0x375ff22742de3958L)
            }
        );
        biasByMode.put(InputMode.TOUCH, Double.longBitsToDouble(0xb0494e16cdc1e026L ^ 0xfb4d78f545879bcL));

        weightsByMode.put(
            InputMode.CONTROLLER,
            new double[] {
                Double.longBitsToDouble(0xc4cdbb9b23487a0eL ^ 0xfb23ddfd452e1c68L),
                Double.longBitsToDouble(0x95f4cf54da496ac6L ^ 0xaa12a932bc2f0ca0L),
                Double.longBitsToDouble(0x3259186f9cb5e0beL ^ 0xdb22b5caf86d38dL),
                Double.longBitsToDouble(0x717a1938f9654d60L ^ 0x4e921938f9654d60L),
                Double.longBitsToDouble(0xabb20c3fc0b3237aL ^ 0x94513f0cf3801049L),
                Double.longBitsToDouble(0xbf2c21c2d95e0b59L ^ 0x80cdb85b40c792c3L),
                Double.longBitsToDouble(0x45652fbd9f2ea0c7L ^ 0x7a852fbd9f2ea0c7L),
                Double.longBitsToDouble(0xa23f2728a80ffd87L ^ 0x9dd9414ece699be1L),
                Double.longBitsToDouble(0x55cb02b250af5b73L ^ 0x6a203181639c6840L),
                Double.longBitsToDouble(0x25430068813c6a1dL ^ 0x1ab0335bb20f592eL)
            }
        );
        biasByMode.put(InputMode.CONTROLLER, Double.longBitsToDouble(0x2af74a062fcaacL ^ 0xc029c479351cf99fL));

        // Fallback for unknown mode.
        weightsByMode.put(
            InputMode.UNKNOWN,
            new double[] {
                Double.longBitsToDouble(0x2da8311c9e59f285L ^ 0x125b022fad6ac1b6L),
                Double.longBitsToDouble(0x729bfcb7c018de01L ^ 0x4d7d9ad1a67eb867L),
                Double.longBitsToDouble(0x787888894a6d5ecfL ^ 0x4796eeef2c0b38a9L),
                Double.longBitsToDouble(0x356ea53c197e6f19L ^ 0xa9e69f0d5b2a3d4L),
                Double.longBitsToDouble(0x1a0aedbc6cac7429L ^ 0x25f9de8f5f9f471aL),
                Double.longBitsToDouble(0x5aa01aec0d833040L ^ 0x65481aec0d833040L),
                Double.longBitsToDouble(0x3baff252bec29d30L ^ 0x44cc1618df1ae03L),
                Double.longBitsToDouble(0xd8fe685a50f2b4aeL ^ 0xe7100e3c3694d2c8L),
                Double.longBitsToDouble(0x8d9e39927b7172eaL ^ 0xb26c5ff41d17148cL),
                Double.longBitsToDouble(0x31edaa7c04bdefe2L ^ 0xe1966b0c871232fL)
            }
        );
        biasByMode.put(InputMode.UNKNOWN, Double.longBitsToDouble(0xd1ac9226d6e2e5bfL ^ 0x11a9a115e5d1d68cL));
    }

    /**
     * Returns 0.0 whenever either list is null or holds fewer than 10 entries, so short windows
     * never raise suspicion; deltas past the first 20 are ignored.
     */
    public static double score(InputMode mode, List<Float> yawDeltas, List<Float> pitchDeltas) {
        if (yawDeltas == null || pitchDeltas == null || yawDeltas.size() < 10 || pitchDeltas.size() < 10) {
            return 0.0;
        }

        List<Double> absYaw = absoluteCapped(yawDeltas, 20);
        List<Double> absPitch = absoluteCapped(pitchDeltas, 20);
        if (absYaw.size() < 10 || absPitch.size() < 10) return 0.0;

        double yawAbsMean = RotationMath.mean(absYaw);
        // A mean absolute yaw below a fixed floor returns one fixed score before the mode is
        // looked at, so every mode gets the same value for near-still input.
        if (yawAbsMean < Double.longBitsToDouble(0xd9355b5327397b4L ^ 0x322dede4d9f6890cL)) {
            // Near-zero movement gets a fixed score.
            return Double.longBitsToDouble(0x9ebc3e79c39217b7L ^ 0xa115a7e05a0b8e2dL);
        }

        // A null mode is scored as UNKNOWN; thresholdsFor therefore never sees null from here and
        // takes its final default branch.
        InputMode resolvedMode = mode == null ? InputMode.UNKNOWN : mode;
        double[] th = thresholdsFor(resolvedMode);

        // Every statistic below is taken on yaw, except pitchStd.
        double yawStd = stdDev(absYaw);
        double pitchStd = stdDev(absPitch);
        double yawIqr = iqr(absYaw);
        double accel = jitter(absYaw);
        double gcd = gcdOfPositives(absYaw, Double.longBitsToDouble(0xe70e085f6b36f933L ^ 0xd85e6a12b9c750cfL));
        double skew = skewness(absYaw);
        double kurt = kurtosis(absYaw);
        double high = secondDiffEnergy(absYaw);
        double ac1 = autocorrelation(absYaw, 1);
        double ac = maxAutocorrelation(absYaw);

        // Lower variance/dispersion -> higher feature value.
        double fLowYawStd = clamp01((th[0] - yawStd) / th[0]);
        // Each such feature is 1 at zero, falls linearly and is 0 at or above its threshold; e.g.
        // threshold 2 and pitchStd 0.5 give (2 - 0.5) / 2 = 0.75. A zero threshold would divide by
        // zero.
        double fLowPitchStd = clamp01((th[1] - pitchStd) / th[1]);
        double fLowIqr = clamp01((th[2] - yawIqr) / th[2]);
        double fLowAccel = clamp01((th[3] - accel) / th[3]);
        // A gcd of 0 means no shared step was found (fewer than three values above the floor, or
        // the fold dropped to eps), and that gives 0 here, not the 1 the formula would give.
        double fLowGcd = gcd > 0.0 ? clamp01((th[4] - gcd) / th[4]) : 0.0;

        // Flatter distribution -> higher feature value.
        double fFlatSkew = clamp01((th[5] - Math.abs(skew)) / th[5]);
        double fFlatKurt = clamp01((th[6] - Math.abs(kurt)) / th[6]);
        double fLowHighFreqEnergyYaw = clamp01((th[7] - high) / th[7]);

        // Higher periodic structure -> higher feature value.
        double fHighAutocorrYaw = clamp01((ac1 - th[8]) / Double.longBitsToDouble(0x6810269f85025bbcL ^ 0x57c9bf061c9bc226L));
        double fHighPeriodicityYaw = clamp01((ac - th[9]) / Double.longBitsToDouble(0x10b48e298af8da85L ^ 0x2f548e298af8da85L));

        double[] features = new double[] {
            fLowYawStd, fLowPitchStd, fLowIqr, fLowAccel, fLowGcd,
            fFlatSkew, fFlatKurt, fLowHighFreqEnergyYaw, fHighAutocorrYaw, fHighPeriodicityYaw
        };

        // A mode that has no entry of its own falls back to the UNKNOWN weights and bias.
        double[] weights = weightsByMode.getOrDefault(resolvedMode, weightsByMode.get(InputMode.UNKNOWN));
        double bias = biasByMode.getOrDefault(resolvedMode, biasByMode.get(InputMode.UNKNOWN));
        double z = bias;
        // The loop stops at the shorter of the two arrays, so a weight array of another length
        // would still not index out of bounds.
        for (int i = 0; i < weights.length && i < features.length; i++) {
            z += weights[i] * features[i];
        }

        // The sigmoid maps the log-odds to (0, 1); z = 0 gives 0.5.
        return sigmoid(z);
    }

    /**
     * Starts from the rotation score and only changes it when at least 5 angles to target are
     * given and both their mean and their spread are under the mode's caps.
     */
    public static double score(
        InputMode mode,
        List<Float> yawDeltas,
        List<Float> pitchDeltas,
        List<Double> anglesToTarget
    ) {
        double base = score(mode, yawDeltas, pitchDeltas);
        if (anglesToTarget == null || anglesToTarget.size() < 5) return base;

        // Copying first means the subList below is a view of the copy, so the caller's list is
        // never touched; only the last 15 entries are used.
        List<Double> tail = new ArrayList<>(anglesToTarget);
        if (tail.size() > 15) {
            tail = tail.subList(tail.size() - 15, tail.size());
        }

        double mean = RotationMath.mean(tail);
        double std = stdDev(tail);

        // Per-mode caps for mean and spread of the angle to target.
        double meanThreshold = mode == InputMode.TOUCH
            ? Double.longBitsToDouble(0x3e1b4e464a601cb3L ^ 0x7e054e464a601cb3L)
            : (mode == InputMode.CONTROLLER
                ? Double.longBitsToDouble(0xebd92b859de2e11cL ^ 0xabc32b859de2e11cL)
                : Double.longBitsToDouble(0x32293af30b9b1303L ^ 0x723d3af30b9b1303L));
        // These choices test the raw mode, not a resolved one, so a null or UNKNOWN mode gets the
        // same caps as keyboard and mouse.
        double stdThreshold = mode == InputMode.TOUCH
            ? Double.longBitsToDouble(0x3dc487c8f0292381L ^ 0x7dcd1e5169b0ba1bL)
            : (mode == InputMode.CONTROLLER
                ? Double.longBitsToDouble(0x43b960d3d91d1352L ^ 0x3bf06b5bf7b7534L)
                : Double.longBitsToDouble(0xfcc138c20e7de778L ^ 0xbcc0a15b97e47ee2L));
        // Unless both the mean and the spread are under their caps, the base score is returned
        // unchanged.
        if (!(mean < meanThreshold && std < stdThreshold)) return base;

        // Product of two 0..1 closeness terms; e.g. a mean at half its cap and a spread at half
        // its cap give 0.5 * 0.5 = 0.25, so the result is 1 only when both are zero.
        double targetFactor = clamp01((meanThreshold - mean) / meanThreshold)
            * clamp01((stdThreshold - std) / stdThreshold);

        // Combine in log-odds, with a separate weight for touch.
        double p = Math.max(Double.longBitsToDouble(0xc564f9ff5194013L ^ 0x334c797d1e05033eL), base);
        double q = Math.max(Double.longBitsToDouble(0xf809bdd0c311451bL ^ 0xc7138b32280d0636L), 1.0 - base);
        double logOdds = Math.log(p / q);
        double boost = mode == InputMode.TOUCH ? Double.longBitsToDouble(0x5c8fba7f963e20ddL ^ 0x637376b35af2ec10L) : Double.longBitsToDouble(0x37cbae0ff345179bL ^ 0x83dc869952371fdL);
        logOdds += targetFactor * boost;
        return sigmoid(logOdds);
    }

    /**
     * Returns a new array on each call, so a caller may change it freely. Entries 0 to 7 are
     * divisors for the falling features and must not be zero, while entries 8 and 9 are offsets
     * for the two autocorrelation features.
     */
    public static double[] thresholdsFor(InputMode mode) {
        if (mode == null) {
            return new double[] {
                Double.longBitsToDouble(0xc8a242812913a9cbL ^ 0xf77171b21a209af8L),
                Double.longBitsToDouble(0x7dc004eb883025e1L ^ 0x4210a73c820d5545L),
                Double.longBitsToDouble(0x7b91d8095682b6eL ^ 0x3875357557e77747L),
                Double.longBitsToDouble(0xa672645eee2a5ff3L ^ 0x99fec856df0cb68aL),
                Double.longBitsToDouble(0xc88060e571cc04ceL ^ 0xf708f391cda67a34L),
                Double.longBitsToDouble(0x2275b211b1196643L ^ 0x1db1c8f0f6b77238L),
                Double.longBitsToDouble(0xa34afd569da18c33L ^ 0x9c99ce65ae92bf00L),
                Double.longBitsToDouble(0x9d0380fe250dd515L ^ 0xa287fa1f62a3c16eL),
                Double.longBitsToDouble(0xb1515291193e715bL ^ 0x8eb15291193e715bL),
                Double.longBitsToDouble(0xedbc20fc0f16709eL ^ 0xd265b965968fe904L)
            };
        }
        if (mode == InputMode.TOUCH) {
            return new double[] {
                Double.longBitsToDouble(0xda145f68e5f972cbL ^ 0xe5c893a42935be06L),
                Double.longBitsToDouble(0x8532a709513ecd55L ^ 0xbaeb3e90c8a754cfL),
                Double.longBitsToDouble(0xbc34ea2587447eb2L ^ 0x83e3e018f7e7a9b8L),
                Double.longBitsToDouble(0xc4c88250949b758L ^ 0x33d8f2c44ee7a323L),
                Double.longBitsToDouble(0x89353a63b8a4e63eL ^ 0xb6a14082ff0af245L),
                Double.longBitsToDouble(0x14b03d493155fd02L ^ 0x2b79a4d0a8cc6498L),
                Double.longBitsToDouble(0x5b8ffacab3c19130L ^ 0x645336067f0d5dfdL),
                Double.longBitsToDouble(0x121f5428b63e806aL ^ 0x2d8b2ec9f1909411L),
                Double.longBitsToDouble(0xa0b8a0cb70d2d19fL ^ 0x9f646c07bc1e1d52L),
                Double.longBitsToDouble(0xd04053e50df239c9L ^ 0xef9360d63ec10afaL)
            };
        }

        if (mode == InputMode.CONTROLLER) {
            return new double[] {
                Double.longBitsToDouble(0x9a0b6214d979118eL ^ 0xa5d85127ea4a22bdL),
                Double.longBitsToDouble(0x31c8e690d2f60574L ^ 0xe184547d8cb75d0L),
                Double.longBitsToDouble(0x784be39bb5a4c8c8L ^ 0x4787cb6e772b94e1L),
                Double.longBitsToDouble(0x41988299d783f21cL ^ 0x7e1011ed6be98ce6L),
                Double.longBitsToDouble(0x6474d7cc553d5796L ^ 0x5bf87bc4641bbeefL),
                Double.longBitsToDouble(0x198a2044282e811eL ^ 0x264e5aa56f809565L),
                Double.longBitsToDouble(0xc4737797abda107fL ^ 0xfba044a498e9234cL),
                Double.longBitsToDouble(0x2d71ca40c1631069L ^ 0x12f959347d096e93L),
                Double.longBitsToDouble(0x10ae081363099471L ^ 0x2f4e081363099471L),
                Double.longBitsToDouble(0x75b2c7c08f8c36c2L ^ 0x4a6b5e591615af58L)
            };
        }

        if (mode == InputMode.KEYBOARD_MOUSE) {
            // Keyboard+mouse thresholds.
            return new double[] {
                Double.longBitsToDouble(0xb947f83800d5243aL ^ 0x868bd0cdc25a7813L),
                Double.longBitsToDouble(0x6b5859b986d30e64L ^ 0x5491c0201f4a97feL),
                Double.longBitsToDouble(0xfd9ad0ff505c4f89L ^ 0xc25ddac220ff9883L),
                Double.longBitsToDouble(0x4a9bbb3e068375c4L ^ 0x751bd973d472dc38L),
                Double.longBitsToDouble(0x4f81545ef5bd3c2dL ^ 0x70052ebfb2132856L),
                Double.longBitsToDouble(0x8d5f56a9c7d197ddL ^ 0xb2e1eef82c548965L),
                Double.longBitsToDouble(0xe96a5ce9714645d2L ^ 0xd6a3c570e8dfdc48L),
                Double.longBitsToDouble(0x5a6177f74da6996eL ^ 0x65150d160a088d15L),
                Double.longBitsToDouble(0x29eb658762883f5dL ^ 0x160b658762883f5dL),
                Double.longBitsToDouble(0xf19faacee0fc0651L ^ 0xce46335779659fcbL)
            };
        }

        // Any other mode, UNKNOWN included, gets this array; the null branch above is reached only
        // when a caller passes null directly.
        return new double[] {
            Double.longBitsToDouble(0x6c0c820087bf967aL ^ 0x53dfb133b48ca549L),
            Double.longBitsToDouble(0xb0b4c323ded5e8a0L ^ 0x8f6460f4d4e89804L),
            Double.longBitsToDouble(0xa60b3e2b3f5c0338L ^ 0x99c716defdd35f11L),
            Double.longBitsToDouble(0xb93afaa590868001L ^ 0x86b656ada1a06978L),
            Double.longBitsToDouble(0xf5650a6067876b0bL ^ 0xcaed9914dbed15f1L),
            Double.longBitsToDouble(0x160a5b3b7eea40e4L ^ 0x29ce21da3944549fL),
            Double.longBitsToDouble(0x7c04928f9eba43b3L ^ 0x43d7a1bcad897080L),
            Double.longBitsToDouble(0x2d45be5f90511e0dL ^ 0x12c1c4bed7ff0a76L),
            Double.longBitsToDouble(0x1352548f63ae6611L ^ 0x2cb2548f63ae6611L),
            Double.longBitsToDouble(0x5e0c09bdb3785118L ^ 0x61d590242ae1c882L)
        };
    }

    /**
     * Scores as keyboard and mouse when no mode is given.
     */
    public static double score(List<Float> yawDeltas, List<Float> pitchDeltas) {
        return score(InputMode.KEYBOARD_MOUSE, yawDeltas, pitchDeltas);
    }

    /**
     * Same default as the two-list overload, with the angle-to-target adjustment.
     */
    public static double score(List<Float> yawDeltas, List<Float> pitchDeltas, List<Double> anglesToTarget) {
        return score(InputMode.KEYBOARD_MOUSE, yawDeltas, pitchDeltas, anglesToTarget);
    }

    /**
     * Ignores a null mode, null weights or a length other than 10 without any signal. The clone
     * keeps later edits to the caller's array out of the model, and the change lasts for all later
     * calls in the process.
     */
    public static void configureFor(InputMode mode, double[] weights, double bias) {
        if (mode == null || weights == null || weights.length != 10) return;
        weightsByMode.put(mode, weights.clone());
        biasByMode.put(mode, bias);
    }

    /**
     * Keeps the earliest cap entries, unlike the angle tail in score, which keeps the latest.
     * Unboxing a null Float element throws NullPointerException.
     */
    private static List<Double> absoluteCapped(List<Float> deltas, int cap) {
        int n = Math.min(deltas.size(), cap);
        List<Double> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            out.add((double) Math.abs(deltas.get(i)));
        }
        return out;
    }

    /**
     * Sample standard deviation with an n - 1 divisor; e.g. [1, 3] has mean 2 and squared
     * deviations summing to 2, giving sqrt(2 / 1) ≈ 1.414. Fewer than two values give 0.
     */
    private static double stdDev(List<Double> v) {
        if (v.size() < 2) return 0.0;
        double mean = RotationMath.mean(v);
        double s = 0.0;
        for (double x : v) {
            double d = x - mean;
            s += d * d;
        }
        return Math.sqrt(s / (v.size() - 1));
    }

    /**
     * Sorts a copy so the caller's order stays intact, and returns the spread between the two
     * fixed fractions q1 and q3; fewer than 4 values give 0.
     */
    private static double iqr(List<Double> v) {
        if (v.size() < 4) return 0.0;
        List<Double> sorted = new ArrayList<>(v);
        Collections.sort(sorted);
        double q1 = percentile(sorted, Double.longBitsToDouble(0xe8e214c6bf86e45cL ^ 0xd73214c6bf86e45cL));
        double q3 = percentile(sorted, Double.longBitsToDouble(0x9d920223299eb115L ^ 0xa27a0223299eb115L));
        return q3 - q1;
    }

    /**
     * Linear interpolation at index p * (n - 1); e.g. p = 0.5 on four values gives index 1.5, the
     * mean of sorted[1] and sorted[2]. An index that falls exactly on an element returns that
     * element.
     */
    private static double percentile(List<Double> sorted, double p) {
        if (sorted.isEmpty()) return 0.0;
        double idx = p * (sorted.size() - 1);
        int lo = (int) Math.floor(idx);
        int hi = (int) Math.ceil(idx);
        if (lo == hi) return sorted.get(lo);
        double w = idx - lo;
        return sorted.get(lo) * (1.0 - w) + sorted.get(hi) * w;
    }

    /**
     * Third standardized moment, using the n - 1 deviation but dividing the sum by n. A deviation
     * under a fixed floor returns 0 instead of dividing by a tiny number.
     */
    private static double skewness(List<Double> v) {
        if (v.size() < 3) return 0.0;
        double m = RotationMath.mean(v);
        double sd = stdDev(v);
        if (sd < Double.longBitsToDouble(0xaf61c1f38e57dcbL ^ 0x34e73214d0c3ab5eL)) return 0.0;
        double s = 0.0;
        for (double x : v) {
            double z = (x - m) / sd;
            s += z * z * z;
        }
        return s / v.size();
    }

    /**
     * Fourth standardized moment over n with a fixed constant subtracted, under the same floor
     * guard on the deviation as skewness.
     */
    private static double kurtosis(List<Double> v) {
        if (v.size() < 4) return 0.0;
        double m = RotationMath.mean(v);
        double sd = stdDev(v);
        if (sd < Double.longBitsToDouble(0x30591048927f355aL ^ 0xe483e437a59e3cfL)) return 0.0;
        double s = 0.0;
        for (double x : v) {
            double z = (x - m) / sd;
            s += (z * z) * (z * z);
        }
        s /= v.size();
        return s - Double.longBitsToDouble(0x4f3f0d612d3837dL ^ 0x44fbf0d612d3837dL); // excess kurtosis
    }

    /**
     * Folds the Euclid step over the values above a fixed floor, which takes zeros and tiny deltas
     * out of the gcd. It needs at least three such values and stops early once the running result
     * is at or below eps, since it cannot recover from there.
     */
    private static double gcdOfPositives(List<Double> v, double eps) {
        List<Double> nz = new ArrayList<>();
        for (double value : v) {
            if (value > Double.longBitsToDouble(0xa06ceb5ca4cc83fdL ^ 0x9fc572c53d551a67L)) nz.add(value);
        }
        if (nz.size() < 3) return 0.0;
        double g = nz.get(0);
        for (int i = 1; i < nz.size(); i++) {
            g = euclidGcd(g, nz.get(i), eps);
            if (g <= eps) break;
        }
        return Math.max(0.0, g);
    }

    /**
     * Floating-point Euclid that stops once the remainder is within eps; e.g. 0.6 and 0.4 give
     * remainder about 0.2, then 0.4 % 0.2 is about 0, so about 0.2 is returned. Either input under
     * eps gives 0.
     */
    private static double euclidGcd(double a, double b, double eps) {
        double aa = Math.abs(a);
        double bb = Math.abs(b);
        if (aa < eps || bb < eps) return 0.0;
        while (bb > eps) {
            double t = aa % bb;
            aa = bb;
            bb = t;
        }
        return aa;
    }

    /**
     * Takes the absolute second difference of each consecutive triple, then the standard deviation
     * of those values; score uses this as its accel statistic. Fewer than 4 values give 0.
     */
    private static double jitter(List<Double> v) {
        if (v.size() < 4) return 0.0;
        List<Double> d2 = new ArrayList<>();
        for (int i = 2; i < v.size(); i++) {
            d2.add(Math.abs((v.get(i) - v.get(i - 1)) - (v.get(i - 1) - v.get(i - 2))));
        }
        return stdDev(d2);
    }

    /**
     * Sums squared second differences, with the middle sample scaled by a fixed factor, over the n
     * - 2 interior points but divides by n, so short lists come out a little smaller.
     */
    private static double secondDiffEnergy(List<Double> v) {
        if (v.size() < 3) return 0.0;
        double e = 0.0;
        for (int i = 1; i < v.size() - 1; i++) {
            double second = v.get(i + 1) - Double.longBitsToDouble(0x37ce618943e631eeL ^ 0x77ce618943e631eeL) * v.get(i) + v.get(i - 1);
            e += second * second;
        }
        return e / v.size();
    }

    /**
     * Lag products run over the n - lag overlapping pairs while the denominator uses all n
     * deviations, so the result shrinks as the lag grows. A near-constant series returns 0 rather
     * than dividing by almost nothing.
     */
    private static double autocorrelation(List<Double> v, int lag) {
        if (v.size() <= lag) return 0.0;
        double m = RotationMath.mean(v);
        double num = 0.0;
        double den = 0.0;
        for (int i = lag; i < v.size(); i++) {
            double a = v.get(i) - m;
            double b = v.get(i - lag) - m;
            num += a * b;
        }
        for (double x : v) {
            double d = x - m;
            den += d * d;
        }
        if (den < Double.longBitsToDouble(0x77bdc3e189e67010L ^ 0x4a66bf3e5031cdabL)) return 0.0;
        return num / den;
    }

    /**
     * Largest absolute autocorrelation over lags 2 to n/3, with integer division, so 20 values try
     * lags 2 to 6; fewer than 8 values give 0.
     */
    private static double maxAutocorrelation(List<Double> v) {
        if (v.size() < 8) return 0.0;
        double best = 0.0;
        for (int lag = 2; lag <= v.size() / 3; lag++) {
            double a = Math.abs(autocorrelation(v, lag));
            if (a > best) best = a;
        }
        return best;
    }

    private static double clamp01(double v) {
        return Math.max(0.0, Math.min(1.0, v));
    }

    /**
     * For very negative x, Math.exp overflows to infinity and the result becomes 0.0, not NaN.
     */
    private static double sigmoid(double x) {
        return 1.0 / (1.0 + Math.exp(-x));
    }
}
