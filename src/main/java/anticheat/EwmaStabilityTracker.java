package anticheat;

/**
 * 指数加权移动平均（EWMA）稳定性追踪器。
 *
 * 用于跟踪和分析数值序列的稳定性。
 * 使用双时间窗口（短期/长期）计算指数移动平均，
 * 并通过比较短期/长期趋势来判断稳定性。
 *
 * 算法：
 * - 短期 EWMA: alpha = 0.14 (约 7 个采样点)
 * - 长期 EWMA: alpha = 0.006 (约 166 个采样点)
 * - 稳定性 = |短期 - 长期| / |短期|
 *
 * 当稳定性指标较低时，表示数值变化平滑，
 * 较高时表示数值变化剧烈。
 */
public final class EwmaStabilityTracker {
    // 短期 EWMA 的 alpha 系数（权重）
    private final double shortTermAlpha;
    // 长期 EWMA 的 alpha 系数（权重）
    private final double longTermAlpha;
    // 短期 EWMA 值
    private double shortTerm;
    // 长期 EWMA 值
    private double longTerm;
    // 是否已初始化
    private boolean initialized = false;

    /**
     * 创建默认的 EWMA 追踪器
     * 使用默认的 alpha 值：短期 0.14，长期 0.006
     */
    public EwmaStabilityTracker() {
        this(0.14, 0.006);
    }

    /**
     * 创建自定义 alpha 的 EWMA 追踪器
     */
    public EwmaStabilityTracker(double shortTermAlpha, double longTermAlpha) {
        this.shortTermAlpha = shortTermAlpha;
        this.longTermAlpha = longTermAlpha;
    }

    /**
     * 更新追踪器
     * 首次调用时初始化，之后使用 EWMA 公式更新
     *
     * @param value 新的采样值
     */
    public synchronized void update(double value) {
        if (!initialized) {
            // The first sample seeds both averages, so the stability value starts at 0 instead of
            // climbing up from zero.
            shortTerm = value;
            longTerm = value;
            initialized = true;
        } else {
            // 短期 EWMA 更新：short = alpha * value + (1-alpha) * short
            shortTerm = (shortTermAlpha * value) + ((1.0 - shortTermAlpha) * shortTerm);
            // 长期 EWMA 更新：long = alpha * value + (1-alpha) * long
            longTerm = (longTermAlpha * value) + ((1.0 - longTermAlpha) * longTerm);
        }
    }

    /**
     * 获取短期 EWMA 值
     */
    public synchronized double getShortTerm() {
        return shortTerm;
    }

    /**
     * 获取长期 EWMA 值
     */
    public synchronized double getLongTerm() {
        return longTerm;
    }

    /**
     * 获取稳定性指标（越低越稳定）
     * 计算公式：|短期 - 长期| / |短期|
     */
    public synchronized double getStability() {
        if (!initialized) {
            // Before any update this reports 0, which isStable treats as stable.
            return 0.0;
        }
        double denominator = Math.abs(shortTerm);
        // 分母过小时视为极不稳定
        if (denominator < 1e-9) {
            // When the short-term value is near zero the ratio is undefined. Infinity makes
            // isStable return false.
            return Double.POSITIVE_INFINITY;
        }
        // Example: short 11, long 10 gives 1/11 ≈ 0.091, below 0.1, so the series counts as
        // stable.
        return Math.abs(shortTerm - longTerm) / denominator;
    }

    /**
     * 稳定性指标低于 0.1 时视为稳定
     */
    public synchronized boolean isStable() {
        return getStability() < 0.1;
    }

    /**
     * 重置追踪器到未初始化状态
     */
    public synchronized void reset() {
        shortTerm = 0.0;
        longTerm = 0.0;
        initialized = false;
    }
}
