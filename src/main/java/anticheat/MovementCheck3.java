/*
 * Watches each player's moves, keeps a rolling window of timestamped positions, and scores that
 * window for machine-like movement. onMove drops moves taken under conditions that distort
 * movement data, such as exemptions, high or unstable ping, recent block placing or combat. It
 * appends the destination to the per-player history and, once 25 samples are held, calls
 * evaluateSignals. evaluateSignals blends four scores (interval regularity, repeated step length,
 * same-block steps, right-angle or reversing turns) into a weighted total, feeds a per-player
 * buffer, alerts past a limit, then empties the history. Histories are keyed by UUID and dropped
 * on quit.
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

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * MovementCheck3 - Behavior-based movement analysis
 * Detects continuous pathfinding / rotation signals used by automation.
 *
 * Analysis techniques:
 * - Position consistency analysis
 * - Rotation pattern analysis
 * - Movement interval analysis
 * - Path repetition detection
 */
public class MovementCheck3 implements Listener {

    private final Main plugin;

    // ConcurrentHashMap for thread-safe access
    private final Map<UUID, PositionHistory> histories;
    /**
     * Built once at class load through decodeBase64Xor. Index 0 and 1 select the check's enabled
     * setting, 2 is the bypass permission, 3 names the buffer and the alert, and 4 is the format
     * that receives the four scores.
     */
    private static final String[] strings = {
            new String(decodeBase64Xor("p0a3S6VmLSA="), StandardCharsets.UTF_8),
            new String(decodeBase64Xor("qEizR7xsLTGsqA=="), StandardCharsets.UTF_8),
            new String(decodeBase64Xor("rUGuXbxiIHqromzqnPU="), StandardCharsets.UTF_8),
            new String(decodeBase64Xor("iEizR7xsLTGasnvljurU"), StandardCharsets.UTF_8),
            new String(decodeBase64Xor("q1y1QaViNzGt9m7kmvLCVLlAphPtLXEy6al5+4rn00nvB/NI6HAiOazmOaXd4IcAv1uvE+0tcTI="), StandardCharsets.UTF_8)
    };

    public MovementCheck3(Main plugin) {
        this.plugin = plugin;
        this.histories = new ConcurrentHashMap<>();
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        // Dropping the history on quit stops the map from keeping departed players, and a
        // rejoining player starts with an empty window.
        histories.remove(e.getPlayer().getUniqueId());
    }

    @EventHandler
    public void onMove(PlayerMoveEvent e) {
        if (!plugin.isCheckEnabled(strings[0], strings[1])) return;

        Player player = e.getPlayer();
        if (player.hasPermission(strings[2])) return;

        PlayerData data = plugin.getData(player);
        if (data == null) return;
        if (PlayerStates.inVehicle(player)) return;

        // Skip during lag spikes or teleports
        if (data.isLagSpiking() || data.isTeleportExempt()) return;
        // Skip during velocity (knockback)
        if (data.isVelocityExempt()) return;
        // Skip if ping is very high - movement data becomes unreliable
        if (data.getPing() > 180) return;
        // Skip if player has unstable connection (high ping variance = stuttering = unreliable data)
        if (data.getPingVariance() > 70.0) return;

        // Skip if player recently placed blocks
        long now = System.currentTimeMillis();
        // Example: a block placed at t=1000 ms and a move at t=3000 ms gives 2000 < 2500, so the
        // move is ignored.
        if (now - data.getLastBlockPlace() < 2500) return;

        // Skip if player recently attacked or interacted with entities
        if (now - Math.max(data.getLastUseEntityTime(), data.getLastAttackTime()) < 2000) return;

        UUID uuid = player.getUniqueId();
        // The entry is created only after every filter has passed, so exempted players get no
        // history.
        PositionHistory history = histories.computeIfAbsent(uuid, k -> new PositionHistory());

        // Record position and rotation
        Location to = e.getTo();
        Location from = e.getFrom();
        if (to == null || from == null) return;

        // Only the destination is stored; the origin serves just the null check above.
        history.addPosition(to, now);

        // Analyze movement patterns once 25 positions are recorded
        if (history.getPositionCount() >= 25) {
            // evaluateSignals always clears the history, so this runs once per 25 accepted moves
            // and the 50-entry cap in PositionHistory is not reached on this path.
            evaluateSignals(player, data, history);
        }
    }

