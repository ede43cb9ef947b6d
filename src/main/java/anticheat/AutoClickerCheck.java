package anticheat;

import com.alpha.ghostac.Main;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.player.PlayerQuitEvent;

public class AutoClickerCheck extends AbstractCheck {

    private static final int MIN_SAMPLES = 30;
    private static final int MAX_SAMPLES = 80;
    private static final long EVAL_COOLDOWN_MS = 500L;
    private static final long MIN_DELTA_MS = 20L;
    private static final long MAX_DELTA_MS = 500L;

    private static double lastKsStatistic;
    private static double lastCoefficientOfVariation;
    private static double lastMeanInterval;

    private static final long STALE_SWING_MS = 1500L;
    private static double lastSeverity;

    private static final int REQUIRED_FRESH_SAMPLES = 15;

    private final Map<UUID, ClickTimeline> timelines = new ConcurrentHashMap<>();
    private final FalsePositiveFilter falsePositiveFilter;

    private static final String[] decodedStrings = {
        new String(decodeString(""), StandardCharsets.UTF_8),
        new String(decodeString(""), StandardCharsets.UTF_8),
        new String(decodeString(""), StandardCharsets.UTF_8),
        new String(decodeString(""), StandardCharsets.UTF_8),
        new String(decodeString(""), StandardCharsets.UTF_8)
    };

    /** Create an auto-clicker check and resolve the shared false-positive filter. */
    public AutoClickerCheck() {
        this.falsePositiveFilter = Main.getInstance().getFalsePositiveFilter();
    }

    /** Return the configured auto-clicker check name. */
    @Override public String getCheckName() { return decodedStrings[0]; }
    /** Return the check category label. */
    @Override public String getCategory() { return decodedStrings[1]; }

    /**
     * Record a Bedrock swing unless the player is digging or recently broke or placed a block
     * (packet time preferred, else wall clock); otherwise the player's timeline is discarded.
     */
    public void recordSwing(Player player, PlayerData data, long packetTime) {
        if (player == null || data == null || !data.isBedrockPlayer()) return;
        long now = System.currentTimeMillis();
        if (!data.isDigging() && now - data.getLastBlockBreak() >= 1200) {
            if (!data.wasBlockBrokenRecently()
                    && !data.wasBlockPlacedRecently()) {
                long stamp = packetTime > 0L ? packetTime : now;
                timelines.computeIfAbsent(player.getUniqueId(), k -> new ClickTimeline()).record(stamp);
                return;
            }
        }
        timelines.remove(player.getUniqueId());
    }

