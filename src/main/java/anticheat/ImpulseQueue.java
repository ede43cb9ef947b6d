/*
 * Holds the player's recent velocity impulses, each tied to one transaction id or a start/end id
 * pair. Callers add impulses, confirm ids as they are acknowledged, call tick each movement step
 * to apply drag, and call cleanup to drop spent or stale entries. Each call is also forwarded to
 * the tracker when one is set.
 */
package anticheat;

import java.util.Deque;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.bukkit.util.Vector;

public final class ImpulseQueue {
    private final Deque<VelocityTransaction> pending = new ConcurrentLinkedDeque<>();
    private final VelocityTracker tracker;

    public ImpulseQueue(VelocityTracker tracker) { this.tracker = tracker; }

    /**
     * Returns the live deque rather than a copy, so changes made through it change this queue.
     */
    public Deque<VelocityTransaction> queue() { return pending; }

    public void add(Vector vel, int tid, boolean explosion) {
        if (tracker != null) tracker.record(vel, tid, -1, explosion);
        // The vector is cloned so the stored entry is separate from the caller's vector.
        pending.add(new VelocityTransaction(vel.clone(), tid, explosion));
        // keep only the most recent 8 entries
        while (pending.size() > 8) pending.removeFirst();
    }

    public void add(Vector vel, int startId, int endId, boolean explosion) {
        if (tracker != null) tracker.record(vel, startId, endId, explosion);
        pending.add(new VelocityTransaction(vel.clone(), startId, endId, explosion));
        while (pending.size() > 8) pending.removeFirst();
    }

    public boolean hasExplosion() {
        for (VelocityTransaction v : pending) if (v.explosion) return true;
        return false;
    }

    public void confirm(int tid) {
        if (tracker != null) tracker.confirm(tid);
        for (VelocityTransaction v : pending) {
            if (v.transactionId == tid) {
                v.startAcked = true; v.endAcked = true;
                // Raises a negative ackTicks to 0 but keeps an existing count, so a repeated
                // confirm does not restart the count.
                v.ackTicks = Math.max(0, v.ackTicks);
            }
            if (v.startId == tid) v.startAcked = true;
            if (v.endId == tid) { v.endAcked = true; v.ackTicks = Math.max(0, v.ackTicks); }
        }
    }

    public void tick(double horizontalDrag, double verticalDrag) {
        if (tracker != null) tracker.tickDecay(horizontalDrag, verticalDrag);
        for (VelocityTransaction v : pending) {
            // only acknowledged velocities decay
            if (!v.isAcked()) continue;
            // For example, with a horizontal drag of 0.91, an x of 0.5 becomes 0.455 after one
            // tick.
            if (v.ackTicks < 0) v.ackTicks = 0;
            else v.ackTicks++;
            v.current.setX(v.current.getX() * horizontalDrag);
            v.current.setY(v.current.getY() * verticalDrag);
            v.current.setZ(v.current.getZ() * horizontalDrag);
            // snap negligible components to zero
            if (Math.abs(v.current.getX()) < 0.0001) v.current.setX(0);
            if (Math.abs(v.current.getY()) < 0.0001) v.current.setY(0);
            if (Math.abs(v.current.getZ()) < 0.0001) v.current.setZ(0);
        }
    }

    public void cleanup(long currentTime, long decayMs) {
        // With decayMs 1000, an acknowledged non-explosion entry that is 2600 ms old is removed,
        // since 2600 exceeds 2500. Any entry older than 12000 ms goes regardless of its state.
        pending.removeIf(v ->
                v.current.lengthSquared() < 1.0E-5 ||
                (!v.isAcked() && currentTime - v.timestamp > decayMs) ||
                (v.isAcked() && v.ackTicks > 25) ||
                (v.isAcked() && !v.explosion && currentTime - v.timestamp > decayMs + 1500L) ||
                (v.explosion && currentTime - v.timestamp > 9000L) ||
                (currentTime - v.timestamp > 12000L));
    }
}
