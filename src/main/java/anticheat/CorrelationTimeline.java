package anticheat;

/**
 * Per-player timeline of the packets the client sent (moves, attacks, swings, digging, placing,
 * item use, window clicks), kept so that checks can see what else the player did around a flag.
 * The packet listener records every event; queries look back over a window from a given time.
 */
public final class CorrelationTimeline {

    /** Events kept; older ones are overwritten. */
    private static final int CAPACITY = 256;
    /** A swing this close to an attack (before or after) belongs to it. */
    private static final long SWING_MATCH_MS = 100L;
    /** Moves closer together than this arrived in a burst. */
    private static final long SHORT_MOVE_INTERVAL_MS = 15L;
    /** Moves further apart than this were held back. */
    private static final long LONG_MOVE_INTERVAL_MS = 150L;

    private final CorrelationType[] types = new CorrelationType[CAPACITY];
    private final long[] packetTimes = new long[CAPACITY];
    private int next;
    private int size;

    /**
     * Records one client packet: its kind, the time the packet arrived and the wall-clock time it
     * was handled (both milliseconds; the arrival time counts, the wall-clock time stands in when
     * the arrival time is unknown), and for an attack the target entity id (-1 otherwise), which
     * the timeline does not tell apart.
     */
    public synchronized void record(CorrelationType type, long packetTime, long wallTime, int entityId) {
        if (type == null) return;
        types[next] = type;
        packetTimes[next] = packetTime > 0L ? packetTime : wallTime;
        next = (next + 1) % CAPACITY;
        if (size < CAPACITY) size++;
    }

    /** True when an event of the type arrived within {@code windowMs} before {@code now}. */
    public synchronized boolean hasRecent(CorrelationType type, long now, long windowMs) {
        for (int i = 0; i < size; i++) {
            int index = indexFromNewest(i);
            long age = now - packetTimes[index];
            if (age > windowMs) break;
            if (types[index] == type && age >= 0L) return true;
        }
        return false;
    }

    /** Counts of the moves and attacks within {@code windowMs} before {@code now}. */
    public synchronized MovementWindow snapshot(long now, long windowMs) {
        int moves = 0;
        int attacks = 0;
        int attacksWithoutSwing = 0;
        int shortIntervals = 0;
        int longIntervals = 0;
        long lastMove = 0L;
        long newerMove = -1L;
        for (int i = 0; i < size; i++) {
            int index = indexFromNewest(i);
            long age = now - packetTimes[index];
            if (age > windowMs) break;
            if (age < 0L) continue;
            if (types[index] == CorrelationType.MOVE) {
                moves++;
                if (lastMove == 0L) lastMove = packetTimes[index];
                if (newerMove >= 0L) {
                    long interval = newerMove - packetTimes[index];
                    if (interval < SHORT_MOVE_INTERVAL_MS) shortIntervals++;
                    else if (interval > LONG_MOVE_INTERVAL_MS) longIntervals++;
                }
                newerMove = packetTimes[index];
            } else if (types[index] == CorrelationType.ATTACK) {
                attacks++;
                if (!hasSwingNear(packetTimes[index])) attacksWithoutSwing++;
            }
        }
        return new MovementWindow(moves, attacks, attacksWithoutSwing, shortIntervals, longIntervals, lastMove);
    }

    private boolean hasSwingNear(long time) {
        for (int i = 0; i < size; i++) {
            int index = indexFromNewest(i);
            if (types[index] == CorrelationType.ANIMATION && Math.abs(packetTimes[index] - time) <= SWING_MATCH_MS) {
                return true;
            }
            if (time - packetTimes[index] > SWING_MATCH_MS) break;
        }
        return false;
    }

    private int indexFromNewest(int i) {
        return Math.floorMod(next - 1 - i, CAPACITY);
    }

    /** Kinds of client packets on the timeline. */
    public enum CorrelationType {
        MOVE,
        ATTACK,
        ANIMATION,
        DIG,
        PLACE,
        USE_ITEM,
        WINDOW_CLICK
    }

    /** Moves and attacks within one window of the timeline. */
    public static final class MovementWindow {
        private final int movementCount;
        private final int attackCount;
        private final int attacksWithoutAnimation;
        private final int shortMovementIntervals;
        private final int longMovementIntervals;
        private final long lastMovement;

        MovementWindow(int movementCount, int attackCount, int attacksWithoutAnimation,
                       int shortMovementIntervals, int longMovementIntervals, long lastMovement) {
            this.movementCount = movementCount;
            this.attackCount = attackCount;
            this.attacksWithoutAnimation = attacksWithoutAnimation;
            this.shortMovementIntervals = shortMovementIntervals;
            this.longMovementIntervals = longMovementIntervals;
            this.lastMovement = lastMovement;
        }

        /** Move packets in the window. */
        public int movementCount() {
            return movementCount;
        }

        /** Attacks in the window. */
        public int attackCount() {
            return attackCount;
        }

        /** Attacks in the window with no swing within 100 ms of them. */
        public int attacksWithoutAnimation() {
            return attacksWithoutAnimation;
        }

        /** Gaps between consecutive moves in the window shorter than 15 ms (a burst). */
        public int shortMovementIntervals() {
            return shortMovementIntervals;
        }

        /** Gaps between consecutive moves in the window longer than 150 ms (held back). */
        public int longMovementIntervals() {
            return longMovementIntervals;
        }

        /** True when the newest move in the window came within {@code windowMs} before {@code now}. */
        public boolean hasRecentMovement(long now, long windowMs) {
            return lastMovement != 0L && now - lastMovement <= windowMs;
        }
    }
}