    /** Clear cached click timelines when a player disconnects. */
    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        timelines.remove(event.getPlayer().getUniqueId());
    }

    /** Evaluate rolling click-interval samples for machine-like timing consistency. */
    @Override
    public void handleCheck(Player player, PlayerData data, Object packet) {
        if (data == null) return;
        if (!data.isBedrockPlayer()) return;

        ClickTimeline timeline = timelines.get(player.getUniqueId());
        if (timeline == null || System.currentTimeMillis() - timeline.lastSwingTime() > STALE_SWING_MS) {
            // No recent swings: let the buffer decay
            data.decrementBuffer(decodedStrings[0], 0.4);
            return;
        }

        List<Long> attackDeltas = timeline.snapshot();
        if (attackDeltas.size() < MIN_SAMPLES) {
            data.decrementBuffer(decodedStrings[0], 0.4);
            return;
        }
        long now = System.currentTimeMillis();
        long lastCheckTime = data.getLastBedrockAutoClickerEvaluation();
        if (now - lastCheckTime < EVAL_COOLDOWN_MS) return;

        if (!timeline.consumeFresh(REQUIRED_FRESH_SAMPLES)) return;

        data.setLastBedrockAutoClickerEvaluation(now);

        List<Double> intervals = new ArrayList<>();
        for (Long s : attackDeltas) {
            if (s != null) {
                long sample = s;
                if (sample >= MIN_DELTA_MS && sample <= MAX_DELTA_MS) {
                    intervals.add(s.doubleValue());
                }
            }
        }

        if (intervals.size() < MIN_SAMPLES) {
            data.decrementBuffer(decodedStrings[0], 0.4);
            return;
        }

        InputMode mode = data.getBedrockInputMode();
        double ksStat = computeKsStatistic(intervals, mode);
        double critical = InputTimingStats.ksCriticalFor(mode, intervals.size());
        double cv = computeCoefficientOfVariation(intervals);
        boolean debounceLike = mode == InputMode.CONTROLLER && cv < 0.08;
        double doubleTapBurst = longestConsistentRun(intervals, mode);

        double meanInterval = 0.0;
        for (double d : intervals) {
            meanInterval += d;
        }
        meanInterval = meanInterval / intervals.size();
        double cps = 1000.0 / Math.max(1.0, meanInterval);
        boolean rateEvaluated = cps >= 8.0;
        boolean constantLike = cv < 0.07 && rateEvaluated;

        double severity = 0.0;
        if (rateEvaluated && doubleTapBurst > burstThresholdFor(mode)) {
            severity = Math.max(severity, 0.75);
        }
        if (rateEvaluated && debounceLike) {
            if (ksStat > critical) {
                severity = Math.max(severity, 0.85);
            }
        }
        if (constantLike) {
            severity = Math.max(severity, 0.85);
        }
        if (cps >= 22.0) {
            severity = 1.0;
        }
        if (severity <= 0.0) {
            data.decrementBuffer(decodedStrings[0], 0.3);
            return;
        }
        FalsePositiveFilter.FilterResult result = falsePositiveFilter.evaluate(player, data.platformKey(decodedStrings[2]), severity, decodedStrings[3]);
        if (result.shouldFilter) {
            data.decrementBuffer(decodedStrings[0], 0.4);
            return;
        }
        double confidence = result.adjustedConfidence;
        double corroborationBoost = 0.0;
        if (data.getBuffer(decodedStrings[2]) > 2.5) {
            corroborationBoost = 0.3;
        }
        double inc = 0.9 + Math.max(0.0, confidence - 0.5) * 0.8 + corroborationBoost;
        data.incrementBuffer(decodedStrings[0], inc);
        if (data.getBuffer(decodedStrings[0]) > 6.0) {
            String format = decodedStrings[4];
            Object[] args = new Object[7];
            args[0] = mode.tag();
            args[1] = ksStat;
            args[2] = critical;
            args[3] = cv;
            args[4] = cps;
            args[5] = doubleTapBurst;
            args[6] = intervals.size();
            String details = String.format(format, args);
            Main plugin = Main.getInstance();
            if (plugin != null) {
                String alert = decodedStrings[0];
                plugin.sendAlert(player, alert, details, null);
            }
            data.setBuffer(decodedStrings[0], 4.0);
        }
        BedrockTouchHandler.touchBedrock(data, decodedStrings[2], severity);
    }

    /** Compute the KS-like distance between observed click intervals and the configured mode reference. */
    private double computeKsStatistic(List<Double> samples, InputMode mode) {
        List<Double> sorted = new ArrayList<>(samples);
        Collections.sort(sorted);
        int n = sorted.size();

        double sum = 0;
        for (Object sample : sorted) {
            double sampleValue = (double) sample;
            sum = sum + sampleValue;
        }
        double mean = sum / n;
        double safeMean = mean;
        if (safeMean < 0.01) {
            safeMean = 0.01;
        }

        double referenceMean = InputTimingStats.referenceMeanMs(mode);
        double maxDiff = 0.0;
        for (int i = 0; i < n; i++) {
            double empirical = (double) (i + 1) / n;
            // Rescale the sample so its mean matches the mode's reference distribution
            double normalized = (double) sorted.get(i) / safeMean * referenceMean;
            double theoretical = InputTimingStats.estimateCdf(mode, normalized);
            double diff = Math.abs(empirical - theoretical);
            if (diff > maxDiff) {
                maxDiff = diff;
            }
        }
        return maxDiff;
    }

    /** Compute coefficient of variation across click intervals. */
    private double computeCoefficientOfVariation(List<Double> samples) {
        OptionalDouble od = samples.stream().mapToDouble(Double::doubleValue).average();
        double mean = od.orElse(0.0);
        if (mean <= 0.0) return Double.MAX_VALUE;

        double var = 0.0;
        for (double s : samples) {
            double d = s - mean;
            var = var + d * (s - mean);
        }
        double std = Math.sqrt(var / samples.size());
        return std / mean;
    }

    /** Longest-run length above which consistent clicking counts as suspicious for the given input mode. */
    private double burstThresholdFor(InputMode mode) {
        if (mode == InputMode.TOUCH) {
            return 20.0;
        } else if (mode == InputMode.CONTROLLER) {
            return 24.0;
        }
        return 16.0;
    }

    /** Length of the longest run of intervals staying within a relative tolerance of the run's first interval. */
    private double longestConsistentRun(List<Double> intervals, InputMode mode) {
        if (intervals.size() < 10) {
            return 0.0;
        }
        double tolerancePct;
        if (mode == InputMode.CONTROLLER) {
            tolerancePct = 0.07;
        } else {
            tolerancePct = 0.1;
        }
        int best = 0;
        int current = 0;
        double reference = intervals.get(0);
        for (double interval : intervals) {
            double deviation = Math.abs(interval - reference);
            double window = reference * tolerancePct;
            if (deviation <= window) {
                current++;
            } else {
                if (current > best) {
                    best = current;
                }
                current = 1;
                reference = interval;
            }
            if (current > best) {
                best = current;
            }
        }
        return best;
    }

    private static byte[] decodeString(String encoded) {
        byte[] buffer = Base64.getDecoder().decode(encoded);
        int len = buffer.length;
        byte[] key = new byte[16];
        int seed = -190786308;
        for (int i = 0; i < 16; i++) {
            seed = (seed * 1103515245) + 12345;
            key[i] = (byte) (seed >>> 24);
        }
        for (int i = 0; i < len; i++) {
            buffer[i] ^= key[i % 16];
        }
        return buffer;
    }

    private static final class ClickTimeline {
        private final Deque<Long> intervals = new ArrayDeque<>();
        private long lastTimestamp;
        private int freshCount;

        synchronized void record(long timestamp) {
            if (lastTimestamp > 0) {
                long delta = timestamp - lastTimestamp;
                if (delta > STALE_SWING_MS) {
                    // A long pause starts a new timeline
                    intervals.clear();
                    freshCount = 0;
                } else if (delta > 0) {
                    intervals.addLast(delta);
                    freshCount++;
                    while (intervals.size() > MAX_SAMPLES) {
                        intervals.removeFirst();
                    }
                }
            }
            lastTimestamp = timestamp;
        }

        synchronized boolean consumeFresh(int min) {
            if (freshCount < min) {
                return false;
            }
            freshCount = 0;
            return true;
        }

        synchronized long lastSwingTime() {
            return lastTimestamp;
        }

        synchronized List<Long> snapshot() {
            return new ArrayList<>(intervals);
        }
    }
}
