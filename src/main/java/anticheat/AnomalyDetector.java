package anticheat;

import com.alpha.ghostac.Main;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class AnomalyDetector {
    private final Main plugin;
    private final ConcurrentHashMap<UUID, MetricData> playerMetrics;

    private static double baseline;
    private static double scale;
    private static final Set<Set<String>> allowedPairs;
    private static final String[] strings = {
            // 0
            new String(decode55(""), StandardCharsets.UTF_8),
            // 1
            new String(decode55(""), StandardCharsets.UTF_8),
            // 2
            new String(decode55(""), StandardCharsets.UTF_8),
            // 3
            new String(decode55(""), StandardCharsets.UTF_8),
            // 4
            new String(decode55(""), StandardCharsets.UTF_8),
            // 5
            new String(decode55(""), StandardCharsets.UTF_8),
            // 6
            new String(decode55(""), StandardCharsets.UTF_8),
            // 7
            new String(decode55(""), StandardCharsets.UTF_8),
            // 8
            new String(decode55(""), StandardCharsets.UTF_8),
            // 9
            new String(decode55(""), StandardCharsets.UTF_8),
            // 10
            new String(decode55(""), StandardCharsets.UTF_8),
            // 11
            new String(decode55(""), StandardCharsets.UTF_8),
    };

    static {
        // Metric pairs skipped by the correlation check
        allowedPairs = Set.of(
                Set.of(strings[2], strings[3])
        );
    }

    public AnomalyDetector(Main plugin) {
        this.plugin = plugin;
        this.playerMetrics = new ConcurrentHashMap<>();
    }

    public void recordMetric(Player player, String metric, double value) {
        if (!plugin.isAnticheatEnabled()) return;
        UUID playerId = player.getUniqueId();
        MetricData data = playerMetrics.computeIfAbsent(playerId, k -> new MetricData());
        synchronized (data) {
            data.metrics.computeIfAbsent(metric, k -> new ArrayList<>()).add(value);

            List<Double> values = data.metrics.get(metric);
            if (values.size() > 100) {
                values.remove(0);
            }

            int minimumSamples = Math.max(40, plugin.getConfig().getInt(strings[0], 40));
            if (values.size() >= minimumSamples) {
                double median = median(values);
                double mad = medianAbsoluteDeviation(values, median);
                double robustStdDev = plugin.getConfig().getDouble(strings[1], 1.0);
                robustStdDev = Math.max(mad, robustStdDev);

                double anomalyScore = 0.6745 * Math.abs(value - median) / robustStdDev;

                // Cap the score
                anomalyScore = Math.min(anomalyScore, 30.0);

                if (Double.isFinite(anomalyScore) && anomalyScore > 4.5) {
                    data.anomalies.compute(metric, (k, v) -> v == null ? 1 : v + 1);

                    long independentMetrics = data.anomalies.entrySet().stream()
                            .filter(e -> e.getValue() != null && e.getValue() >= 3)
                            .count();

                    int count = data.anomalies.get(metric);

                    if (count > 25 && independentMetrics >= 2) {
                        long now = System.currentTimeMillis();
                        long lastAlert = data.lastAlertTime.getOrDefault(metric, 0L);

                        if (now - lastAlert > 30000) {
                            PlayerData playerData = plugin.getData(player);
                            if (playerData != null) {
                                String category;
                                if (metric.startsWith(strings[2]) ||
                                        metric.startsWith(strings[3]) ||
                                        metric.startsWith(strings[4])) {
                                    category = strings[5];
                                } else {
                                    category = null;
                                }

                                plugin.sendAlert(player, strings[6],
                                        String.format(strings[7], metric, anomalyScore), null, category);
                            }

                            data.lastAlertTime.put(metric, now);
                        }

                        data.anomalies.put(metric, 0);
                    }
                }
            }

            if (data.metrics.size() >= 3 && values.size() % 10 == 0) {
                Map<String, List<Double>> snapshot = copySnapshot(data.metrics);

                if (plugin.getAsyncCheckProcessor() != null) {
                    plugin.getAsyncCheckProcessor().submitHeavyCheck(() -> {
                        checkCorrelations(playerId, snapshot);
                    });
                } else {
                    checkCorrelations(playerId, snapshot);
                }
            }
        }
    }

    private Map<String, List<Double>> copySnapshot(Map<String, List<Double>> metrics) {
        Map<String, List<Double>> snapshot = new HashMap<>();
        for (Map.Entry<String, List<Double>> entry : metrics.entrySet()) {
            snapshot.put(entry.getKey(), new ArrayList<>(entry.getValue()));
        }
        return snapshot;
    }

    private void checkCorrelations(UUID playerId, Map<String, List<Double>> metrics) {
        MetricData data = playerMetrics.get(playerId);
        if (data == null || metrics.size() < 3) return;

        String[] metricNames = metrics.keySet().toArray(new String[0]);

        for (int i = 0; i < metricNames.length; i++) {
            for (int j = i + 1; j < metricNames.length; j++) {

                if (allowedPairs.contains(Set.of(metricNames[i], metricNames[j]))) {
                    continue;
                }

                List<Double> values1 = metrics.get(metricNames[i]);
                List<Double> values2 = metrics.get(metricNames[j]);

                if (values1 != null && values2 != null &&
                        values1.size() >= 40 && values2.size() >= 40) {

                    double correlation = pearsonCorrelation(values1, values2);

                    if (Double.isFinite(correlation) &&
                            Math.abs(correlation) > 0.95) {

                        String key = "corr_" + metricNames[i] + "_" + metricNames[j];
                        long now = System.currentTimeMillis();

                        boolean shouldAlert;
                        synchronized (data) {
                            int count = data.anomalies.merge(key, 1, Integer::sum);
                            long lastAlert = data.lastAlertTime.getOrDefault(key, 0L);
                            shouldAlert = count >= 3 && (now - lastAlert) > 60000;

                            if (shouldAlert) {
                                data.lastAlertTime.put(key, now);
                                data.anomalies.put(key, 0);
                            }
                        }

                        if (shouldAlert) {
                            String formattedCorr = String.format(strings[8], metricNames[i], metricNames[j], correlation);
                            String feature1 = metricNames[i];
                            String feature2 = metricNames[j];

                            Main mainPlugin = plugin;
                            AsyncTasks.run(mainPlugin, () -> {
                                Player p = Bukkit.getPlayer(playerId);
                                if (p != null && p.isOnline()) {
                                    PlayerData pd = plugin.getData(p);
                                    if (pd != null) {
                                        String category;

                                        if (feature1.contains(strings[9]) || feature1.contains(strings[10]) ||
                                                feature2.contains(strings[9]) || feature2.contains(strings[10])) {
                                            category = strings[11];
                                        } else {
                                            category = strings[6];
                                        }

                                        plugin.sendAlert(p, category, formattedCorr, null);
                                    }
                                }
                            });
                        }
                    }
                }
            }
        }
    }

    private double pearsonCorrelation(List<Double> x, List<Double> y) {
        if (x.size() != y.size() || x.size() < 40) return 0;

        double meanX = x.stream().mapToDouble(Double::doubleValue).average().orElse(0);
        double meanY = y.stream().mapToDouble(Double::doubleValue).average().orElse(0);

        double numerator = 0, sumXX = 0, sumYY = 0;
        for (int i = 0; i < x.size(); i++) {
            double dx = x.get(i) - meanX;
            double dy = y.get(i) - meanY;
            numerator += dx * dy;
            sumXX += dx * dx;
            sumYY += dy * dy;
        }

        double eps = 1e-8;
        if (sumXX < eps || sumYY < eps) return 0;

        return numerator / Math.sqrt(sumXX * sumYY);
    }

    private double median(List<Double> values) {
        List<Double> sorted = new ArrayList<>(values);
        sorted.sort(Double::compareTo);
        int middle = sorted.size() / 2;

        if (sorted.size() % 2 == 0) {
            return (sorted.get(middle - 1) + sorted.get(middle)) * 0.5;
        }

        return sorted.get(middle);
    }

    private double medianAbsoluteDeviation(List<Double> values, double median) {
        List<Double> deviations = new ArrayList<>(values.size());
        for (double value : values) {
            deviations.add(Math.abs(value - median));
        }
        return median(deviations);
    }

    public void cleanup(UUID playerId) {
        playerMetrics.remove(playerId);
    }

    private static byte[] decode55(String b64) {
        byte[] data = Base64.getDecoder().decode(b64);
        int len = data.length;
        byte[] key = new byte[16];
        int seed = 1326308741;
        for (int i = 0; i < key.length; i++) {
            seed = seed * 1103515245 + 12345;
            key[i] = (byte) (seed >>> 24);
        }
        for (int i = 0; i < len; i++) {
            data[i] ^= key[i % key.length];
        }
        return data;
    }

    private static class MetricData {
        Map<String, List<Double>> metrics = new HashMap<>();
        Map<String, Integer> anomalies = new HashMap<>();
        Map<String, Long> lastAlertTime = new HashMap<>();
    }
}
