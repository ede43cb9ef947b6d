package anticheat;

import com.alpha.ghostac.Main;

import org.bukkit.entity.Player;

/**
 * Second look at a statistical flag before it is acted on. Situations in which the flag cannot
 * be trusted at all (teleport, a check exemption, the low-TPS pause) filter it out; conditions
 * that make timing and aim noisy (lag spikes, an unstable or slow connection, jitter, touch or
 * controller input, knockback) lower its confidence, and a flag left below the minimum
 * confidence is filtered too. Main owns one filter.
 */
public final class FalsePositiveFilter {

    /** Flags whose adjusted confidence stays below this are filtered. */
    private static final double MIN_CONFIDENCE = 0.4;
    /** Round trip (ms) above which confidence falls, by 0.1 per further 100 ms, to half at most. */
    private static final int HIGH_PING_MS = 250;
    /** Ping variance above which the connection counts as jittery. */
    private static final double HIGH_JITTER = 50.0;

    private final Main plugin;

    public FalsePositiveFilter(Main plugin) {
        this.plugin = plugin;
    }

    /** {@link #evaluate(Player, PlayerData, String, double, String)} with the player's data. */
    public FilterResult evaluate(Player player, String check, double confidence, String reason) {
        PlayerData data = player == null ? null : plugin.getData(player);
        return evaluate(player, data, check, confidence, reason);
    }

    /**
     * Judges a flag of {@code check} raised with {@code confidence} (0 to 1) for {@code reason}.
     */
    public FilterResult evaluate(Player player, PlayerData data, String check, double confidence, String reason) {
        if (!Double.isFinite(confidence)) {
            return filtered(check, 0.0, reason);
        }
        double adjusted = Math.max(0.0, Math.min(1.0, confidence));
        if (plugin.isTpsPauseActive()) {
            return filtered(check, adjusted, reason);
        }
        if (player != null && check != null && ExemptionManager.isCheckExempt(player.getUniqueId(), check)) {
            return filtered(check, adjusted, reason);
        }
        if (data != null) {
            if (data.isTeleportExempt() || data.isTeleportSettling()) {
                return filtered(check, adjusted, reason);
            }
            if (data.isLagSpiking()) adjusted *= 0.5;
            if (data.isConnectionUnstable()) adjusted *= 0.75;
            int ping = data.getTransactionPing();
            if (ping > HIGH_PING_MS) {
                adjusted *= Math.max(0.5, 1.0 - (ping - HIGH_PING_MS) / 1000.0);
            }
            if (data.getPingVariance() > HIGH_JITTER) adjusted *= 0.85;
            if (data.isBedrockPlayer() || data.isMobile()) adjusted *= 0.9;
            if (data.wasRecentlyDamaged() || data.isVelocityExempt()) adjusted *= 0.85;
        }
        if (adjusted < MIN_CONFIDENCE) {
            return filtered(check, adjusted, reason);
        }
        return new FilterResult(false, adjusted);
    }

    private FilterResult filtered(String check, double adjusted, String reason) {
        ConfigManager config = plugin.getConfigManager();
        if (config != null && config.isDebugMode()) {
            plugin.getLogger().info("Filtered " + check + " (" + reason + ") at confidence "
                    + String.format("%.2f", adjusted));
        }
        return new FilterResult(true, adjusted);
    }

    /** Outcome of {@link #evaluate}: whether to drop the flag, and the confidence to use if not. */
    public static final class FilterResult {
        public final boolean shouldFilter;
        public final double adjustedConfidence;

        public FilterResult(boolean shouldFilter, double adjustedConfidence) {
            this.shouldFilter = shouldFilter;
            this.adjustedConfidence = adjustedConfidence;
        }
    }
}
