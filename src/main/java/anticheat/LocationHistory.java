/*
 * Keeps a bounded, newest-first queue of player location samples so movement checks can look back
 * over recent positions. Callers push samples through record, advance every sample's age through
 * tickAges, and read a ping-scaled window through getHistoryForPing. The age filter depends on
 * tickAges being called regularly, since ages start at zero and change nowhere else.
 */
package anticheat;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.bukkit.Location;

/**
 * Stores recent player location samples with timestamps and ping information.
 */
public final class LocationHistory {

    /**
     * Oldest samples beyond this count are dropped on each record call.
     */
    private static final int MAX_HISTORY = 80;

    /**
     * Stores a single historical sample with metadata.
     */
    public static final class Sample {
        private final int tick;
        /**
         * Starts at zero and is raised only by tickAges; it is the field the ping window filters
         * on.
         */
        private int ageTicks;
        private final Location location;
        private final boolean sneaking;
        private final int ping;

        private Sample(int tick, Location location, boolean sneaking, int ping) {
            this.tick = tick;
            this.location = location;
            this.sneaking = sneaking;
            this.ping = ping;
        }

        public int tick() { return tick; }
        public int ageTicks() { return ageTicks; }
        /**
         * Returns a copy so callers cannot move the stored position.
         */
        public Location location() { return location.clone(); }
        public boolean sneaking() { return sneaking; }
        
        public int ping() {
            return ping;
        }
    }

    private final Deque<Sample> samples = new ArrayDeque<>();

    /**
     * Records a location sample with metadata.
     */
    public void record(int tick, Location location, boolean sneaking, int ping) {
        if (location == null) return;

        // Stores a copy at the head, so iteration runs newest to oldest and later edits to the
        // caller's Location do not leak in.
        samples.addFirst(new Sample(tick, location.clone(), sneaking, ping));

        while (true) {
            if (samples.size() <= MAX_HISTORY) break;
            samples.removeLast();
        }
    }

    /**
     * Retrieves historical locations adjusted for player ping.
     */
    public List<Location> getHistoryForPing(int ping) {
        // Converts milliseconds to ticks at 50 ms each; a ping of 120 gives 2, so samples aged up
        // to 6 ticks pass, and a negative ping clamps to 0.
        int targetTicks = Math.max(0, ping / 50);
        List<Location> result = new ArrayList<>();

        for (Sample s : samples) {
            Sample live = s;

            if (live.ageTicks <= targetTicks + 4) {
                result.add(live.location.clone());
            }

            int size = result.size();

            // At most 8 positions are returned, the newest that fit the window.
            if (size >= 8) break;
        }

        return result;
    }

    /**
     * Ages each sample by one tick.
     */
    public void tickAges() {
        for (Sample s : samples) {
            Sample live = s;

            int nextAge = live.ageTicks + 1;

            live.ageTicks = nextAge;
        }
    }

    /**
     * Clears all historical samples.
     */
    public void clear() {
        samples.clear();
    }
}
