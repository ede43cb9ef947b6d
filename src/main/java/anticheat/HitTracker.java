package anticheat;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Hit tracking metadata.
 * <p>
 * Tracks when and how often hits were recorded, and derives a recent CPS
 * (Clicks Per Second) value from the hits of the last second.
 *
 */
public final class HitTracker {
    
    /**
     * Timestamp when the last hit was recorded.
     */
    public long lastHitTime = 0;
    
    /**
     * Number of hits in the last second.
     */
    public int hitsInLastSecond = 0;
    
    /**
     * Recent CPS (Clicks Per Second).
     */
    public double recentCPS = 0.0;
    
    /**
     * Queue of recent hit timestamps for calculating CPS.
     * Thread-safe for concurrent access.
     */
    final Queue<Long> hitTimestamps = new ConcurrentLinkedQueue<>();
    
    /**
     * Record a new hit.
     */
    public void recordHit() {
        long now = System.currentTimeMillis();
        
        // Add to timestamps for CPS calculation
        hitTimestamps.offer(now);
        
        // Keep at most 20 timestamps
        while (hitTimestamps.size() > 20) {
            hitTimestamps.poll();
        }
        
        // Remove timestamps older than 1000ms
        hitTimestamps.removeIf(t -> now - t > 1000);
        
        // Calculate recent CPS
        hitsInLastSecond = hitTimestamps.size();
        recentCPS = hitsInLastSecond;
        this.lastHitTime = now;
    }
    
    /**
     * Get time since last hit in milliseconds.
     * 
     * @return Milliseconds since last hit
     */
    public long getTimeSinceLastHit() {
        return System.currentTimeMillis() - lastHitTime;
    }
    
    /**
     * Get the timestamp of the last hit.
     * 
     * @return Last hit timestamp
     */
    public long getLastHitTime() {
        return lastHitTime;
    }
    
    /**
     * Get the recent CPS (clicks per second).
     * 
     * @return Recent CPS
     */
    public double getRecentCPS() {
        return recentCPS;
    }
}
