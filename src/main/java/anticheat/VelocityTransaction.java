/*
 * Records one velocity sent to a player, together with the transaction IDs around it and whether
 * each ID has been acknowledged. One constructor form tracks a single transactionId and leaves
 * startId and endId at -1. The other tracks a start and end pair and sets transactionId to -1.
 */
package anticheat;

import org.bukkit.util.Vector;

public final class VelocityTransaction {
    public final Vector velocity;
    public final Vector current;
    public final int transactionId;
    public boolean explosion;
    public int startId;
    public int endId;
    public boolean startAcked;
    public boolean endAcked;
    public int ackTicks;
    public long timestamp;
    
    public VelocityTransaction(Vector v, int transactionId) {
        this(v, transactionId, false);
    }
    
    public VelocityTransaction(Vector v, int transactionId, boolean explosion) {
        // velocity and current are separate clones, so changes to current leave the sent value and
        // the caller's vector untouched.
        this.velocity = v.clone();
        this.current = v.clone();
        this.transactionId = transactionId;
        this.explosion = explosion;
        this.startId = -1;
        this.endId = -1;
        this.startAcked = false;
        this.endAcked = false;
        this.ackTicks = -1;
        this.timestamp = System.currentTimeMillis();
    }
    
    public VelocityTransaction(Vector v, int startId, int endId, boolean explosion) {
        this.velocity = v.clone();
        this.current = v.clone();
        this.transactionId = -1;
        this.explosion = explosion;
        this.startId = startId;
        this.endId = endId;
        this.startAcked = false;
        this.endAcked = false;
        this.ackTicks = -1;
        this.timestamp = System.currentTimeMillis();
    }
    
    /**
     * Nothing here sets startAcked or endAcked, so this stays false until both are set from
     * outside.
     */
    public boolean isAcked() {
        return startAcked && endAcked;
    }
}
