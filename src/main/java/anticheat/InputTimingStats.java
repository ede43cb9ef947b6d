/*
 * Holds per-input-mode reference tables of input intervals in milliseconds, each paired with
 * cumulative probabilities, and derives the numbers a timing check compares against. quantilesFor
 * and cdfFor pick the matching pair of parallel arrays for a mode, and UNKNOWN or null fall back
 * to the keyboard-mouse tables. referenceMeanMs and estimateCdf walk such a pair to produce an
 * approximate mean interval and an interpolated cumulative probability. ksCriticalFor and
 * cvThresholdFor return mode-specific thresholds built from fixed constants and, for the first,
 * the sample count. Everything is static and the class cannot be instantiated.
 */
package anticheat;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Static-only holder; every table is built once at class initialisation from bit patterns passed
 * through Double.longBitsToDouble.
 */
public final class InputTimingStats {
    /**
     * Interval quantiles for touch input, in milliseconds. Each mode's interval array and its CDF
     * array are parallel: entry i of the CDF array is the cumulative probability at entry i here.
     * estimateCdf's bucket search expects the values in ascending order.
     */
    public static final double[] TOUCH_INTERVAL_QUANTILES_MS = new double[] {
            Double.longBitsToDouble(0x4c24a7d88dad6e72L ^ 0xc67a7d88dad6e72L), Double.longBitsToDouble(0x801257dc1a138929L ^ 0xc05457dc1a138929L), Double.longBitsToDouble(0x2c03c0467287d573L ^ 0x6c49c0467287d573L), Double.longBitsToDouble(0xc4a789c783ef1a58L ^ 0x84e889c783ef1a58L), Double.longBitsToDouble(0x1d1205d4ccbeb776L ^ 0x5d4105d4ccbeb776L), Double.longBitsToDouble(0x753fcbc09c660201L ^ 0x3567cbc09c660201L), Double.longBitsToDouble(0xb6b61c483e37049L ^ 0x4b3461c483e37049L), Double.longBitsToDouble(0x337ef8edcbc2821dL ^ 0x731ab8edcbc2821dL), Double.longBitsToDouble(0xd482e45e4d03ecdL ^ 0x4d226e45e4d03ecdL), Double.longBitsToDouble(0xa3d8e0b7d9eab59fL ^ 0xe3a800b7d9eab59fL), Double.longBitsToDouble(0x7c144a74455d3bdcL ^ 0x3c62ca74455d3bdcL)
    };

    /**
     * Cumulative probabilities matching TOUCH_INTERVAL_QUANTILES_MS index for index.
     * referenceMeanMs treats one minus the last entry as the probability mass lying beyond the
     * last quantile.
     */
    public static final double[] TOUCH_CDF_QUANTILES = new double[] {
            Double.longBitsToDouble(0xf25627044d10af87L ^ 0xcd225de50abebbfcL), Double.longBitsToDouble(0xc6134361319d4f13L ^ 0xf987398076335b68L), Double.longBitsToDouble(0x5abff37d50b60176L ^ 0x65166ae4c92f98ecL), Double.longBitsToDouble(0x2d6db97e66eec567L ^ 0x12d3012f8d6bdbdfL), Double.longBitsToDouble(0x837e5f3df9f8d2caL ^ 0xbcb0e76c127dcc72L), Double.longBitsToDouble(0x79fca210bf355e4cL ^ 0x46253b8926acc7d6L), Double.longBitsToDouble(0x5b69cc63e48f2595L ^ 0x648b433fcc7ae71aL), Double.longBitsToDouble(0xf32da1dcc7b82a4bL ^ 0xccca0fc8bd596de5L), Double.longBitsToDouble(0xa2de5558d0e93d56L ^ 0x9d358252ed999e81L), Double.longBitsToDouble(0x19c60fc5b1194a9L ^ 0x3e72069a3d77f2cfL), Double.longBitsToDouble(0x49e60007aad61b4L ^ 0x3b71ce14004c261aL)
    };