    private void evaluateSignals(Player player, PlayerData data, PositionHistory history) {
        double intervalScore = intervalRegularityScore(history);
        double repeatedPathScore = repeatedDistanceScore(history);
        double identicalPosScore = identicalPositionScore(history);
        double rotationScore = systematicTurnScore(history);

        // The weights sum to 1.0 and each score lies in [0, 1], so the total does too. With an
        // identical-position score of 0 the total can reach at most 0.85, so passing 0.88 also
        // requires the same-block ratio to reach 0.78.
        double score = intervalScore * 0.2 + repeatedPathScore * 0.3 + identicalPosScore * 0.15 + rotationScore * 0.35;

        // A strong route needs both repeated step distances and systematic turns.
        boolean strongRoute = repeatedPathScore > 0.82 && rotationScore > 0.55;
        boolean strongSignal = score > 0.88 && strongRoute && intervalScore > 0.55;

        if (strongSignal) {
            // Starting from 0, a strong evaluation adds 0.65, so 28 in a row are needed to pass 18
            // (27 × 0.65 = 17.55, 28 × 0.65 = 18.2).
            data.incrementBuffer(strings[3], 0.65);
            double buffer = data.getBuffer(strings[3]);

            if (buffer > 18.0) {
                plugin.sendAlert(player, strings[3],
                        String.format(strings[4],
                                score, repeatedPathScore, identicalPosScore, rotationScore),
                        null);

                // Resetting to 6.0 rather than 0 means 19 further strong evaluations trigger the
                // next alert (6 + 19 × 0.65 = 18.35).
                data.setBuffer(strings[3], 6.0);
            }
        } else {
            data.decrementBuffer(strings[3], 0.7);
        }

        // Clearing makes each evaluation use a fresh, non-overlapping set of 25 moves.
        history.clear();
    }

    // Scores how steady the time between moves is (low coefficient of variation = high score)
    private double intervalRegularityScore(PositionHistory history) {
        // With 25 positions this yields 24 intervals.
        long[] intervals = history.getTimeIntervals();
        if (intervals.length < 10) return 0.0;

        double mean = 0;
        for (long interval : intervals) mean += interval;
        mean /= intervals.length;

        if (mean <= 0) return 0.0;

        double variance = 0;
        for (long interval : intervals) {
            double diff = interval - mean;
            variance += diff * diff;
        }
        variance /= intervals.length;

        double cv = Math.sqrt(variance) / mean;
        // Example: a mean of 50 ms with a standard deviation of 5 ms gives cv 0.1 and a score of
        // 0.7; any cv of 1/3 or more scores 0.
        return Math.max(0.0, 1.0 - (cv * 3.0));
    }

    private double repeatedDistanceScore(PositionHistory history) {
        Location[] locations = history.getPositions();
        if (locations.length < 15) return 0.0;

        int repeated = 0;
        // Step i runs from position i-1 to i. Every pair of steps is compared, so 24 steps give
        // 276 pairs, and 50 pairs whose lengths agree within 0.01 blocks saturate the score. Steps
        // that cross a world change are skipped, because distance needs both points in one world.
        for (int i = 1; i < locations.length; i++) {
            for (int j = i + 1; j < locations.length; j++) {
                if (!LocationWorlds.sameWorld(locations[i], locations[i - 1]) || !LocationWorlds.sameWorld(locations[j], locations[j - 1])) {
                    continue;
                }

                double d1 = locations[i].distance(locations[i - 1]);
                double d2 = locations[j].distance(locations[j - 1]);

                if (Math.abs(d1 - d2) < 0.01) {
                    repeated++;
                }
            }
        }

        return Math.min(1.0, repeated / 50.0);
    }

