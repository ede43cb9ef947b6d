/*
 * Keeps per-entity position state for lag-compensated combat checks. Each update writes the live
 * position, pushes a copy onto a bounded newest-first history, and then may prune. Readers use the
 * history to collect locations accepted for a given ping, to extrapolate a short way ahead, to
 * estimate a per-tick velocity, and to test whether any recent, unremoved entity is near a point.
 * All three collections are concurrent and keyed by entity id. A removal mark only hides an entity
 * from the proximity test, and the next update for that id clears it.
 */
package anticheat;

import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.util.Vector;

public class CombatTrackingEngine {
    /**
     * The live record per id is changed in place, so the history stores the result of copy()
     * rather than this object.
     */
    private final Map<Integer, TrackedPosition> latestPositions = new ConcurrentHashMap<>();
    private final Map<Integer, Deque<TrackedPosition>> histories = new ConcurrentHashMap<>();
    private final Set<Integer> removedEntityIds = ConcurrentHashMap.newKeySet();

    private final int maxHistory;
    private final int maxEntities;

    public CombatTrackingEngine() {
        this(12, 80);
    }

    public CombatTrackingEngine(int maxHistory, int maxEntities) {
        // The floor of 2 keeps room for the two samples that predict and velocity need.
        this.maxHistory = Math.max(2, maxHistory);
        this.maxEntities = Math.max(8, maxEntities);
    }

    public void markRemoved(int entityId) {
        // Keep the removed set bounded
        if (removedEntityIds.size() > 4096) {
            // Clearing drops every mark at once, so entities marked earlier count again in
            // hasEntityWithin until they are marked again.
            removedEntityIds.clear();
        }
        removedEntityIds.add(entityId);
    }

    public void update(int entityId, double x, double y, double z, float yaw, float pitch) {
        // A fresh update cancels any removal mark, so an id that is seen again counts again.
        removedEntityIds.remove(entityId);

        TrackedPosition data = latestPositions.get(entityId);
        if (data == null) {
            data = new TrackedPosition(entityId, x, y, z, yaw, pitch);
            latestPositions.put(entityId, data);
        } else {
            data.updatePositionAndRotation(x, y, z, yaw, pitch);
        }

        addHistory(entityId, data);
        // This runs on every update but returns early unless a map has grown past maxEntities.
        cleanup(System.currentTimeMillis());
    }

    public void update(int entityId, double x, double y, double z) {
        removedEntityIds.remove(entityId);

        TrackedPosition data = latestPositions.get(entityId);
        if (data == null) {
            // A position-only update for an unseen id starts with zero yaw and pitch.
            data = new TrackedPosition(entityId, x, y, z, 0f, 0f);
            latestPositions.put(entityId, data);
        } else {
            data.updatePosition(x, y, z);
        }

        addHistory(entityId, data);
        cleanup(System.currentTimeMillis());
    }

    public void addHistory(int entityId, TrackedPosition posData) {
        // compute runs atomically per key, so concurrent updates for one id cannot interleave the
        // add and the trim.
        histories.compute(entityId, (id, histDeque) -> {
            if (histDeque == null) {
                histDeque = new ConcurrentLinkedDeque<>();
            }

            // Newest snapshot first; drop the oldest beyond the limit
            histDeque.addFirst(posData.copy());
            while (histDeque.size() > maxHistory) {
                histDeque.removeLast();
            }
            return histDeque;
        });
    }

    public List<TrackedPosition> history(int entityId) {
        Deque<TrackedPosition> dq = histories.get(entityId);
        if (dq == null) return new ArrayList<>();
        // Returns a snapshot, newest first, so callers can index 0 and 1 without racing concurrent
        // updates.
        return new ArrayList<>(dq);
    }

    public TrackedPosition latest(int entityId) {
        return latestPositions.get(entityId);
    }

    public boolean hasRecent(int entityId, long now, long maxAgeMs) {
        TrackedPosition data = latestPositions.get(entityId);
        if (data != null) {
            long targetAge = now - data.getTimestamp();
            return targetAge <= maxAgeMs;
        }
        return false;
    }

