/*
 * Tracks movement deviation for one subject. Each recordDeviation call compares a deviation with a
 * step threshold and updates three things: an exponentially weighted average, a
 * consecutive-deviation counter, and a 32-slot ring of hit flags. Callers read these through
 * accessors and can clear parts of it. resetCore also zeroes the simulated velocity, tick count,
 * validity flag and timestamp, which callers otherwise set directly.
 */
package anticheat;

public final class DeviationTracker {
    private double ewma;
    private int consecutiveDeviationCount;
    private int simTickCount;
    private double simVelocityX, simVelocityY, simVelocityZ;
    private boolean simValidFlag;
    private long lastSimUpdateTime;

    private static final int WINDOW_SIZE = 32;
    /**
     * The mask stands in for modulo because WINDOW_SIZE is a power of two, so (0 - 1) & 31 wraps
     * back to 31.
     */
    private static final int WINDOW_MASK = WINDOW_SIZE - 1;
    // Ring buffer of the most recent hit/miss results
    private final boolean[] hitWindow = new boolean[WINDOW_SIZE];
    private int windowIndex;
    /**
     * Number of true slots in hitWindow, kept in step by shiftWindow.
     */
    private int hitCount;

    /**
     * The first two bands are relative to consecStep and the rest are absolute. For example, with
     * consecStep 0.1 and dev 0.04 (at most 0.05), ewma becomes ewma*0.68 and the counter drops by
     * 4. With dev 0.2 (over 0.15, at most 0.25), ewma becomes ewma*0.82+0.03, and since 0.2
     * exceeds 0.18 the counter rises by one.
     */
    public void recordDeviation(final double dev, final double consecStep) {
        // The hit is recorded before any band returns, so every call advances the window.
        boolean hit = dev > consecStep;
        shiftWindow(hit);

        // Small deviations relative to the step decay the average quickly
        if (dev <= consecStep * 0.5) {
            this.ewma = Math.max(0.0, this.ewma * 0.68);
            this.consecutiveDeviationCount = Math.max(0, this.consecutiveDeviationCount - 4);
            return;
        }
        if (dev <= consecStep * 1.5) {
            this.ewma = Math.max(0.0, this.ewma * 0.8 + dev * 0.08);
            this.consecutiveDeviationCount = Math.max(0, this.consecutiveDeviationCount - 3);
            return;
        }

        // Larger deviations are weighted by absolute size
        if (dev <= 0.25) {
            this.ewma = this.ewma * 0.82 + dev * 0.15;
            if (dev > consecStep * 1.8) {
                this.consecutiveDeviationCount++;
            } else {
                this.consecutiveDeviationCount = Math.max(0, this.consecutiveDeviationCount - 2);
            }
            // Above 15, the increment in this band becomes a net drop of 2, which holds the
            // counter near that level.
            if (this.consecutiveDeviationCount > 15) {
                this.consecutiveDeviationCount = Math.max(0, this.consecutiveDeviationCount - 3);
            }
            return;
        }
        if (dev <= 0.35) {
            this.ewma = this.ewma * 0.74 + dev * 0.22;
            if (dev > consecStep * 1.2) {
                this.consecutiveDeviationCount++;
            } else {
                this.consecutiveDeviationCount = Math.max(0, this.consecutiveDeviationCount - 1);
            }
            // Above 20, the counter is pulled back only while the average is still low.
            if (this.consecutiveDeviationCount > 20 && this.ewma < 0.55) {
                this.consecutiveDeviationCount = Math.max(0, this.consecutiveDeviationCount - 2);
            }
            return;
        }
        if (dev <= 0.48) {
            this.ewma = this.ewma * 0.65 + dev * 0.3;
            if (dev > consecStep) {
                this.consecutiveDeviationCount++;
            } else {
                this.consecutiveDeviationCount = Math.max(0, this.consecutiveDeviationCount - 1);
            }
            return;
        }

        // For dev over 0.48, the new value carries almost half the weight.
        this.ewma = this.ewma * 0.52 + dev * 0.48;
        if (dev > consecStep) {
            this.consecutiveDeviationCount++;
        } else {
            this.consecutiveDeviationCount = Math.max(0, this.consecutiveDeviationCount - 1);
        }
    }

    private void shiftWindow(final boolean hit) {
        // The overwritten slot holds the result from 32 calls earlier, so hitCount changes only
        // when the flag flips.
        final boolean old = hitWindow[windowIndex];
        if (old && !hit) {
            hitCount = Math.max(0, hitCount - 1);
        } else if (!old && hit) {
            hitCount++;
        }
        hitWindow[windowIndex] = hit;
        windowIndex = (windowIndex + 1) & WINDOW_MASK;
    }

    public int hitsInWindow() { return hitCount; }
    public int hitsInWindow(final int lastN) {
        // lastN is clamped to 1..32, so zero or a negative value counts just the newest entry.
        int size = Math.max(1, Math.min(WINDOW_SIZE, lastN));
        int count = 0;
        // windowIndex is the next slot to write, so the newest entry sits one before it. Slots not
        // yet written since construction or reset read as misses.
        int idx = (windowIndex - 1) & WINDOW_MASK;
        // Walk backwards from the newest entry
        for (int i = 0; i < size; i++) {
            if (hitWindow[idx]) {
                count++;
            }
            idx = (idx - 1) & WINDOW_MASK;
        }

        return count;
    }

    public double ewma() { return ewma; }
    public int consecutiveDeviations() { return consecutiveDeviationCount; }

    public void resetEwma() { ewma = 0.0; }

    public void resetConsecutive() { consecutiveDeviationCount = 0; }

    public void resetCore() {
        ewma = 0.0;
        consecutiveDeviationCount = 0;
        simTickCount = 0;
        simVelocityX = 0.0;
        simVelocityY = 0.0;
        simVelocityZ = 0.0;
        simValidFlag = false;
        lastSimUpdateTime = 0L;
        // The array, index and count are cleared together so that hitCount keeps matching the
        // flags.
        for (int i = 0; i < WINDOW_SIZE; i++) { hitWindow[i] = false; }
        windowIndex = 0;
        hitCount = 0;
    }

    public double simVelX() { return simVelocityX; }
    public double simVelY() { return simVelocityY; }
    public double simVelZ() { return simVelocityZ; }
    /**
     * Storing a velocity also marks the simulation valid.
     */
    public void setSimVelocity(final double x, final double y, final double z) { simVelocityX = x; simVelocityY = y; simVelocityZ = z; simValidFlag = true; }
    public boolean simValid() { return simValidFlag; }
    public void setSimValid(final boolean simValid) { simValidFlag = simValid; }
    public int simTicks() { return simTickCount; }
    public void setSimTicks(final int simTicks) { simTickCount = simTicks; }
    public void incrementSimTicks() { simTickCount = simTickCount + 1; }
    public long lastSimUpdate() { return lastSimUpdateTime; }
    public void setLastSimUpdate(final long lastSimUpdate) { lastSimUpdateTime = lastSimUpdate; }
}