    public static final double[] CONTROLLER_INTERVAL_QUANTILES_MS = new double[] {
            Double.longBitsToDouble(0x5085ed84ae5b61e6L ^ 0x10cded84ae5b61e6L), Double.longBitsToDouble(0xb1cc48013ce8d02eL ^ 0xf18748013ce8d02eL), Double.longBitsToDouble(0xae0ffda3f133dfadL ^ 0xee40fda3f133dfadL), Double.longBitsToDouble(0xa707717fa2493b24L ^ 0xe756f17fa2493b24L), Double.longBitsToDouble(0xa756399adb9ce2beL ^ 0xe702399adb9ce2beL), Double.longBitsToDouble(0xba61bcef0dd88f02L ^ 0xfa36bcef0dd88f02L), Double.longBitsToDouble(0xe87a36c7855b96eeL ^ 0xa82136c7855b96eeL), Double.longBitsToDouble(0xc1249bf90c098f33L ^ 0x81441bf90c098f33L), Double.longBitsToDouble(0xea14c5b8defdceaeL ^ 0xaa71c5b8defdceaeL), Double.longBitsToDouble(0x3c4a7f2aaa75848aL ^ 0x7c209f2aaa75848aL), Double.longBitsToDouble(0xe3d70ddda72c26b4L ^ 0xa3a52ddda72c26b4L)
    };

    public static final double[] CONTROLLER_CDF_QUANTILES = new double[] {
            Double.longBitsToDouble(0xd9a40024bedf57fdL ^ 0xe6207ac5f9714386L), Double.longBitsToDouble(0x6a90482f670d2161L ^ 0x550ef07e8c883fd9L), Double.longBitsToDouble(0xdfadef50bd4d833bL ^ 0xe01c04d5a3f5d2d7L), Double.longBitsToDouble(0x73fad6bcaa262a9L ^ 0x38fe46eed41a3345L), Double.longBitsToDouble(0x134223545cb30685L ^ 0x2c928083568e7621L), Double.longBitsToDouble(0x27ad49982f473d52L ^ 0x1874d001b6dea4c8L), Double.longBitsToDouble(0x6a3ff7d543012ac2L ^ 0x55ddcaa5e0d620ffL), Double.longBitsToDouble(0xbd717c9203fb98d7L ^ 0x829620baf639178bL), Double.longBitsToDouble(0xe5f03e80257b7dcfL ^ 0xda1bbb9e9d2a964aL), Double.longBitsToDouble(0x935d38330c63c6f3L ^ 0xacb32c49ed2468e7L), Double.longBitsToDouble(0x3284fc70bd3af034L ^ 0xd6b5264c7dbb79aL)
    };

    public static final double[] KEYBOARD_MOUSE_INTERVAL_QUANTILES_MS = new double[] {
            Double.longBitsToDouble(0x98cab733cd359594L ^ 0xd88fb733cd359594L), Double.longBitsToDouble(0xc620fcddde81c90cL ^ 0x8668fcddde81c90cL), Double.longBitsToDouble(0x9de4c9d351232d06L ^ 0xddaf49d351232d06L), Double.longBitsToDouble(0xabf9116fb98dad45L ^ 0xebb6916fb98dad45L), Double.longBitsToDouble(0x2d0856012cc61713L ^ 0x6d5a56012cc61713L), Double.longBitsToDouble(0x8145cdd6f1d25db7L ^ 0xc110cdd6f1d25db7L), Double.longBitsToDouble(0xe6bb040ffaae8fd8L ^ 0xa6e3840ffaae8fd8L), Double.longBitsToDouble(0x1860ef37e9f72322L ^ 0x583d6f37e9f72322L), Double.longBitsToDouble(0xda27afb93b27dddL ^ 0x4dc05afb93b27dddL), Double.longBitsToDouble(0xdb5d1775e4b6525eL ^ 0x9b3a3775e4b6525eL), Double.longBitsToDouble(0xdce917e33b888677L ^ 0x9c87b7e33b888677L)
    };

