/*
 * Records hotbar slot changes, sneak toggles and sprint toggles as timestamped actions per player,
 * and scores how machine-like the recent history looks. Each handler skips players holding the
 * bypass permission and then calls flagAction. flagAction appends to that player's ActionHistory
 * and blends three sub-scores: timing regularity, repeated alternating pairs, and whether every
 * interval sits on a 50 ms grid. A score over the threshold raises the player's violation count in
 * the plugin's PlayerData, and from five violations on an alert is sent. Histories live in a
 * concurrent map keyed by UUID and are dropped on quit.
 */
package anticheat;

import com.alpha.ghostac.Main;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Base64;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.event.player.PlayerToggleSprintEvent;

public class MacroListener implements Listener {
    private final Main plugin;
    /**
     * One ActionHistory per player UUID; the ConcurrentHashMap's computeIfAbsent creates the entry
     * atomically on a player's first flagged action.
     */
    private final Map<UUID, ActionHistory> playerData;

    /**
     * Decoded once at class load by the outer decodeBase64. Index 0 is the bypass permission and 1
     * to 3 are the action labels for slot, sneak and sprint. Indices 4 and 5 are passed to
     * isCheckEnabled, and 5 is also the violation key. Index 6 goes to sendAlert, and 7 is the
     * format string that receives the score and the pattern.
     */
    private static final String[] configKeys = {
        new String(decodeBase64("CyrkU9P1ANXPXHAU0NI="), StandardCharsets.UTF_8),
        new String(decodeBase64("Hy7kVPj3C5rDQmU="), StandardCharsets.UTF_8),
        new String(decodeBase64("HyzuQcw="), StandardCharsets.UTF_8),
        new String(decodeBase64("HzL5Scng"), StandardCharsets.UTF_8),
        new String(decodeBase64("ASv4Qw=="), StandardCharsets.UTF_8),
        new String(decodeBase64("ASPoUsg="), StandardCharsets.UTF_8),
        new String(decodeBase64("ISPoUsg="), StandardCharsets.UTF_8),
        new String(decodeBase64("PyHkUsKuQ96DF2ZV34G04xg27lLJrkPe3g=="), StandardCharsets.UTF_8)
    };

    public MacroListener(Main plugin) {
        this.plugin = plugin;
        this.playerData = new ConcurrentHashMap<>();
    }

    @EventHandler
    public void onSlotChange(PlayerItemHeldEvent event) {
        Player player = event.getPlayer();

        // Check bypass permission
        if (player.hasPermission(configKeys[0])) {
            return;
        }

        // The first character of each action label is what getPattern later shows for this record.
        flagAction(player, configKeys[1]);
    }

    @EventHandler
    public void onSneak(PlayerToggleSneakEvent event) {
        Player player = event.getPlayer();

        // Check bypass permission
        if (player.hasPermission(configKeys[0])) {
            return;
        }

        flagAction(player, configKeys[2]);
    }

    @EventHandler
    public void onSprint(PlayerToggleSprintEvent event) {
        Player player = event.getPlayer();

        // Check bypass permission
        if (player.hasPermission(configKeys[0])) {
            return;
        }

        flagAction(player, configKeys[3]);
    }

    private void flagAction(Player player, String action) {
        // Check if detection is enabled
        if (!plugin.isCheckEnabled(configKeys[4], configKeys[5])) {
            return;
        }

        UUID uuid = player.getUniqueId();
        ActionHistory data = playerData.computeIfAbsent(uuid, k -> new ActionHistory());

        long currentTime = System.currentTimeMillis();
        // The action is stored before scoring so the current event takes part in its own
        // evaluation.
        data.addAction(action, currentTime);

        // Calculate macro score
        double macroScore = combinedScore(data);

        // Strictly greater than the threshold; a score exactly equal to it adds no violation.
        if (macroScore > Double.longBitsToDouble(0xB9893E9D5CB2C751L ^ 0x8660A704C52B5ECBL)) { // 0.8
            // Get player data
            PlayerData playerInfo = plugin.getData(player);
            // Without PlayerData nothing is incremented, so the action stays in the history but
            // counts no violation.
            if (playerInfo == null) {
                return;
            }

            // Increment violation level
            int vl = playerInfo.incrementCheckViolation(configKeys[5]);

            // Trigger alert if VL is high enough
            if (vl >= 5) {
                // Format alert message
                String alert = String.format(
                    configKeys[7],
                    macroScore,
                    data.getPattern()
                );

                plugin.sendAlert(player, configKeys[6], alert, null);
            }
        }
    }

