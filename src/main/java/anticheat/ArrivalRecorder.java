package anticheat;

import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Puts the arrival time of every movement packet into the player's packet-timing window
 * (PlayerData.addPacketTimestamp), from which the packet-rate checks and ClientDetector's
 * interval analysis (PlayerData.getPacketIntervals) read.
 *
 * The packet-check path adds the same arrival when it runs for the packet, so an arrival that is
 * already the newest in the window is not added twice. Arrivals are kept in time order: one that
 * is not later than the last arrival recorded for the player is dropped, as it would give a zero
 * or negative interval.
 */
public final class ArrivalRecorder {

    private static final Map<UUID, Long> lastArrival = new ConcurrentHashMap<>();

    private ArrivalRecorder() {
    }

    public static void recordPacketArrival(PlayerData data, long now) {
        if (data == null || data.getUuid() == null) {
            return;
        }
        UUID uuid = data.getUuid();
        Long previous = lastArrival.get(uuid);
        if (previous != null && now <= previous) {
            return;
        }
        lastArrival.put(uuid, now);
        Long newest = newest(data.getPacketTimestamps());
        if (newest != null && newest == now) {
            return;
        }
        data.addPacketTimestamp(now);
    }

    /** Forgets the player's last arrival, so a returning player starts without a stale one. */
    public static void cleanup(UUID uuid) {
        if (uuid != null) {
            lastArrival.remove(uuid);
        }
    }

    private static Long newest(Queue<Long> times) {
        Long last = null;
        if (times != null) {
            for (Long t : times) {
                last = t;
            }
        }
        return last;
    }
}
