/*
 * Keeps a thread-safe, insertion-ordered deque of at most eight pending transactions, which leave
 * when their id is confirmed, when they outlive a timeout, or when cleared.
 */
package anticheat;

import java.util.Deque;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.bukkit.Location;

public final class TransactionQueue {

    private final Deque<PendingTransaction> pending = new ConcurrentLinkedDeque<>();

    public Deque<PendingTransaction> queue() {
        return pending;
    }

    public void add(Location location, int transactionId) {
        if (location == null) return;
        // The location is cloned so later changes to the caller's object leave the stored copy
        // alone; adding a ninth entry drops the oldest from the head.
        pending.add(new PendingTransaction(location.clone(), transactionId));
        while (pending.size() > 8) pending.removeFirst();
    }

    public void confirm(int transactionId) {
        // Removes every entry with that id, so duplicates go together.
        pending.removeIf(t -> t.transactionId == transactionId);
    }

    public void cleanup(long now, long timeout) {
        if (pending.isEmpty()) return;
        // With now 5000, a timestamp of 1000 and a timeout of 4000, the age equals the timeout and
        // the entry stays.
        pending.removeIf(t -> now - t.timestamp > timeout);
    }

    public void clear() {
        pending.clear();
    }

    public boolean hasPending() {
        return !pending.isEmpty();
    }
}