    /**
     * Weighted sum of the three sub-scores with fixed weights; sequenceScore lies in 0..1 and
     * humanizationScore is exactly 0 or 1.
     */
    private double combinedScore(ActionHistory data) {
        double timingScore = timingScore(data);
        double sequenceScore = sequenceScore(data);
        double humanizationScore = humanizationScore(data);

        // Weighted average of scores
        return Double.longBitsToDouble(0x43A5ABFF182BEE59L ^ 0x7C7C326681B277C3L) * timingScore +
               Double.longBitsToDouble(0xD66DB5BDFAE65258L ^ 0xE9BBD3DB9C80343EL) * sequenceScore +
               Double.longBitsToDouble(0x157ADA7BE4025FEDL ^ 0x2AAADA7BE4025FEDL) * humanizationScore;
    }

    /**
     * Uses the coefficient of variation (population standard deviation over mean). Example:
     * intervals 50,150,50,150,50 give mean 90, variance 2400, deviation about 49 and cv about
     * 0.54; five equal intervals give cv 0.
     */
    private double timingScore(ActionHistory data) {
        long[] intervals = data.getIntervals();
        // Five intervals need six recorded actions; shorter histories score nothing.
        if (intervals.length < 5) {
            return 0.0;
        }

        // Calculate mean
        double mean = 0;
        for (long interval : intervals) {
            mean += interval;
        }
        mean /= intervals.length;

        // Prevents division by zero when all actions landed in the same millisecond.
        if (mean <= 0) {
            return 0.0;
        }

        // Calculate coefficient of variation
        double variance = 0;
        for (long interval : intervals) {
            double diff = interval - mean;
            variance += diff * diff;
        }
        variance /= intervals.length;
        double cv = Math.sqrt(variance) / mean;

        // Lower CV = more consistent = more likely to be macro
        if (cv < Double.longBitsToDouble(0x585E797F22577D09L ^ 0x67F7E0E6BBCEE493L)) {
            return 1.0;
        }

        // Above the cutoff the score falls linearly as cv grows and is clamped at zero.
        return Math.max(0, 1.0 - (cv - Double.longBitsToDouble(0x517BA69DB1F3A599L ^ 0x6ED23F04286A3C03L)) * Double.longBitsToDouble(0xC88F3D7A5A9BFA26L ^ 0x889B3D7A5A9BFA26L));
    }

    private double sequenceScore(ActionHistory data) {
        String[] actions = data.getActions();
        if (actions.length < 6) {
            return 0.0;
        }

        // Check for repeated patterns
        int repeatedPatterns = 0;

        // Counts positions where the last four actions read ABAB, with A equal to B allowed.
        // Example: sneak,sprint,sneak,sprint,sneak,sprint matches at i=3,4,5, giving 3, and six
        // identical actions also give 3.
        for (int i = 3; i < actions.length; i++) {
            if (actions[i].equals(actions[i - 2])) {
                if (actions[i - 1].equals(actions[i - 3])) {
                    repeatedPatterns++;
                }
            }
        }

        // The count is normalised by history length, scaled by a constant and capped at 1.0.
        return Math.min(1.0, repeatedPatterns / (double)actions.length * Double.longBitsToDouble(0x7962CE5F135BE004L ^ 0x3962CE5F135BE004L));
    }

    private double humanizationScore(ActionHistory data) {
        if (data.hasRandomization()) {
            return 0.0;
        }
        return 1.0;
    }

    public void cleanup(UUID uuid) {
        if (uuid == null) return;
        playerData.remove(uuid);
    }

