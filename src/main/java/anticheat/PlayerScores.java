/*
 * Keeps a suspicion score and a last-refresh time for each player, both keyed by UUID in
 * concurrent maps, and ranks online players by score. refresh stores either the overall value of a
 * verdict the caller supplies or one computed by SuspicionEvaluator. top reads only online players
 * whose score is recent and above a minimum, sorted highest first. remove drops both entries
 * together so the two maps stay in step.
 */
package anticheat;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class PlayerScores {
    private final Map<UUID, Double> scores = new ConcurrentHashMap<>();
    private final Map<UUID, Long>   lastSeen = new ConcurrentHashMap<>();
    public PlayerScores() {}

    public void refresh(Player player, PlayerData data) {
        refresh(player, data, null);
    }

    /**
     * A non-null precomputed verdict skips re-evaluation, and a null player or data leaves both
     * maps untouched.
     */
    public void refresh(Player player, PlayerData data, SuspicionEvaluator.ScoreVerdict precomputed) {
        if (player == null || data == null) return;
        SuspicionEvaluator.ScoreVerdict report;
        if (precomputed != null) {
            report = precomputed;
        } else {
            report = SuspicionEvaluator.evaluate(player, data);
        }
        scores.put(player.getUniqueId(), report.overall());
        lastSeen.put(player.getUniqueId(), System.currentTimeMillis());
    }

    public void remove(UUID uuid) {
        scores.remove(uuid);
        lastSeen.remove(uuid);
    }

    /**
     * Players who are offline, never refreshed or stale are left out, even if a score is still
     * stored for them.
     */
    public List<ScoreEntry> top(int limit) {
        long now = System.currentTimeMillis();
        List<ScoreEntry> out = new ArrayList<>();
        for (Player online : Bukkit.getOnlinePlayers()) {
            Double s = scores.get(online.getUniqueId());
            if (s == null) continue;
            Long seen = lastSeen.get(online.getUniqueId());
            // only scores refreshed within the last two minutes count
            if (seen == null || now - seen > 2 * 60_000L) { continue; }
            // skip scores below the minimum threshold
            if (s < Double.longBitsToDouble(0x4aa748817b43e751L ^ 0x75712ee71d258137L)) continue;
            out.add(new ScoreEntry(online.getName(), online.getUniqueId(), s));
        }
        out.sort(Comparator.comparingDouble(ScoreEntry::score).reversed());
        if (out.size() > limit) {
            // subList returns a view backed by out; for example, a limit of 3 on five entries
            // returns the three highest.
            return out.subList(0, limit);
        }
        return out;
    }

    public record ScoreEntry(String name, UUID uuid, double score) {
    }
}
