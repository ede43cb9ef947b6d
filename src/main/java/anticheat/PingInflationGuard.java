package anticheat;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps each player's recent transaction round trips and tells whether a ping now stands far
 * above the player's own usual floor. Holding packets back (fake lag, backtrack) inflates the
 * round trip for a while on an otherwise steady connection; a connection that is merely noisy
 * widens its own spread and so does not count as suspicious. The packet reach check then grants
 * less lag compensation for the inflated part.
 */
public final class PingInflationGuard {

    /** Round trips older than this no longer describe the connection. */
    private static final long WINDOW_MS = 30_000L;
    private static final int MAX_SAMPLES = 128;
    /** Fewer samples give no baseline, and nothing counts as suspicious. */
    private static final int MIN_SAMPLES = 10;
    /** A ping must stand at least this far above the floor, however steady the connection. */
    private static final int MIN_INFLATION_MS = 60;
    /** ... and at least this many times the interquartile spread above it. */
    private static final double SPREAD_FACTOR = 3.0;

    private record Sample(long time, int rttMillis) {
    }

    private final Map<UUID, Deque<Sample>> samples = new ConcurrentHashMap<>();

    /** Records one confirmed round trip of the player. */
    public void recordLatency(UUID uuid, int rttMillis) {
        if (uuid == null || rttMillis < 0) {
            return;
        }
        long now = System.currentTimeMillis();
        Deque<Sample> history = samples.computeIfAbsent(uuid, id -> new ArrayDeque<>());
        synchronized (history) {
            history.addLast(new Sample(now, rttMillis));
            while (history.size() > MAX_SAMPLES) {
                history.pollFirst();
            }
            dropOld(history, now);
        }
    }

    /**
     * True when currentPing lies more than max(60 ms, 3 × interquartile range) above the lower
     * quartile of the player's round trips of the last 30 seconds. With fewer than 10 samples
     * there is no baseline and the answer is false.
     */
    public boolean isSuspicious(UUID uuid, int currentPing) {
        if (uuid == null) {
            return false;
        }
        Deque<Sample> history = samples.get(uuid);
        if (history == null) {
            return false;
        }
        int[] values;
        synchronized (history) {
            dropOld(history, System.currentTimeMillis());
            values = new int[history.size()];
            int i = 0;
            for (Sample sample : history) {
                values[i++] = sample.rttMillis();
            }
        }
        if (values.length < MIN_SAMPLES) {
            return false;
        }
        Arrays.sort(values);
        int floor = quantile(values, 0.25);
        int spread = quantile(values, 0.75) - floor;
        double allowed = Math.max(MIN_INFLATION_MS, SPREAD_FACTOR * spread);
        return currentPing - floor > allowed;
    }

    /** Forgets the player's round trips (quit). */
    public void cleanup(UUID uuid) {
        if (uuid != null) {
            samples.remove(uuid);
        }
    }

    private static void dropOld(Deque<Sample> history, long now) {
        while (!history.isEmpty() && now - history.peekFirst().time() > WINDOW_MS) {
            history.pollFirst();
        }
    }

    /** Nearest-rank quantile of sorted values. */
    private static int quantile(int[] sorted, double q) {
        int index = (int) Math.ceil(q * sorted.length) - 1;
        return sorted[Math.max(0, Math.min(sorted.length - 1, index))];
    }
}
