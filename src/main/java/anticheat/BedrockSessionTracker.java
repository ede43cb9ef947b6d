package anticheat;

import com.alpha.ghostac.Main;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;

/**
 * Session state of the Bedrock players (joined through a Bedrock bridge): how far their
 * connection lags behind in answering the server (the ack debt), the grace after a teleport, the
 * combat window, and how fast the targets they hit were moving, so that combat checks can widen
 * their limits for the extra latency and interpolation of Bedrock clients. Main owns one
 * tracker; the packet listener feeds it every movement packet.
 */
public final class BedrockSessionTracker {

    private final Main plugin;
    private final Map<UUID, BedrockSession> sessions = new ConcurrentHashMap<>();

    public BedrockSessionTracker(Main plugin) {
        this.plugin = plugin;
    }

    /** The player's session, or null when the player is not a Bedrock player. */
    public BedrockSession get(Player player) {
        if (player == null) return null;
        PlayerData data = plugin.getData(player);
        if (data == null || !data.isBedrockPlayer()) {
            sessions.remove(player.getUniqueId());
            return null;
        }
        return session(player, data);
    }

    /**
     * Notes a movement packet of the player at {@code now} (milliseconds), with the age of the
     * oldest transaction the client has not answered yet.
     */
    public void recordPacketMove(Player player, PlayerData data, long now) {
        if (player == null) return;
        if (data == null || !data.isBedrockPlayer()) {
            sessions.remove(player.getUniqueId());
            return;
        }
        PingTracker pings = plugin.getTransactionPingManager();
        int pendingAge = pings != null ? pings.oldestPendingAge(player) : 0;
        session(player, data).recordMove(now, pendingAge, data.getTransactionPing());
    }

    /** Forgets the player's session (at quit). */
    public void cleanup(Player player) {
        if (player != null) sessions.remove(player.getUniqueId());
    }

    private BedrockSession session(Player player, PlayerData data) {
        return sessions.compute(player.getUniqueId(),
                (uuid, current) -> current != null && current.data == data ? current : new BedrockSession(data));
    }

    /** What combat checks ask of a Bedrock session: the combat window and the teleport grace. */
    public static class BedrockCombatSession {
        /** Time after a teleport during which hits are not judged, before the round trip is added. */
        private static final long TELEPORT_GRACE_MS = 1000L;

        final PlayerData data;

        BedrockCombatSession(PlayerData data) {
            this.data = data;
        }

        /** True when the player attacked or was hurt within {@code windowMs} before {@code now}. */
        public boolean isInCombatWindow(long now, long windowMs) {
            long lastCombat = Math.max(data.getLastAttackTime(), data.getLastDamageTime());
            return lastCombat > 0L && now - lastCombat <= windowMs;
        }

        /**
         * True shortly after a teleport: one second plus the player's round trip (at most one more
         * second), as the client only then stands where the server put it.
         */
        public boolean isTeleportGrace(long now) {
            long lastTeleport = data.getLastTeleportTime();
            if (lastTeleport <= 0L) return false;
            long grace = TELEPORT_GRACE_MS + Math.min(1000L, Math.max(0, data.getTransactionPing()));
            long since = now - lastTeleport;
            return since >= 0L && since < grace;
        }
    }

    /** A Bedrock player's session. */
    public static final class BedrockSession extends BedrockCombatSession {
        /** Client tick length; a move later than this after the last one is late. */
        private static final long TICK_MS = 50L;
        /** Ack debt (ms) above which the connection is lagging badly. */
        private static final long HIGH_DEBT_MS = 500L;
        /** Extra reach allowed per tick of ack debt, and its cap (blocks). */
        private static final double TOLERANCE_PER_TICK = 0.05;
        private static final double MAX_TOLERANCE = 0.6;
        /** Interpolation delay of entities on Bedrock clients (ms). */
        private static final long INTERPOLATION_MS = 100L;
        /** Largest reach bonus for target movement (blocks). */
        private static final double MAX_HISTORY_BONUS = 0.6;
        /** Target positions kept per target, how long, and how many targets. */
        private static final int MAX_TARGET_SAMPLES = 10;
        private static final long TARGET_HISTORY_MS = 1000L;
        private static final int MAX_TARGETS = 8;