    public static final double[] KEYBOARD_MOUSE_CDF_QUANTILES = new double[] {
            Double.longBitsToDouble(0xdd420925136a852cL ^ 0xe2c673c454c49157L), Double.longBitsToDouble(0x158570e4cb509ad5L ^ 0x2a1bc8b520d5846dL), Double.longBitsToDouble(0x1451a29af1d6fc2cL ^ 0x2be5d87bb678e857L), Double.longBitsToDouble(0x47a804c63ae650a5L ^ 0x786c7e277d4844deL), Double.longBitsToDouble(0xb6452da8e8b67266L ^ 0x8994c62df60e238aL), Double.longBitsToDouble(0xa6412df2cde845e7L ^ 0x999aa8ec75b9ae62L), Double.longBitsToDouble(0xfd3078caa8e97b8cL ^ 0xc2d34bf99bda48bfL), Double.longBitsToDouble(0x5ffb36276105b66eL ^ 0x601336276105b66eL), Double.longBitsToDouble(0x664153d468ee7945L ^ 0x59ad7b21aa61256cL), Double.longBitsToDouble(0xc45387484336d644L ^ 0xfbbd3f19a8b3c8fcL), Double.longBitsToDouble(0x7cd371cdfe127f5aL ^ 0x433cdfd984f338f4L)
    };

    /**
     * UNKNOWN reuses the keyboard-mouse array instances rather than copies, so a write to either
     * name changes both.
     */
    public static final double[] UNKNOWN_INTERVAL_QUANTILES_MS = KEYBOARD_MOUSE_INTERVAL_QUANTILES_MS;
    public static final double[] UNKNOWN_CDF_QUANTILES = KEYBOARD_MOUSE_CDF_QUANTILES;

    /**
     * Unmodifiable view of every InputMode constant, in declaration order.
     */
    public static final List<InputMode> ALL_MODES =
            Collections.unmodifiableList(Arrays.asList(InputMode.values()));

    private InputTimingStats() {}

    /**
     * Returns the shared static array itself, so a caller that writes into it changes the table
     * for all later calls. null, UNKNOWN and any mode without its own case all resolve to the
     * UNKNOWN tables.
     */
    public static double[] quantilesFor(InputMode mode) {
        // Checked before the switch because switching on a null enum throws NullPointerException.
        if (mode == null) return UNKNOWN_INTERVAL_QUANTILES_MS;
        switch (mode) {
            case TOUCH:
                return TOUCH_INTERVAL_QUANTILES_MS;
            case CONTROLLER:
                return CONTROLLER_INTERVAL_QUANTILES_MS;
            case KEYBOARD_MOUSE:
                return KEYBOARD_MOUSE_INTERVAL_QUANTILES_MS;
            case UNKNOWN:
            default:
                return UNKNOWN_INTERVAL_QUANTILES_MS;
        }
    }

    /**
     * Must stay in step with quantilesFor so that each mode gets a matching interval/CDF pair of
     * the same length.
     */
    public static double[] cdfFor(InputMode mode) {
        if (mode == null) return UNKNOWN_CDF_QUANTILES;
        switch (mode) {
            case TOUCH:
                return TOUCH_CDF_QUANTILES;
            case CONTROLLER:
                return CONTROLLER_CDF_QUANTILES;
            case KEYBOARD_MOUSE:
                return KEYBOARD_MOUSE_CDF_QUANTILES;
            case UNKNOWN:
            default:
                return UNKNOWN_CDF_QUANTILES;
        }
    }

    public static double ksCriticalFor(InputMode mode, int n) {
        // Critical distance shrinks with the square root of the sample size (at least 8 samples)
        double base = Double.longBitsToDouble(0x9d46d14b943a5e94L ^ 0xa2b313c4c812ab57L) / Math.sqrt(Math.max(8, n));
        // KEYBOARD_MOUSE and null keep this neutral scale of 1.0; only the three modes tested
        // below change it.
        double scale = 1.0;
        if (mode == InputMode.TOUCH) {
            scale = Double.longBitsToDouble(0xeccbe47730cea030L ^ 0xd32694d4e7c49d41L);
        } else {
            // The max(8, n) above means n values of 0 or below and any count under 8 all give the
            // same base, avoiding division by zero. Going from 8 to 32 samples halves the base,
            // since sqrt(32)/sqrt(8) is 2.
            if (mode == InputMode.CONTROLLER) {
                scale = Double.longBitsToDouble(0x88547922a2fe6d8fL ^ 0xb7a698650cea176eL);
            } else if (mode == InputMode.UNKNOWN) {
                scale = Double.longBitsToDouble(0x5183f2189a76e667L ^ 0x6e7307da152ace91L);
            }
        }
        // Lower bound on the result, so the critical distance stops shrinking once base times
        // scale falls below this floor, however large n gets.
        final double dSafe = Double.longBitsToDouble(0xdc717e82f64d1e02L ^ 0xe3bfc6d31dc800baL);
        return Math.max(dSafe, base * scale);
    }

