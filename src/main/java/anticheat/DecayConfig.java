/*
 * Holds immutable decay settings: maximum, per-tick percent decrease, lower limit and a negativity
 * flag.
 */
package anticheat;

public final class DecayConfig {
    public static final class DecayParams {
        public final double maxValue, decreasePercentPerTick, minLimit;
        public final boolean canGoNegative;

        /**
         * Argument order differs from field order, because canGoNegative comes before minLimit.
         */
        public DecayParams(double maxValue, double decreasePercentPerTick, boolean canGoNegative, double minLimit) {
            this.maxValue = maxValue; this.decreasePercentPerTick = decreasePercentPerTick;
            this.canGoNegative = canGoNegative; this.minLimit = minLimit;
        }
    }

}