    public List<Location> compensatedLocations(int entityId, World world, int ping, long now) {
        List<Location> list = new ArrayList<>();

        // History age accepted for the given ping
        long horizon = Math.min(500L, 120L + Math.max(0, ping) * 2L);

        for (TrackedPosition pos : history(entityId)) {
            if (now - pos.getTimestamp() <= horizon) {
                list.add(pos.toLocation(world));
            }
        }

        // Extrapolated position, allowed a little more age than the history
        TrackedPosition pred = predict(entityId, Math.min(160L, Math.max(50L, ping / 2L)));
        // The lead is half the ping clamped to 50–160 ms, so ping 100 gives 50 and ping 400 gives
        // 160. pred is null only when there is no history.
        if (pred != null) {
            long ageGap = now - pred.getTimestamp();
            // The prediction is stamped ahead of the newest sample, so its age can be below the
            // horizon or even negative.
            if (ageGap <= horizon + 160L) {
                list.add(pred.toLocation(world));
            }
        }

        return list;
    }

    public TrackedPosition predict(int entityId, long aheadMs) {
        List<TrackedPosition> hist = history(entityId);
        if (hist.size() < 2) {
            // One sample is returned as an unmoved copy, and no samples gives null.
            return hist.isEmpty() ? null : hist.get(0).copy();
        }

        TrackedPosition newest = hist.get(0);
        TrackedPosition second = hist.get(1);

        // Floored at 50 ms so equal or reversed timestamps cannot divide by zero or flip the
        // direction.
        long delta = Math.max(50L, newest.getTimestamp() - second.getTimestamp());

        // Linear extrapolation, capped at three sample intervals
        double alpha = Math.max(0.0, Math.min(3.0, (double) aheadMs / delta));

        // For example, aheadMs 100 over a 50 ms gap gives alpha 2, repeating the last step twice,
        // while 400 is capped at 3. Rotation is carried over unchanged.
        TrackedPosition pred = new TrackedPosition(entityId,
                newest.getX() + (newest.getX() - second.getX()) * alpha,
                newest.getY() + (newest.getY() - second.getY()) * alpha,
                newest.getZ() + (newest.getZ() - second.getZ()) * alpha,
                newest.getYaw(),
                newest.getPitch());

        // A negative lead clamps alpha to 0 and keeps the newest timestamp.
        pred.setTimestamp(newest.getTimestamp() + Math.max(0L, aheadMs));
        return pred;
    }

    public Vector velocity(int entityId) {
        List<TrackedPosition> hist = history(entityId);
        if (hist.size() < 2) {
            return new Vector();
        }

        TrackedPosition cur = hist.get(0);
        TrackedPosition prev = hist.get(1);

        long tCur = cur.getTimestamp();
        long tPrev = prev.getTimestamp();
        // For example, samples 100 ms apart give scalar 0.5, halving the displacement to a
        // per-tick figure, and gaps under 50 ms count as 50.
        long deltaT = Math.max(50L, tCur - tPrev);

        // Scales the displacement to one 50 ms tick, capped at 10
        double scalar = Math.min(10.0, 50.0 / deltaT);

        return new Vector(
                (cur.getX() - prev.getX()) * scalar,
                (cur.getY() - prev.getY()) * scalar,
                (cur.getZ() - prev.getZ()) * scalar
        );
    }

    /**
     * radiusSq bounds only the horizontal squared distance, with a strict less-than. Height is
     * checked separately as an absolute difference against verticalReach.
     */
    public boolean hasEntityWithin(double x, double y, double z, double radiusSq, double verticalReach, long now, long maxAgeMs) {
        Iterator<Map.Entry<Integer, TrackedPosition>> entries = latestPositions.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<Integer, TrackedPosition> e = entries.next();
            TrackedPosition pos = e.getValue();
            if (now - pos.getTimestamp() > maxAgeMs) {
                continue;
            }

            if (removedEntityIds.contains(e.getKey())) {
                continue;
            }

            if (Math.abs(pos.getY() - y) > verticalReach) {
                continue;
            }

            double dx = pos.getX() - x;
            double dz = pos.getZ() - z;
            if (dx * dx + dz * dz < radiusSq) {
                return true;
            }
        }

        return false;
    }

    public void cleanup(long now) {
        // Even past the bound, only data older than 30 s is dropped, so fresh entities can keep a
        // map above maxEntities.
        if (latestPositions.size() <= maxEntities && histories.size() <= maxEntities) {
            return;
        }

        latestPositions.entrySet().removeIf(e -> now - e.getValue().getTimestamp() > 30000L);

        for (Integer id : histories.keySet()) {
            // Returning null from computeIfPresent removes a history left empty. Changing the map
            // while iterating its keySet is allowed by ConcurrentHashMap's weakly consistent
            // iterator.
            histories.computeIfPresent(id, (k, hist) -> {
                hist.removeIf(pos -> now - pos.getTimestamp() > 30000L);
                return hist.isEmpty() ? null : hist;
            });
        }
    }
}