    public static double cvThresholdFor(InputMode mode) {
        // A null mode gets its own constant here because the switch below would throw on null.
        if (mode == null) {
            return Double.longBitsToDouble(0x17fbf7f44d2ecf20L ^ 0x282e357b11063ae3L);
        }
        switch (mode) {
            case TOUCH:
                return Double.longBitsToDouble(0x71a643dece052871L ^ 0x4e7570edfd361b42L);
            case CONTROLLER:
                return Double.longBitsToDouble(0x1f72f72ac2b4e1b9L ^ 0x20ab6eb35b2d7823L);
            case KEYBOARD_MOUSE:
                return Double.longBitsToDouble(0x892c63d2e240217dL ^ 0xb6f9a15dbe68d4beL);
            case UNKNOWN:
            default:
                return Double.longBitsToDouble(0x14bfc7bc936a5a3aL ^ 0x2b6a0533cf42aff9L);
        }
    }

    /**
     * Builds the mean as a sum over buckets of probability mass times the bucket midpoint, with
     * the first bucket running from 0. For example, quantiles [10, 20] with CDF [0.5, 1.0] give
     * 0.5×5 + 0.5×15 = 10 and no tail.
     */
    public static double referenceMeanMs(InputMode mode) {
        final double[] quantiles = quantilesFor(mode);
        final double[] cdf = cdfFor(mode);
        double mean = 0.0;
        double previousValue = 0.0;
        double previousCdf = 0.0;
        for (int m = 0; m < quantiles.length; ++m) {
            // probability mass of the bucket times its midpoint
            final double d = cdf[m] - previousCdf;
            // A CDF value lower than the one before it would make d negative and pull the mean
            // down, so the tables are expected to be non-decreasing.
            mean += d * (previousValue + quantiles[m]) * 0.5;
            previousValue = quantiles[m];
            previousCdf = cdf[m];
        }
        // remaining tail mass beyond the last quantile
        final double v = (1.0 - previousCdf) * (previousValue + previousValue * 1.5);
        mean += v * Double.longBitsToDouble(0xd73b414a2e38aa35L ^ 0xe8db414a2e38aa35L);
        // Clamped so that the result is at least 1.0, even when the tables sum to zero or less.
        return Math.max(1.0, mean);
    }

    /**
     * Evaluate the mode-specific CDF at the given interval by linear interpolation between quantiles.
     */
    public static double estimateCdf(InputMode mode, double normalizedInterval) {
        // An input at or below the first quantile returns cdf[0], and an input above the last
        // returns the final CDF entry. For example, quantiles [10, 20] with CDF [0.2, 0.6] and an
        // input of 15 give t = 0.5 and a result of 0.4.
        final double[] quantiles = quantilesFor(mode);
        final double[] cdf = cdfFor(mode);
        final double edge = quantiles[0];
        if (normalizedInterval <= edge) return cdf[0];

        // Scans for the first quantile at or above the input, which only picks the correct bucket
        // when the quantiles ascend.
        for (int i = 1; i < quantiles.length; ++i) {
            final double upper = quantiles[i];
            if (normalizedInterval <= upper) {
                final double lower = quantiles[i - 1];
                final double span = upper - lower;
                // Two equal adjacent quantiles give a zero span, so t is forced to 0 rather than
                // dividing by zero, and the lower CDF value is returned.
                final double t = (span <= 0.0) ? 0.0 : ((normalizedInterval - lower) / span);
                return cdf[i - 1] + t * (cdf[i] - cdf[i - 1]);
            }
        }
        // Reached only when the input exceeds every quantile, and the CDF saturates at its last
        // entry.
        return cdf[cdf.length - 1];
    }
}
