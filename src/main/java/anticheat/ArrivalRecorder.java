package anticheat;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Records when each movement packet arrives and feeds the gap since the previous one into the
 * player's packet-interval history (PlayerData.getPacketIntervals), which ClientDetector reads
 * for unnaturally regular timing.
 */
public final class ArrivalRecorder {

    /** Intervals kept per player; ClientDetector needs at least 20. */
    private static final int MAX_INTERVALS = 40;
    /** A longer gap is an idle pause (clients send a position at least once a second), not cadence. */
    private static final long MAX_INTERVAL_MS = 1_000L;

    private static final Map<UUID, Long> lastArrival = new ConcurrentHashMap<>();

    private ArrivalRecorder() {
    }

    public static void recordPacketArrival(PlayerData data, long now) {
        if (data == null || data.getUuid() == null) {
            return;
        }
        Long previous = lastArrival.put(data.getUuid(), now);
        if (previous == null) {
            return;
        }
        long interval = now - previous;
        if (interval < 0 || interval > MAX_INTERVAL_MS) {
            return;
        }
        List<Long> intervals = data.getPacketIntervals();
        if (intervals == null) {
            return;
        }
        // The list is read from other threads, so it is only changed while holding its lock.
        synchronized (intervals) {
            intervals.add(interval);
            while (intervals.size() > MAX_INTERVALS) {
                intervals.remove(0);
            }
        }
    }

    /** Forgets the player's last arrival, so a returning player starts without a stale gap. */
    public static void cleanup(UUID uuid) {
        if (uuid != null) {
            lastArrival.remove(uuid);
        }
    }
}
