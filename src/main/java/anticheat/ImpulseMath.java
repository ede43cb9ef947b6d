/*
 * Static helpers that test a vertical value against fixed inclusive bands, and that summarise the
 * first count entries of a sample buffer by range and average. The band checks each compare y to a
 * lower bound first and then to an upper bound. lockedImpulse and lockedForcedAscent combine
 * spread and mean with a minimum sample count to flag values held nearly constant.
 */
package anticheat;

public final class ImpulseMath
{
    public static double MIN_IMPULSE_Y;
    public static double MAX_IMPULSE_Y;
    public static double HIGH_IMPULSE_Y;
    public static double BLATANT_IMPULSE_Y;
    public static double LOCK_SPREAD;
    public static double FORCED_MEAN_Y;

    private ImpulseMath()
    {
    }

    public static boolean isImpulseRange(double y)
    {
        // Both bounds are inclusive, and a NaN y fails every comparison, so it returns false.
        double minYAmp = Double.longBitsToDouble(0xdace1c87aab49cfeL ^ 0xe5023472683bc0d7L);
        if (y >= minYAmp)
        {
            double maxYAmp = Double.longBitsToDouble(0x8f35b52f8e4249b2L ^ 0xb0cdb52f8e4249b2L);
            if (y <= maxYAmp)
            {
                return true;
            }
        }
        return false;
    }

    public static boolean isHighImpulse(double y)
    {
        // This is the same inclusive band test as isImpulseRange, with its own pair of bounds.
        double highMinYAmp = Double.longBitsToDouble(0x53a7b786b21d6fbeL ^ 0x6c7484b5812e5c8dL);
        if (y >= highMinYAmp)
        {
            if (y <= Double.longBitsToDouble(0x31bcd6d4f0ba0c3cL ^ 0xe44d6d4f0ba0c3cL))
                return true;
        }
        return false;
    }

    public static boolean isBlatantImpulse(double y)
    {
        double blatantMin = Double.longBitsToDouble(0x501bda28cbb84a20L ^ 0x6ffa43b15221d3baL);
        // Every path assigns res, and a y below the lower bound, above the upper bound, or NaN
        // leaves it false.
        boolean res;
        if (y >= blatantMin)
        {
            double blatantMax = Double.longBitsToDouble(0xa7254996e06dd8a5L ^ 0x98dd4996e06dd8a5L);
            if (y <= blatantMax)
            {
                res = true;
            } else
                res = false;
        } else
            res = false;
        return res;
    }

    public static double spread(double[] arr, int count)
    {
        // Only the first count entries are read, so count must not exceed arr.length. For example,
        // {0.40, 0.42, 0.41} with count 3 gives a minimum of 0.40, a maximum of 0.42 and a result
        // of about 0.02.
        if (arr != null && count >= 2)
        {
            double minVal = arr[0];
            double maxVal = arr[0];
            for (int i = 1; i < count; i++)
            {
                double val = arr[i];
                if (val < minVal)
                    minVal = val;
                if (val > maxVal)
                    maxVal = val;
            }
            return maxVal - minVal;
        }
        // too few samples: positive infinity
        return Double.longBitsToDouble(0x95dde0a48f13236eL ^ 0xea2de0a48f13236eL);
    }

    public static boolean lockedImpulse(double[] arr, int count)
    {
        // At least three samples are needed, and with fewer, spread is never called. The samples
        // count as locked when their max minus min is within a fixed tolerance.
        if (count >= 3 && spread(arr, count) <= Double.longBitsToDouble(0x415b5b567619d6cdL ^ 0x7eeab0d368a18721L))
            return true;
        return false;
    }

    public static double mean(double[] arr, int count)
    {
        double sum;
        // A null array or a non-positive count returns 0.0 instead of dividing by zero. For
        // example, {1, 2, 3} with count 3 gives 6 / 3 = 2.0.
        if (arr == null || count <= 0)
        {
            return 0.0;
        }
        sum = 0.0;
        for (int i = 0; i < count; i++)
        {
            double inc = sum;
            inc += arr[i];
            sum = inc;
        }
        return sum / (double) count;
    }

    public static boolean lockedForcedAscent(double[] arr, int count)
    {
        // This needs four samples, one more than lockedImpulse.
        if (count < 4)
        {
            return false;
        }

        double spread = spread(arr, count);

        // The average is only computed once the range test passes, and both the tight range and
        // the minimum average must hold.
        if (spread <= Double.longBitsToDouble(0xbe7f69a53459d91fL ^ 0x81ce82202ae188f3L))
        {
            double mean = mean(arr, count);
            if (mean >= Double.longBitsToDouble(0x50611c6d0c87e602L ^ 0x6fb0f7e8123fb7eeL))
                return true;
        }
        return false;
    }
}
