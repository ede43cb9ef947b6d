package anticheat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;

/**
 * Per-player timing of quick-moves (shift-clicks) out of an open container, for the chest-stealer
 * check (ContainerClickCheck). Consecutive quick-moves form a run; a pause or any other click ends
 * it. Once a run holds enough intervals, a median interval faster than a person can click, or an
 * evenly paced run whose intervals hardly vary, gives a verdict and the run starts again.
 */
public final class ClickTracker {

    /** A longer pause between two quick-moves starts a new run. */
    private static final long RUN_GAP_MS = 1000L;
    /** Intervals needed before a run is judged. */
    private static final int MIN_INTERVALS = 4;
    /** Intervals needed before a run is judged as evenly paced. */
    private static final int MIN_STEADY_INTERVALS = 6;
    /** Most intervals kept per run (a double chest holds 54 slots). */
    private static final int MAX_INTERVALS = 54;
    /** A median interval below this is faster than hand clicking. */
    private static final double FAST_MEDIAN_MS = 50.0;
    /** Evenly paced runs are judged only up to this median interval. */
    private static final double STEADY_MAX_MEDIAN_MS = 150.0;
    /** Largest median deviation of an evenly paced run. */
    private static final double STEADY_MAX_DEVIATION_MS = 3.0;

    private final Player owner;
    private final List<Long> intervals = new ArrayList<>();
    private long lastQuickMove;
    private int lastSlot = -1;
    private double lastMedian;

    public ClickTracker(Player owner) {
        this.owner = owner;
    }

    /**
     * True while the player has a container open that items can be taken from (chest, shulker
     * box, barrel), the containers the chest-stealer check watches.
     */
    public boolean isStealable() {
        if (owner == null) return false;
        try {
            InventoryType type = owner.getOpenInventory().getTopInventory().getType();
            return type == InventoryType.CHEST || type == InventoryType.SHULKER_BOX || type == InventoryType.BARREL;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Records a quick-move of {@code slot} at {@code now} (milliseconds) and judges the run. A
     * repeated quick-move of the same slot moves nothing more and is not counted.
     */
    public synchronized ClickVerdict onQuickMove(long now, int slot) {
        if (slot == lastSlot && lastQuickMove != 0L) {
            return ClickVerdict.NONE;
        }
        long interval = now - lastQuickMove;
        boolean newRun = lastQuickMove == 0L || interval < 0L || interval > RUN_GAP_MS;
        lastQuickMove = now;
        lastSlot = slot;
        if (newRun) {
            intervals.clear();
            return ClickVerdict.NONE;
        }
        intervals.add(interval);
        if (intervals.size() > MAX_INTERVALS) {
            intervals.remove(0);
        }
        if (intervals.size() < MIN_INTERVALS) {
            return ClickVerdict.NONE;
        }
        double median = median(intervals);
        lastMedian = median;
        if (median < FAST_MEDIAN_MS) {
            intervals.clear();
            return ClickVerdict.FAST;
        }
        if (intervals.size() >= MIN_STEADY_INTERVALS && median <= STEADY_MAX_MEDIAN_MS) {
            List<Long> deviations = new ArrayList<>(intervals.size());
            for (long value : intervals) {
                deviations.add(Math.round(Math.abs(value - median)));
            }
            if (median(deviations) <= STEADY_MAX_DEVIATION_MS) {
                intervals.clear();
                return ClickVerdict.CONSTANT;
            }
        }
        return ClickVerdict.NONE;
    }

    /** Median interval (ms) of the run last judged. */
    public synchronized double lastMedian() {
        return lastMedian;
    }

    /** Ends the current run. */
    public synchronized void resetRun() {
        intervals.clear();
        lastQuickMove = 0L;
        lastSlot = -1;
    }

    private static double median(List<Long> values) {
        List<Long> sorted = new ArrayList<>(values);
        Collections.sort(sorted);
        int n = sorted.size();
        if (n % 2 == 1) return sorted.get(n / 2);
        return (sorted.get(n / 2 - 1) + sorted.get(n / 2)) / 2.0;
    }

    /** Outcome of one quick-move. */
    public enum ClickVerdict {
        /** Nothing to report. */
        NONE,
        /** The run's median interval is faster than hand clicking. */
        FAST,
        /** The run is paced so evenly that it looks automated. */
        CONSTANT
    }
}
