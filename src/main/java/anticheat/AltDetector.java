package anticheat;

import com.alpha.ghostac.Main;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class AltDetector {

    private final Main plugin;
    private final BaselineManager sessionTracker;
    private final Map<UUID, IpHistory> ipHistories;
    private final File dataFile;
    private FileConfiguration config;

    private static final long CHECK_INTERVAL_MINUTES = 30L;
    private static final long ONE_DAY_MILLIS = 86_400_000L;
    private static double SIMILARITY_THRESHOLD;

    // Encoded strings, decoded at class load
    private static final String[] MESSAGES = {
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8)
    };

    public AltDetector(Main plugin, BaselineManager sessionTracker) {
        this.plugin = plugin;
        this.sessionTracker = sessionTracker;
        this.ipHistories = new ConcurrentHashMap<>();
        this.dataFile = PluginFiles.dataFile(plugin, "alt_correlation.yml");

        loadHistory();
    }

    public void onPlayerJoin(Player player) {
        UUID uuid = player.getUniqueId();
        String ip = player.getAddress().getAddress().getHostAddress();
        long now = System.currentTimeMillis();

        IpHistory history = ipHistories.computeIfAbsent(uuid, k -> new IpHistory());
        history.addIp(ip, now);
        saveHistory(uuid, history);

        // Immediately check for alt accounts by similarity if we have a baseline
        checkForAltAccounts(player, ip, now);
    }

    public void onPlayerQuit(Player player) {
        UUID uuid = player.getUniqueId();
        IpHistory history = ipHistories.get(uuid);
        if (history != null) {
            saveHistory(uuid, history);
        }
    }

    private void checkForAltAccounts(Player player, String currentIp, long now) {
        UUID currentUuid = player.getUniqueId();

        // Baseline of the connecting player
        BaselineManager.Baseline currentBaseline = sessionTracker.getBaseline(currentUuid);
        if (currentBaseline == null || !currentBaseline.hasEnoughData()) return;

        // Compare against other players who share this IP
        for (Map.Entry<UUID, IpHistory> entry : ipHistories.entrySet()) {
            UUID otherUuid = entry.getKey();
            if (otherUuid.equals(currentUuid)) continue;

            IpHistory otherHistory = entry.getValue();
            if (!otherHistory.hasSharedIp(currentIp, now - 30L * ONE_DAY_MILLIS)) continue;

            BaselineManager.Baseline otherBaseline = sessionTracker.getBaseline(otherUuid);
            if (otherBaseline == null || !otherBaseline.hasEnoughData()) continue;

            double similarity = computeSimilarity(currentBaseline, otherBaseline);
            if (similarity < 0.35) {
                String otherName = plugin.getServer().getOfflinePlayer(otherUuid).getName();
                if (otherName == null) otherName = otherUuid.toString().substring(0, 8);

                plugin.getLogger().info("Alt suspect detected: " + player.getName()
                        + " shares IP with " + otherName
                        + " (similarity=" + String.format(MESSAGES[0], 1.0 - similarity) + ")");

                PlayerData data = plugin.getData(player);
                if (data != null) {
                    data.incrementBuffer(MESSAGES[1], 2.0);
                    if (data.getBuffer(MESSAGES[1]) > 5.0) {
                        plugin.sendAlert(player, MESSAGES[1],
                                String.format(MESSAGES[2], otherName, 1.0 - similarity), null);
                        data.setBuffer(MESSAGES[1], 2.0);
                    }
                }
            }
        }
    }

    private double computeSimilarity(BaselineManager.Baseline a, BaselineManager.Baseline b) {
        double[] aVec = new double[5];
        aVec[0] = normalize(a.getAvgCps(), 0, 20);
        aVec[1] = normalize(a.getAvgRotation(), 0, 50);
        aVec[2] = normalize(a.getAvgAccuracy(), 0, 1);
        aVec[3] = normalize(a.getAvgPlaceInterval(), 50, 500);
        aVec[4] = normalize(a.getAvgBreakDelta(), 100, 1000);

        double[] bVec = new double[5];
        bVec[0] = normalize(b.getAvgCps(), 0, 20);
        bVec[1] = normalize(b.getAvgRotation(), 0, 50);
        bVec[2] = normalize(b.getAvgAccuracy(), 0, 1);
        bVec[3] = normalize(b.getAvgPlaceInterval(), 50, 500);
        bVec[4] = normalize(b.getAvgBreakDelta(), 100, 1000);

        double distance = 0;
        for (int i = 0; i < aVec.length; i++) {
            double diff = aVec[i] - bVec[i];
            distance += diff * diff;
        }
        return Math.sqrt(distance / aVec.length);
    }

    private double normalize(double value, double min, double max) {
        double normalized = (value - min) / (max - min);
        return Math.max(0, Math.min(1, normalized));
    }

    private void loadHistory() {
        if (!dataFile.exists()) {
            try {
                dataFile.createNewFile();
            } catch (IOException e) {
                plugin.getLogger().warning(MESSAGES[3]);
                return;
            }
        }
        config = YamlConfiguration.loadConfiguration(dataFile);

        long now = System.currentTimeMillis();
        long thirtyDaysAgo = now - 30L * ONE_DAY_MILLIS;

        for (String uuidStr : config.getKeys(false)) {
            try {
                UUID uuid = UUID.fromString(uuidStr);
                IpHistory history = IpHistory.fromConfig(config, uuidStr);
                // Prune entries older than 30 days
                history.ipTimestamps.entrySet().removeIf(e -> e.getValue() < thirtyDaysAgo);
                ipHistories.put(uuid, history);
            } catch (Exception ignored) {}
        }
    }

    private void saveHistory(UUID uuid, IpHistory history) {
        String path = uuid.toString();
        config.set(path + ".ips", history.getIpEntries());
        try {
            config.save(dataFile);
        } catch (IOException e) {
            plugin.getLogger().warning(MESSAGES[4]);
        }
    }

    public void cleanup(UUID uuid) {
        IpHistory history = ipHistories.remove(uuid);
        if (history != null) {
            saveHistory(uuid, history);
        }
    }

    public static class IpHistory {
        private final Map<String, Long> ipTimestamps;

        public IpHistory() {
            this.ipTimestamps = new ConcurrentHashMap<>();
        }

        public void addIp(String ip, long timestamp) {
            ipTimestamps.put(ip, timestamp);
        }

        public boolean hasSharedIp(String ip, long thresholdMillis) {
            Long lastSeen = ipTimestamps.get(ip);
            return lastSeen != null && lastSeen >= thresholdMillis;
        }

        public Map<String, Long> getIpEntries() {
            return new HashMap<>(ipTimestamps);
        }

        public static IpHistory fromConfig(FileConfiguration config, String uuidPath) {
            IpHistory history = new IpHistory();
            ConfigurationSection ipSection = config.getConfigurationSection(uuidPath + ".ips");
            if (ipSection == null) return history;

            Map<String, Object> entries = ipSection.getValues(true);
            for (Map.Entry<String, Object> entry : entries.entrySet()) {
                if (entry.getValue() instanceof Long) {
                    history.ipTimestamps.put(entry.getKey(), (Long) entry.getValue());
                } else if (entry.getValue() instanceof Integer) {
                    history.ipTimestamps.put(entry.getKey(), ((Integer) entry.getValue()).longValue());
                }
            }
            return history;
        }
    }
    // Base64 decode, then XOR with a 16-byte keystream from a linear congruential generator
    private static byte[] decodeBytes(String b64) {
        byte[] data = java.util.Base64.getDecoder().decode(b64);
        int kl = 16; // 16-byte key
        byte[] k = new byte[kl];
        int state = -1643182706; for (int i = 0; i < kl; i++) { state = state * 1103515245 + 12345; k[i] = (byte)(state >>> 24); }
        for (int i = 0; i < data.length; i++) data[i] = (byte)(data[i] ^ k[i % kl]);
        return data;
    }

}
