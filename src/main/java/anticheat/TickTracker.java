/*
 * Keeps separate atomic counters for ticks and packets, each starting at zero so the first
 * increment returns 1, and records the tick at which a teleport last made earlier ticks stale.
 */
package anticheat;

import java.util.concurrent.atomic.AtomicLong;

public final class TickTracker {

    private final AtomicLong tickCounter = new AtomicLong(0);
    private final AtomicLong packetCounter = new AtomicLong(0);
    private volatile long teleportId = 0;
    private volatile long invalidatedTick = -1;

    public long nextTick() {
        return tickCounter.incrementAndGet();
    }

    public long nextPacket() {
        return packetCounter.incrementAndGet();
    }

    public long currentTick() {
        return tickCounter.get();
    }

    public long currentPacket() {
        return packetCounter.get();
    }

    public long monotonicNow() {
        return System.nanoTime();
    }

    public void invalidateOnTeleport(long teleportId) {
        this.teleportId = teleportId;
        this.invalidatedTick = tickCounter.get();
    }

    public boolean isValidSinceInvalidation(long tick) {
        // The test is strictly greater, so a tick equal to the one current at invalidation counts
        // as stale; before any teleport, -1 lets every tick from 0 pass.
        return tick > invalidatedTick;
    }

    public long lastTeleportId() {
        return teleportId;
    }
}
