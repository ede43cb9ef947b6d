/*
 * Keeps three bounded histories of moves, all fed by recordMove: a queue of from/to snapshots, a
 * newest-first deque of combat samples and a newest-first deque of timeline entries. The accessors
 * hand out the live concurrent collections, while the list methods return point-in-time copies.
 * Each history drops its oldest entries once its size limit is passed.
 */
package anticheat;

import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.bukkit.Location;

public final class MovementHistory {
    private final ConcurrentLinkedQueue<MoveSnapshot> snapshotQueue = new ConcurrentLinkedQueue<MoveSnapshot>();
    private final Deque<CombatSample> combatSamples = new ConcurrentLinkedDeque<CombatSample>();
    private final Deque<TimelineEntry> timeline = new ConcurrentLinkedDeque<TimelineEntry>();
    /**
     * Both counters are pre-incremented before use, so the first snapshot and the first timeline
     * entry get sequence 1.
     */
    private long snapshotSeq;
    private long timelineSeq;

    public ConcurrentLinkedQueue<MoveSnapshot> movementSnapshots() {
        return this.snapshotQueue;
    }

    public Deque<CombatSample> combatHistory() {
        return this.combatSamples;
    }

    public Deque<TimelineEntry> movementTimeline() {
        return this.timeline;
    }

    public void recordMove(Location previous, Location current, long now, boolean sneaking, boolean swimming, int transactionId, int ping, boolean horizontalCollision) {
        if (previous != null && current != null) {
            // Locations are cloned so later changes to the caller's objects can't alter stored
            // history; new snapshots go to the tail and the head is polled, keeping the newest 8.
            this.snapshotQueue.add(new MoveSnapshot(++this.snapshotSeq, previous.clone(), current.clone(), now));
            while (this.snapshotQueue.size() > 8) {
                this.snapshotQueue.poll();
            }
        }
        // With no current location nothing more is recorded; with no previous one, only the
        // snapshot is skipped and the combat sample and timeline entry are still added.
        if (current == null) {
            return;
        }
        // Samples go to the front, so the deque runs newest first and trimming the back keeps the
        // last 24.
        this.combatSamples.addFirst(new CombatSample(current.getX(), current.getY(), current.getZ(), current.getYaw(), current.getPitch(), now, sneaking, swimming));
        while (this.combatSamples.size() > 24) {
            this.combatSamples.removeLast();
        }
        // A timeline entry needs only the current location, cloned as for snapshots; the newest 60
        // are kept.
        this.timeline.addFirst(new TimelineEntry(++this.timelineSeq, current.clone(), now, transactionId, ping, horizontalCollision, sneaking, swimming));
        while (this.timeline.size() > 60) {
            this.timeline.removeLast();
        }
    }

    public void clearMovementSnapshots() {
        this.snapshotQueue.clear();
    }

    public void clearCombatHistory() {
        this.combatSamples.clear();
    }

    public List<CombatSample> combatHistoryList() {
        return new ArrayList<CombatSample>(this.combatSamples);
    }

    public List<TimelineEntry> timelineList() {
        return new ArrayList<TimelineEntry>(this.timeline);
    }
}
