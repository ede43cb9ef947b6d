/*
 * Holds one double per UUID in a concurrent map, with an optional upper cap, an optional
 * percentage decay per call and optional negative values. Missing keys read as 0. Increase and
 * decrease create entries, while decreasePercent only changes entries that already exist. Each
 * update uses a per-key compute, so concurrent changes to the same UUID are applied one after
 * another.
 */
package anticheat;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 基于 UUID 的衰减计数器（线程安全）。
 *
 * 用于管理按玩家区分的累积值，
 * 支持自动衰减和阈值检测。
 *
 * 特性：
 * - 基于 UUID 的键值存储
 * - 可配置的最大值上限
 * - 每 tick 衰减百分比
 * - 线程安全的并发访问
 */
public final class UuidDecayCounter {
    // 存储的数值
    private final Map<UUID, Double> values = new ConcurrentHashMap<>();
    // 最大值上限
    private final double maxValue;
    // 每 tick 衰减的百分比
    private final double decreasePercentPerTick;
    // 是否允许负值
    private final boolean canGoNegative;

    /**
     * 创建衰减计数器
     * @param maxValue 最大值上限（<= 0 表示无上限）
     */
    public UuidDecayCounter(double maxValue) {
        // With maxValue at 0 or below, increase and set apply no cap.
        this(maxValue, 0.0, false);
    }

    /**
     * 创建带衰减的计数器
     * @param maxValue 最大值上限
     * @param decreasePercentPerTick 每 tick 衰减百分比（0.01 = 1%）
     */
    public UuidDecayCounter(double maxValue, double decreasePercentPerTick) {
        this(maxValue, decreasePercentPerTick, false);
    }

    /**
     * 创建完整配置的衰减计数器
     * @param maxValue 最大值上限
     * @param decreasePercentPerTick 每 tick 衰减百分比
     * @param canGoNegative 是否允许负值
     */
    public UuidDecayCounter(double maxValue, double decreasePercentPerTick, boolean canGoNegative) {
        this.maxValue = maxValue;
        this.decreasePercentPerTick = decreasePercentPerTick;
        this.canGoNegative = canGoNegative;
    }

    /**
     * 获取 UUID 对应的值
     */
    public double get(UUID playerId) {
        return values.getOrDefault(playerId, 0.0);
    }

    /**
     * 增加指定 UUID 的值
     */
    public void increase(UUID playerId, double amount) {
        values.compute(playerId, (id, current) -> {
            double value = current == null ? 0.0 : current;
            double result = value + amount;

            // The cap applies only here and in set. For example, with a cap of 10, a value of 8
            // plus 5 gives 13, which is stored as 10. The zero floor is not applied here, so a
            // negative amount can take the value below zero.
            if (maxValue > 0 && result > maxValue) {
                result = maxValue;
            }

            return result;
        });
    }

    /**
     * 设置指定 UUID 的值
     */
    public void set(UUID playerId, double value) {
        double processedValue = value;
        // Like increase, set applies only the cap and not the zero floor, so a negative value is
        // stored as given.
        if (maxValue > 0 && processedValue > maxValue) {
            processedValue = maxValue;
        }

        values.put(playerId, processedValue);
    }

    /**
     * 减少指定 UUID 的值
     */
    public void decrease(UUID playerId, double amount) {
        values.compute(playerId, (id, current) -> {
            double value = current == null ? 0.0 : current;
            // For example, 3 minus 5 gives 0 when negatives are off and -2 when they are on.
            double result = canGoNegative ? value - amount : Math.max(0.0, value - amount);
            return result;
        });
    }

    /**
     * 按百分比衰减指定 UUID 的值
     */
    public void decreasePercent(UUID playerId) {
        // With no decay configured, this does nothing and the stored value stays as it is.
        if (decreasePercentPerTick <= 0.0) {
            return;
        }

        values.computeIfPresent(playerId, (id, current) -> {
            // Zero and negative values are returned unchanged, so a negative value never decays
            // toward zero.
            if (current <= 0.0) {
                return current;
            }

            double multiplier = 1.0 - decreasePercentPerTick;
            // Each call multiplies the value once. For example, 10 at 5% becomes 9.5 and then
            // 9.025. When negatives are off, any result below 0.01 snaps to 0.
            double result = current * multiplier;
            if (!canGoNegative && result < 0.01) {
                result = 0.0;
            }

            return result;
        });
    }

    /**
     * 检查是否启用衰减
     */
    public boolean hasExponentialDecay() {
        return decreasePercentPerTick > 0.0;
    }

    /**
     * 获取衰减百分比设置
     */
    public double getDecayPercentPerTick() {
        return decreasePercentPerTick;
    }

    /**
     * 重置指定 UUID 的值
     */
    public void reset(UUID playerId) {
        // Removing the entry, rather than setting it to 0, makes get return 0 and lowers size.
        values.remove(playerId);
    }

    /**
     * 检查值是否超过阈值
     */
    public boolean exceeds(UUID playerId, double threshold) {
        // The test is strict, so a value equal to the threshold does not exceed it.
        return get(playerId) > threshold;
    }

    /**
     * 清空所有条目
     */
    public void clear() {
        values.clear();
    }

    /**
     * 获取条目数量
     */
    public int size() {
        return values.size();
    }

    /**
     * 获取所有条目（底层映射本身）
     */
    public Map<UUID, Double> getAll() {
        // This returns the live map, so writes made through it change the counter directly and
        // skip both the cap and the floor.
        return values;
    }
}
