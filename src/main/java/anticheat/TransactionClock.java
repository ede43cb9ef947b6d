package anticheat;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * Per-player transaction clock: hands out the ids of the Ping packets sent to one player, keeps
 * the send time and reason of each until its Pong comes back, and measures the round trip.
 *
 * Ids count up from 1, so a later confirmed id always means a later point in the server's packet
 * stream. Sending happens on the player's entity task and confirming on the netty thread, so
 * every member is synchronized.
 */
public final class TransactionClock {

    /** Why a ping was sent: the server packet it brackets, or a plain keep-alive. */
    public enum PingTag {
        KEEP_ALIVE,
        ATTRIBUTE,
        CHUNK,
        EXPLOSION,
        POTION,
        TELEPORT,
        VELOCITY
    }

    /** Pings older than this are dropped unanswered, so a lost Pong cannot pin the pending list. */
    private static final long MAX_PENDING_AGE_MS = 60_000L;
    private static final int MAX_PENDING = 512;

    // Insertion order is send order, so the first entry is always the oldest pending ping. The
    // value is the send time in System.nanoTime units.
    private final LinkedHashMap<Integer, Long> pending = new LinkedHashMap<>();
    private int nextId = 1;
    private int lastConfirmed;
    private int rttMillis;

    /** One clock per player; PingTracker creates it on first use for the player's UUID. */
    public TransactionClock(UUID owner) {
        Objects.requireNonNull(owner, "owner");
    }

    /**
     * Takes the next id for a ping about to be sent and records when it was sent. Every tag
     * draws from the same id sequence, so ids from different tags still order against each other.
     */
    public synchronized int send(PingTag tag) {
        Objects.requireNonNull(tag, "tag");
        long now = System.nanoTime();
        dropStale(now);
        int id = nextId;
        // Wraps back to 1 rather than into negative ids.
        nextId = id == Integer.MAX_VALUE ? 1 : id + 1;
        pending.put(id, now);
        return id;
    }

    /**
     * Accepts a Pong for a pending id: the round trip is measured and the id becomes the last
     * confirmed one. The client answers pings in order, so pending pings sent before it can no
     * longer be answered and are dropped with it. An id that is not pending is refused.
     */
    public synchronized boolean confirm(int id) {
        Long sentNanos = pending.get(id);
        if (sentNanos == null) {
            return false;
        }
        Iterator<Map.Entry<Integer, Long>> it = pending.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Long> entry = it.next();
            it.remove();
            if (entry.getKey() == id) {
                break;
            }
        }
        long rtt = (System.nanoTime() - sentNanos) / 1_000_000L;
        rttMillis = (int) Math.max(0L, Math.min(Integer.MAX_VALUE, rtt));
        lastConfirmed = id;
        return true;
    }

    /** Round trip of the last confirmed ping, in milliseconds; 0 before the first one. */
    public synchronized int rttMillis() {
        return rttMillis;
    }

    /** The id of the last confirmed ping; 0 before the first one. */
    public synchronized int lastConfirmed() {
        return lastConfirmed;
    }

    /** How long the oldest unanswered ping has been waiting, in milliseconds; 0 when none is. */
    public synchronized int oldestPendingAgeMillis() {
        long now = System.nanoTime();
        dropStale(now);
        if (pending.isEmpty()) {
            return 0;
        }
        long oldestSent = pending.values().iterator().next();
        return (int) Math.min(Integer.MAX_VALUE, (now - oldestSent) / 1_000_000L);
    }

    public synchronized int pendingCount() {
        dropStale(System.nanoTime());
        return pending.size();
    }

    /** Withdraws a pending id whose packet was never sent, so nothing waits for its Pong. */
    public synchronized void cancel(int id) {
        pending.remove(id);
    }

    /** Forgets every pending ping; the id counter keeps running so old Pongs stay unmatched. */
    public synchronized void clear() {
        pending.clear();
    }

    private void dropStale(long now) {
        Iterator<Long> it = pending.values().iterator();
        while (it.hasNext()) {
            long sent = it.next();
            if (pending.size() > MAX_PENDING || (now - sent) / 1_000_000L > MAX_PENDING_AGE_MS) {
                it.remove();
            } else {
                break;
            }
        }
    }
}
