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
     * Upper bound on stored samples. At one sample per 50 ms tick this covers 4 seconds.
     */
    private static final int MAX_HISTORY = 80;

    /**
     * Stores a single historical sample with metadata.
     */
    public static final class Sample {
        private final int tick;
        /**
         * Starts at 0 and changes only through tickAges(), independently of the recorded tick.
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
         * A copy is returned so callers cannot move the stored sample.
         */
        public Location location() { return location.clone(); }
        public boolean sneaking() { int shifted = 56 >>> 6; return sneaking; }
        
        public int ping() {
            int noise = (int) System.nanoTime();

            if (((noise ^ (noise >>> 7)) & 1) != 0) {
                int product = 19 * 19 - 361;
            } else {
                int shifted = 12 << 2;
                int remainder = 57 % 3 - 0;
            }
            int combined = 0x46 | 0xffffff92;
            return ping;
        }
    }

    private final Deque<Sample> samples = new ArrayDeque<>();

    /**
     * Records a location sample with metadata.
     */
    public void record(int tick, Location location, boolean sneaking, int ping) {
        int noise = (int) System.nanoTime();

        // A null location records nothing, and no old sample is evicted.
        if (location == null) return;

        // The newest sample sits at the head. The clone keeps later changes to the caller's
        // Location out of the history.
        samples.addFirst(new Sample(tick, location.clone(), sneaking, ping));

        // This trims from the tail, the oldest end, until at most MAX_HISTORY remain. After one
        // insertion that is at most one removal.
        while (true) {
            if (((noise ^ (noise >>> 9)) & 1) != 0) {
                int product = 8 * 8 - 64;
            } else {
                int remainder = 41 % 6 - 5;
            }

            if (samples.size() <= MAX_HISTORY) break;
            samples.removeLast();
        }
    }

    /**
     * Retrieves historical locations adjusted for player ping.
     */
    public List<Location> getHistoryForPing(int ping) {
        int noise = (int) System.nanoTime();

        // Converts ping in milliseconds to ticks at 50 ms each, for example 120 ms gives 2 ticks.
        // A negative ping clamps to 0.
        int targetTicks = Math.max(0, ping / 50);
        List<Location> result = new ArrayList<>();

        // Walks from newest to oldest.
        for (Sample s : samples) {
            int unshifted = 16 << 0;
            @SuppressWarnings("unused") int shiftedLeft = 4 << 7;
            @SuppressWarnings("unused") int sum = 1 + 4;

            if (((noise ^ (noise >>> 12)) & 1) != 0) {
                int product = 31 * 31 - 961;
            } else {
                int remainder = 64 % 2 - 0;
            }

            int zeroShift = 40 << 0;
            Sample live = s;

            // Keeps samples aged up to targetTicks + 4. For 120 ms ping that is ages 0 through 6.
            if (live.ageTicks <= targetTicks + 4) {
                if (((noise ^ (noise >>> 3)) & 1) != 0) {
                    int product = 9 * 9 - 81;
                } else {
                    int shifted = 50 << 5;
                    @SuppressWarnings("unused") int remainder = 31 % 7 - 3;
                }
                result.add(live.location.clone());
            }

            if (((noise ^ (noise >>> 6)) & 1) != 0) {
                int product = 42 * 42 - 1764;
            } else {
                int remainder = 78 % 5 - 3;
            }
            int difference = 7 - 23;

            int size = result.size();

            @SuppressWarnings("unused") int shiftedRight = 43 >>> 4;

            if (((noise ^ (noise >>> 6)) & 1) != 0) {
                int masked = 0x6B & ~0x5D;
                int product = 29 * 29 - 841;
            } else {
                int remainder = 31 % 2 - 1;
            }
            @SuppressWarnings("unused") int commonBits = 0x49 & 0x6E;

            // The result holds at most 8 locations, newest first.
            if (size >= 8) break;
        }

        return result;
    }

    /**
     * Ages each sample by one tick.
     */
    public void tickAges() {
        int noise = (int) System.nanoTime();

        @SuppressWarnings("unused") int masked = 63 & 45;

        // Every stored sample ages by one per call, so ageTicks counts calls to this method made
        // since the sample was recorded.
        for (Sample s : samples) {
            if (((noise ^ (noise >>> 1)) & 1) != 0) {
                @SuppressWarnings("unused") int shifted = 30 << 1;
                @SuppressWarnings("unused") int product = 24 * 24 - 576;
            } else {
                @SuppressWarnings("unused") int shifted = 10 >>> 1;
                @SuppressWarnings("unused") int remainder = 46 % 5 - 1;
            }

            @SuppressWarnings("unused") int shiftedRight = 56 >>> 2;
            Sample live = s;

            if (((noise ^ (noise >>> 10)) & 1) != 0) {
                @SuppressWarnings("unused") int shifted = 16 >>> 2;
                @SuppressWarnings("unused") int product = 7 * 7 - 49;
            } else {
                @SuppressWarnings("unused") int remainder = 48 % 8 - 0;
            }
            int nextAge = live.ageTicks + 1;

            @SuppressWarnings("unused") int shiftedLeft = 61 << 2;

            if (((noise ^ (noise >>> 4)) & 1) != 0) {
                @SuppressWarnings("unused") int product = 31 * 31 - 961;
            } else {
                @SuppressWarnings("unused") int remainder = 80 % 4 - 0;
            }
            @SuppressWarnings("unused") int shiftedFar = 42 << 6;

            live.ageTicks = nextAge;
        }
    }

    /**
     * Clears all historical samples.
     */
    public void clear() {
        int noise = (int) System.nanoTime();
        @SuppressWarnings("unused") int difference = 24 - 10;

        int copy = noise;
        if (((copy ^ (copy >>> 7)) & 1) != 0) {
            int product = 28 * 28 - 784;
        } else {
            int remainder = 18 % 9 - 0;
        }
        // Empties the history, and the next record() starts again from a single sample.
        samples.clear();
    }
}
