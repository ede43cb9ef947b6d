package anticheat;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.util.Vector;

/**
 * Keeps a short rolling position history for every recorded entity so hit checks
 * can inspect the entity location that most likely matches the frame the client
 * saw, accounting for ping.
 */
public final class PositionHistory {

    private static final int MAX_SAMPLES = 40;
    private static final long MAX_SAMPLE_AGE_MS = 2_500L;

    private final Map<UUID, Deque<PositionSample>> histories = new ConcurrentHashMap<>();

    /**
     * Records the current position; invalid or null entities are ignored so no empty history is
     * created for them.
     */
    public synchronized void record(Entity entity) {
        if (entity == null || !entity.isValid()) {
            return;
        }

        Location loc = entity.getLocation();
        Deque<PositionSample> samples = histories.computeIfAbsent(entity.getUniqueId(), id -> new ArrayDeque<>());
        long now = System.currentTimeMillis();
        samples.addLast(new PositionSample(now, loc.getX(), loc.getY(), loc.getZ(), entity.getWidth(), entity.getHeight()));
        // Trim by count first, then by age, so a history never exceeds 40 samples or spans more
        // than 2.5 s.
        while (samples.size() > MAX_SAMPLES) {
            samples.pollFirst();
        }
        while (!samples.isEmpty() && now - samples.peekFirst().timeMs() > MAX_SAMPLE_AGE_MS) {
            samples.pollFirst();
        }
    }

    /** Nearest sample by timestamp to the provided client time, null if none. */
    public synchronized PositionSample nearest(UUID entityId, long clientTimeMs) {
        Deque<PositionSample> samples = histories.get(entityId);
        if (samples == null || samples.isEmpty()) {
            return null;
        }
        PositionSample best = null;
        long bestDelta = Long.MAX_VALUE;
        // Linear scan over at most 40 samples. Strict less-than keeps the older sample when two
        // are equally close.
        for (PositionSample sample : samples) {
            long delta = Math.abs(sample.timeMs() - clientTimeMs);
            if (delta < bestDelta) {
                bestDelta = delta;
                best = sample;
            }
        }
        return best;
    }

    /** Convenience: builds the ping-compensated client timestamp and returns the nearest sample. */
    public PositionSample nearestByPing(UUID entityId, int pingMs) {
        long now = System.currentTimeMillis();
        // Ping is clamped to 0..2000 ms, so a target 150 ms in the past uses now - 150, and a 5000
        // ms ping looks back only 2000 ms.
        long target = now - Math.max(0, Math.min(pingMs, 2_000));
        return nearest(entityId, target);
    }

    public double compensatedDistance(org.bukkit.Location eye, UUID targetId, int pingMs) {
        PositionSample sample = nearestByPing(targetId, pingMs);
        if (sample == null || eye == null || eye.getWorld() == null) {
            // Missing data yields the largest distance rather than zero, so callers comparing
            // against a reach limit treat it as out of range.
            return Double.MAX_VALUE;
        }
        double dx = eye.getX() - sample.x();
        // measured against the vertical centre of the target's box
        double dy = eye.getY() - (sample.y() + sample.height() * 0.5);
        double dz = eye.getZ() - sample.z();
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    public void clear(UUID entityId) {
        histories.remove(entityId);
    }

    public void clearAll() {
        histories.clear();
    }

    /**
     * Position, entity box width and height, and the wall-clock time it was taken.
     */
    public record PositionSample(long timeMs, double x, double y, double z, double width, double height) {
        public Vector toVector() { return new Vector(x, y, z); }
        public Location toLocation(World world) { return new Location(world, x, y, z); }
    }
}
