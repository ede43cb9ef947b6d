package anticheat;

import org.bukkit.entity.Entity;

/**
 * A recorded damage event.
 * <p>
 * Immutable value object that captures information about a damage dealing event.
 *
 */
public final class DamageEvent {
    
    /**
     * Timestamp when damage was dealt.
     */
    public final long timestamp;
    
    /**
     * The entity that was damaged.
     */
    public final Entity target;
    
    /**
     * Damage amount.
     */
    public final double damage;
    
    /**
     * Create a new damage event.
     * 
     * @param timestamp Timestamp when damage was dealt
     * @param target The entity that was damaged
     * @param damage The damage amount
     */
    public DamageEvent(long timestamp, Entity target, double damage) {
        this.timestamp = timestamp;
        this.target = target;
        this.damage = damage;
    }
}
