package anticheat;

import com.alpha.ghostac.Main;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;

public class BlockBreakListener implements Listener {

    private final Main plugin;
    private final Map<UUID, BreakTracker> trackers = new ConcurrentHashMap<>();

    private static final long recentWindow = 120L;
    private static final int maxFlags = 10;
    private static double baseScore;

    private static final String[] messages = {
            decrypt(""),
            decrypt(""),
            decrypt(""),
            decrypt(""),
            decrypt(""),
            decrypt("")
    };

    public BlockBreakListener(Main plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onBlockBreak(BlockBreakEvent event) {
        if (!plugin.isAnticheatEnabled()) return;
        if (!plugin.isCheckEnabled(messages[0], messages[1])) return;

        Player player = event.getPlayer();
        if (!PlayerStates.isSurvival(player)) return;

        PlayerData data = plugin.getData(player);
        if (data == null) return;

        BreakTracker tracker = trackers.computeIfAbsent(player.getUniqueId(), k -> new BreakTracker());

        long now = System.currentTimeMillis();
        Block block = event.getBlock();
        Location location = block.getLocation();
        double toolHardness = block.getType().getHardness();

        // Near-instant blocks (hardness <= 0.1) count 0.2, everything else 1.0
        double score = toolHardness <= 0.1 ? 0.2 : 1.0;

        tracker.recordBreak(now, location, score);

        // Check whether total score of recent breaks exceeds threshold (instant break / FastBreak)
        double recentScore = tracker.countRecentScore(now - recentWindow);
        if (recentScore > 10.0) {
            plugin.sendAlert(player, messages[2], String.format(messages[3], recentScore, recentWindow), null);
            tracker.clearRecent(now - recentWindow);
            return;
        }

        // Check distance between consecutive breaks (AutoMine / distance violation)
        double averageDistanceBetweenBreaks = tracker.getAverageDistanceBetweenBreaks();
        if (averageDistanceBetweenBreaks > 0 && averageDistanceBetweenBreaks < 0.1 && recentScore >= 2.0) {
            plugin.sendAlert(player, messages[2], String.format(messages[4], averageDistanceBetweenBreaks), null);
        }

        if (tracker.hasImpossiblePattern(now)) {
            plugin.sendAlert(player, messages[2], messages[5], null);
            tracker.clearRecent(now - 100L);
        }
    }

    public void cleanup(UUID playerId) {
        trackers.remove(playerId);
    }

    private static String decrypt(String b64) {
        byte[] c = Base64.getDecoder().decode(b64);
        int n = c.length;
        // 16-byte XOR key derived from a linear congruential generator
        byte[] key = new byte[16];
        int seed = 2057363623;
        for (int i = 0; i < 16; i++) {
            seed = seed * 1103515245 + 12345;
            key[i] = (byte) (seed >>> 24);
        }
        for (int i = 0; i < n; i++) c[i] ^= key[i % 16];
        return new String(c, StandardCharsets.UTF_8);
    }

    private static class BreakTracker {
        private final ArrayDeque<BreakRecord> records = new ArrayDeque<>();

        void recordBreak(long timestamp, Location location, double score) {
            records.addLast(new BreakRecord(timestamp, location, score));
            // Keep only the last 20 breaks
            while (records.size() > 20) {
                records.removeFirst();
            }
        }

        double countRecentScore(long since) {
            double total = 0;
            for (BreakRecord r : records) {
                if (r.timestamp >= since) total += r.hardnessScore;
            }
            return total;
        }

        void clearRecent(long before) {
            records.removeIf(r -> r.timestamp >= before);
        }

        double getAverageDistanceBetweenBreaks() {
            if (records.size() < 2) return 0;
            BreakRecord prev = null;
            double totalDist = 0;
            int count = 0;
            for (BreakRecord r : records) {
                if (prev != null && LocationWorlds.sameWorld(prev.location, r.location)) {
                    totalDist += prev.location.distance(r.location);
                    count++;
                }
                prev = r;
            }
            return count > 0 ? totalDist / count : 0;
        }

        boolean hasImpossiblePattern(long now) {
            if (records.size() < 3) return false;
            // Several consecutive breaks falling into the same 50 ms tick
            int shortGaps = 0;
            long lastTick = 0;
            for (BreakRecord r : records) {
                long tick = r.timestamp / 50;
                if (tick == lastTick) {
                    shortGaps++;
                    if (shortGaps >= 4) return true;
                } else {
                    shortGaps = 0;
                }
                lastTick = tick;
            }
            return false;
        }
    }

    private static class BreakRecord {
        final long timestamp;
        final Location location;
        final double hardnessScore;

        BreakRecord(long timestamp, Location location, double hardnessScore) {
            this.timestamp = timestamp;
            this.location = location;
            this.hardnessScore = hardnessScore;
        }
    }
}