        private long lastMoveAt;
        private int pendingAgeAtMove;
        private int roundTrip;
        private final Map<UUID, Deque<double[]>> targetHistory = new LinkedHashMap<>();

        BedrockSession(PlayerData data) {
            super(data);
        }

        synchronized void recordMove(long now, int pendingAge, int roundTrip) {
            this.lastMoveAt = now;
            this.pendingAgeAtMove = Math.max(0, pendingAge);
            this.roundTrip = Math.max(0, roundTrip);
        }

        /**
         * How far (ms) the client is behind beyond its usual round trip at {@code now}: the age of
         * its oldest unanswered transaction less the round trip, or how late its next move is.
         */
        private synchronized long debtMillis(long now) {
            if (lastMoveAt == 0L) return 0L;
            long sinceMove = Math.max(0L, now - lastMoveAt);
            long pendingAge = pendingAgeAtMove > 0 ? pendingAgeAtMove + sinceMove : 0L;
            return Math.max(0L, Math.max(pendingAge - roundTrip, sinceMove - TICK_MS));
        }

        /** True when the client is more than half a second behind. */
        public boolean isAckDebtHigh(long now) {
            return debtMillis(now) > HIGH_DEBT_MS;
        }

        /**
         * Extra reach (blocks) for the ack debt: 0.05 per tick the client is behind, at most 0.6.
         */
        public double getAckTolerance(long now) {
            return Math.min(MAX_TOLERANCE, debtMillis(now) / (double) TICK_MS * TOLERANCE_PER_TICK);
        }

        /**
         * Extra reach (blocks) for a moving target: how far the target moves while the client
         * shows it late (half the round trip, the interpolation delay and the ack debt), at its
         * fastest recent speed, at most 0.6. Each call also records where the target stands.
         */
        public double getReachHistoryBonus(LivingEntity target, long now) {
            if (target == null) return 0.0;
            double speed = recordTarget(target, now);
            if (target instanceof Player) {
                Main main = Main.getInstance();
                PlayerData targetData = main != null ? main.getData((Player) target) : null;
                if (targetData != null) {
                    speed = Math.max(speed, targetData.getLastHorizontalDistance() / TICK_MS);
                }
            }
            long lateMs;
            synchronized (this) {
                lateMs = roundTrip / 2 + INTERPOLATION_MS;
            }
            lateMs += debtMillis(now);
            return Math.min(MAX_HISTORY_BONUS, speed * lateMs);
        }

        /** Records the target's position; returns its fastest horizontal speed (blocks/ms) of late. */
        private synchronized double recordTarget(LivingEntity target, long now) {
            Location location = target.getLocation();
            Deque<double[]> history = targetHistory.remove(target.getUniqueId());
            if (history == null) history = new ArrayDeque<>();
            targetHistory.put(target.getUniqueId(), history);
            if (targetHistory.size() > MAX_TARGETS) {
                Iterator<UUID> oldest = targetHistory.keySet().iterator();
                oldest.next();
                oldest.remove();
            }
            history.addLast(new double[] {now, location.getX(), location.getZ()});
            while (history.size() > MAX_TARGET_SAMPLES || now - (long) history.peekFirst()[0] > TARGET_HISTORY_MS) {
                history.removeFirst();
            }
            double fastest = 0.0;
            double[] previous = null;
            for (double[] sample : history) {
                if (previous != null && sample[0] > previous[0]) {
                    double distance = Math.hypot(sample[1] - previous[1], sample[2] - previous[2]);
                    fastest = Math.max(fastest, distance / (sample[0] - previous[0]));
                }
                previous = sample;
            }
            return fastest;
        }
    }
}