    private double identicalPositionScore(PositionHistory history) {
        Location[] positions = history.getPositions();
        if (positions.length < 10) return 0.0;

        int identical = 0;
        for (int i = 1; i < positions.length; i++) {
            if (positions[i].getBlockX() == positions[i-1].getBlockX() &&
                    positions[i].getBlockY() == positions[i-1].getBlockY() &&
                    positions[i].getBlockZ() == positions[i-1].getBlockZ()) {
                identical++;
            }
        }

        // The ratio divides by the position count, not the step count. With 25 positions the
        // maximum is 24/25 = 0.96, and 20 same-block steps (0.8) are needed to clear 0.78, since
        // 19 gives only 0.76.
        double ratio = (double) identical / positions.length;
        if (ratio < 0.78) return 0.0;
        return Math.min(1.0, ratio);
    }

    private double systematicTurnScore(PositionHistory history) {

        float[] yaws = history.getYaws();
        if (yaws.length < 10) return 0.0;

        int systematic = 0;
        for (int i = 1; i < yaws.length; i++) {
            // Yaw is wrapped, so a jump across the 0/360 seam, such as 350 to 10, counts as a
            // 20° turn.
            float delta = Math.abs((float) RotationMath.normalizeYaw(yaws[i] - yaws[i-1]));
            // Turns near 90° or above 175° count toward the score, and 14 such turns out of the 24
            // deltas saturate it.
            if (delta > 85.0f && delta < 95.0f) {
                systematic++;
            } else if (delta > 175.0f) {
                systematic++;
            }
        }

        return Math.min(1.0, systematic / 14.0);
    }

    private static class PositionHistory {
        private final Deque<TimedLocation> positions = new ArrayDeque<>();

        public PositionHistory() {}

        public void addPosition(Location loc, long time) {
            positions.addLast(new TimedLocation(loc, time));
            // Only the newest 50 samples are kept; the oldest is dropped first.
            if (positions.size() > 50) {
                positions.removeFirst();
            }
        }

        public void clear() {
            positions.clear();
        }

        public int getPositionCount() {
            return positions.size();
        }

        public Location[] getPositions() {
            Location[] locs = new Location[positions.size()];
            int i = 0;
            for (TimedLocation tl : positions) {
                locs[i++] = tl.location;
            }
            return locs;
        }

        public long[] getTimeIntervals() {
            // The array holds one fewer entry than the positions, or none when the history is
            // empty. The lastTime > 0 test marks the first sample as the starting point, which
            // works because currentTimeMillis timestamps are positive.
            long[] intervals = new long[Math.max(0, positions.size() - 1)];
            int i = 0;
            long lastTime = 0;
            for (TimedLocation tl : positions) {
                if (lastTime > 0) {
                    intervals[i++] = tl.time - lastTime;
                }
                lastTime = tl.time;
            }
            return intervals;
        }

        public float[] getYaws() {
            float[] yaws = new float[positions.size()];
            int i = 0;
            for (TimedLocation tl : positions) {
                yaws[i++] = tl.location.getYaw();
            }
            return yaws;
        }

        private static class TimedLocation {
            private final Location location;
            private final long time;

            public TimedLocation(Location location, long time) {
                this.location = location;
                this.time = time;
            }
        }
    }

    private static byte[] decodeBase64Xor(String encodedString) {
        byte[] data = Base64.getDecoder().decode(encodedString);
        int len = data.length;

        // The 16-byte key comes from a linear congruential sequence (multiply by 1103515245, add
        // 12345, int overflow wrapping) started from a fixed seed, keeping the top 8 bits of each
        // state. The key is the same on every call.
        byte[] key = new byte[16];
        int seed = -2052336957;
        for (int i = 0; i < key.length; i++) {
            seed = (seed * 1103515245) + 12345;
            key[i] = (byte) (seed >>> 24);
        }

        for (int i = 0; i < len; i++) {
            // The key repeats every 16 bytes, and the decoded bytes are XORed in place and
            // returned.
            data[i] ^= key[i % key.length];
        }
        return data;
    }
}