    private static class ActionHistory {
        private final Deque<ActionRecord> actions;
        /**
         * Returned by getPattern for fewer than three records; inside this class the name
         * decodeBase64 resolves to the nested method, which uses its own seed.
         */
        private static final String[] emptyPattern = {new String(decodeBase64("pef+PQ=="), StandardCharsets.UTF_8)};

        public ActionHistory() {
            this.actions = new ArrayDeque<>();
        }

        public void addAction(String type, long time) {
            actions.addLast(new ActionRecord(type, time));

            // Keep only last 20 actions
            if (actions.size() > 20) {
                actions.removeFirst();
            }
        }

        public int getSize() {
            return actions.size();
        }

        public long[] getIntervals() {
            // One interval fewer than records; Math.max keeps an empty deque from producing a
            // negative array size.
            long[] intervals = new long[Math.max(0, actions.size() - 1)];
            int index = 0;
            long lastTime = 0;

            for (ActionRecord action : actions) {
                // A lastTime of zero marks the first record, which relies on timestamps being
                // positive, as currentTimeMillis values are.
                if (lastTime > 0) {
                    intervals[index++] = action.getTime() - lastTime;
                }
                lastTime = action.getTime();
            }

            return intervals;
        }

        public String[] getActions() {
            String[] types = new String[actions.size()];
            int index = 0;

            for (ActionRecord action : actions) {
                types[index++] = action.getType();
            }

            return types;
        }

        public String getPattern() {
            if (actions.size() < 3) {
                return emptyPattern[0];
            }

            StringBuilder pattern = new StringBuilder();
            for (ActionRecord action : actions) {
                // One character per record, so the pattern has up to 20 characters in arrival
                // order.
                pattern.append(action.getType().charAt(0));
            }

            return pattern.toString();
        }

        public boolean hasRandomization() {
            long[] intervals = getIntervals();
            // Short histories count as randomized, so humanizationScore returns 0 until five
            // intervals exist.
            if (intervals.length < 5) {
                return true;
            }

            for (long interval : intervals) {
                // Example: intervals 100,150,200,250,300 are all multiples of 50 and give false,
                // while a single 137 returns true.
                if (interval % 50 != 0) {
                    // An interval off the 50ms grid counts as randomized
                    if (interval % 100 != 0) {
                        return true;
                    }
                }
            }

            return false;
        }

        // Decodes an obfuscated string constant
        private static byte[] decodeBase64(String encoded) {
            // Builds a 16-byte key from the top byte of each step of a linear congruential
            // generator (int overflow wraps). It then XORs the decoded bytes in place, reusing the
            // key every 16 bytes.
            byte[] decoded = Base64.getDecoder().decode(encoded);
            int length = decoded.length;
            byte[] key = new byte[16];
            int seed = -98321661;

            for (int i = 0; i < 16; i++) {
                seed = seed * 1103515245 + 12345;
                key[i] = (byte)(seed >>> 24);
            }

            for (int i = 0; i < length; i++) {
                decoded[i] = (byte)(decoded[i] ^ key[i % 16]);
            }

            return decoded;
        }
    }

    private static class ActionRecord {
        private final String type;
        private final long time;

        public ActionRecord(String type, long time) {
            this.type = type;
            this.time = time;
        }

        public String getType() {
            return type;
        }

        public long getTime() {
            return time;
        }
    }

    // Decodes an obfuscated string constant
    private static byte[] decodeBase64(String encoded) {
        // Same scheme as the nested decoder but with a different seed; this one produces
        // configKeys.
        byte[] decoded = Base64.getDecoder().decode(encoded);
        int length = decoded.length;
        byte[] key = new byte[16];
        int seed = 642047155;

        for (int i = 0; i < 16; i++) {
            seed = seed * 1103515245 + 12345;
            key[i] = (byte)(seed >>> 24);
        }

        for (int i = 0; i < length; i++) {
            decoded[i] = (byte)(decoded[i] ^ key[i % 16]);
        }

        return decoded;
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent e) {
        // Dropping the entry on quit stops the map from growing with departed players; a returning
        // player starts with an empty history.
        cleanup(e.getPlayer().getUniqueId());
    }
}
