package anticheat;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import org.bukkit.entity.Player;

/**
 * Collects the combat suspicion that the Bedrock checks (aim assist, kill aura, auto clicker)
 * report for a player, one running score per signal category, and turns them into the player's
 * combat score for SuspicionEvaluator. A score fades with time when its check stops reporting.
 * Players without reports (Java players among them, as only the Bedrock checks report here)
 * score 0.
 */
public final class BedrockTouchHandler {

    /** Weight of a new report in its category's running score. */
    private static final double REPORT_WEIGHT = 0.3;
    /** Time (ms) in which a running score halves without new reports. */
    private static final double HALF_LIFE_MS = 60_000.0;

    /** Running scores per player; entries go when the player's data is no longer referenced. */
    private static final Map<PlayerData, Map<String, double[]>> SCORES = new WeakHashMap<>();

    private BedrockTouchHandler() {
    }

    /**
     * Adds a report of {@code score} (0 to 1) from the signal {@code category} to the player's
     * running score for that category.
     */
    public static void touchBedrock(PlayerData data, String category, double score) {
        if (data == null || !Double.isFinite(score)) return;
        double clamped = Math.max(0.0, Math.min(1.0, score));
        long now = System.currentTimeMillis();
        String key = category == null ? "" : category;
        synchronized (SCORES) {
            Map<String, double[]> categories = SCORES.computeIfAbsent(data, d -> new HashMap<>());
            double[] entry = categories.get(key);
            if (entry == null) {
                categories.put(key, new double[] {clamped, now});
            } else {
                double faded = fade(entry, now);
                entry[0] = faded + (clamped - faded) * REPORT_WEIGHT;
                entry[1] = now;
            }
        }
    }

    /**
     * The player's combat score in 0..1: the faded running scores of all categories combined so
     * that each further signal raises it towards 1 (1 minus the product of their complements).
     */
    public static TouchVerdict evaluate(Player player, PlayerData data) {
        if (data == null) return new TouchVerdict(0.0);
        long now = System.currentTimeMillis();
        double clean = 1.0;
        synchronized (SCORES) {
            Map<String, double[]> categories = SCORES.get(data);
            if (categories != null) {
                for (double[] entry : categories.values()) {
                    clean *= 1.0 - fade(entry, now);
                }
            }
        }
        return new TouchVerdict(1.0 - clean);
    }

    private static double fade(double[] entry, long now) {
        double age = Math.max(0.0, now - entry[1]);
        return entry[0] * Math.pow(0.5, age / HALF_LIFE_MS);
    }

    /** A player's combat score from the Bedrock checks. */
    public record TouchVerdict(double score) {
    }
}
