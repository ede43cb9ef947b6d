package anticheat;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Per-player history of the entity positions the server sent to this player, each stamped with
 * the transaction the player had confirmed when it was sent. It answers where an entity stood in
 * the client's view at a given transaction (for reach, lag-compensated) and how the entities
 * around the player push it (for the movement simulation).
 */
public final class CompensatedEntities {

    /** Samples kept per entity. */
    private static final int MAX_SAMPLES = 20;
    /** Entities kept; the one updated longest ago goes first. */
    private static final int MAX_ENTITIES = 512;
    /** Vanilla push strength between two overlapping entities. */
    private static final double PUSH_STRENGTH = 0.05;
    /** Horizontal distance below which two entities do not push each other. */
    private static final double MIN_PUSH_DISTANCE = 0.01;
    private static final double PLAYER_HALF_WIDTH = 0.3;
    private static final double PLAYER_HEIGHT = 1.8;

    private final Map<Integer, Deque<EntitySample>> samples = new HashMap<>();

    /**
     * Records the position of entity {@code entityId} from a server packet, with its rotation,
     * its box size and the transaction confirmed when the packet was sent.
     */
    public synchronized void recordFromPacket(int entityId, double x, double y, double z, float yaw, float pitch,
                                              double width, double height, long transaction) {
        Deque<EntitySample> history = samples.get(entityId);
        if (history == null) {
            if (samples.size() >= MAX_ENTITIES) evictOldest();
            history = new ArrayDeque<>();
            samples.put(entityId, history);
        }
        history.addLast(new EntitySample(entityId, x, y, z, yaw, pitch, width, height, transaction,
                System.currentTimeMillis()));
        while (history.size() > MAX_SAMPLES) {
            history.removeFirst();
        }
    }

    /**
     * Moves the history on to {@code transaction}: for each entity, samples older than the one in
     * force at that transaction can no longer be seen by the client and are dropped.
     */
    public synchronized void tick(long transaction) {
        for (Deque<EntitySample> history : samples.values()) {
            while (history.size() > 1) {
                Iterator<EntitySample> it = history.iterator();
                it.next();
                if (it.next().transaction <= transaction) {
                    history.removeFirst();
                } else {
                    break;
                }
            }
        }
    }

    /** The entity's position in force at {@code transaction}, or null when none was sent by then. */
    public synchronized EntitySample sampleAt(int entityId, long transaction) {
        Deque<EntitySample> history = samples.get(entityId);
        return history == null ? null : sampleAt(history, transaction);
    }

    /** The entity's latest position, or null when it is not tracked. */
    public synchronized EntitySample sampleLatest(int entityId) {
        Deque<EntitySample> history = samples.get(entityId);
        return history == null ? null : history.peekLast();
    }

    /**
     * The push that the entities overlapping a player at feet position {@code x, y, z} give it,
     * with each entity where it stood at {@code transaction}, as {dx, dy, dz}, scaled by
     * {@code scale} (1 is vanilla). Null when no entity had a position by then.
     */
    public synchronized double[] pushAtTransaction(double x, double y, double z, long transaction, double scale) {
        double[] push = new double[3];
        boolean any = false;
        for (Deque<EntitySample> history : samples.values()) {
            EntitySample sample = sampleAt(history, transaction);
            if (sample == null) continue;
            any = true;
            addPush(push, sample, x, y, z, scale);
        }
        return any ? push : null;
    }

    /**
     * The same push as {@link #pushAtTransaction}, with each entity at its latest position. Null
     * when no entity is tracked.
     */
    public synchronized double[] pushAt(double x, double y, double z, double scale) {
        double[] push = new double[3];
        boolean any = false;
        for (Deque<EntitySample> history : samples.values()) {
            EntitySample sample = history.peekLast();
            if (sample == null) continue;
            any = true;
            addPush(push, sample, x, y, z, scale);
        }
        return any ? push : null;
    }

    private static EntitySample sampleAt(Deque<EntitySample> history, long transaction) {
        EntitySample found = null;
        for (EntitySample sample : history) {
            if (sample.transaction <= transaction) {
                found = sample;
            } else {
                break;
            }
        }
        return found;
    }

    /**
     * Adds the vanilla entity push on the player from one entity whose box overlaps the player's:
     * away from the entity, horizontal only, at most {@link #PUSH_STRENGTH} per axis.
     */
    private static void addPush(double[] push, EntitySample sample, double x, double y, double z, double scale) {
        double halfWidth = sample.width / 2.0;
        boolean overlaps = sample.x - halfWidth < x + PLAYER_HALF_WIDTH && sample.x + halfWidth > x - PLAYER_HALF_WIDTH
                && sample.z - halfWidth < z + PLAYER_HALF_WIDTH && sample.z + halfWidth > z - PLAYER_HALF_WIDTH
                && sample.y < y + PLAYER_HEIGHT && sample.y + sample.height > y;
        if (!overlaps) return;
        double dx = sample.x - x;
        double dz = sample.z - z;
        double distance = Math.max(Math.abs(dx), Math.abs(dz));
        if (distance < MIN_PUSH_DISTANCE) return;
        distance = Math.sqrt(distance);
        dx /= distance;
        dz /= distance;
        double falloff = Math.min(1.0, 1.0 / distance);
        push[0] -= dx * falloff * PUSH_STRENGTH * scale;
        push[2] -= dz * falloff * PUSH_STRENGTH * scale;
    }

    private void evictOldest() {
        Integer oldestId = null;
        long oldest = Long.MAX_VALUE;
        for (Map.Entry<Integer, Deque<EntitySample>> entry : samples.entrySet()) {
            EntitySample last = entry.getValue().peekLast();
            long recordedAt = last == null ? Long.MIN_VALUE : last.recordedAt;
            if (recordedAt < oldest) {
                oldest = recordedAt;
                oldestId = entry.getKey();
            }
        }
        if (oldestId != null) samples.remove(oldestId);
    }

    /** One position of an entity as the server sent it. */
    public static final class EntitySample {
        public final int entityId;
        public final double x;
        public final double y;
        public final double z;
        public final float yaw;
        public final float pitch;
        public final double width;
        public final double height;
        /** Transaction the player had confirmed when the position was sent. */
        public final long transaction;
        /** Wall-clock time the position was recorded, epoch milliseconds. */
        public final long recordedAt;

        EntitySample(int entityId, double x, double y, double z, float yaw, float pitch,
                     double width, double height, long transaction, long recordedAt) {
            this.entityId = entityId;
            this.x = x;
            this.y = y;
            this.z = z;
            this.yaw = yaw;
            this.pitch = pitch;
            this.width = width;
            this.height = height;
            this.transaction = transaction;
            this.recordedAt = recordedAt;
        }
    }
}
