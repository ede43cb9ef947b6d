package anticheat;

/**
 * A sampled aim direction and its relationship to an entity at a specific time.
 *
 */
public final class AimSample {
    
    /**
     * Entity ID the aim sample is associated with.
     */
    public final int entityId;
    
    /**
     * When the sample was recorded.
     */
    public final long timestamp;
    
    /**
     * Player yaw at the time of sample.
     */
    public final float yaw;
    
    /**
     * Player pitch at the time of sample.
     */
    public final float pitch;
    
    /**
     * Angle between aim direction and entity direction.
     */
    public final double angleToTarget;
    
    /**
     * Create a new aim sample.
     * 
     * @param entityId Entity ID
     * @param timestamp Timestamp when sample was taken
     * @param yaw Player yaw
     * @param pitch Player pitch
     * @param angleToTarget Angle to target
     */
    public AimSample(int entityId, long timestamp, float yaw, float pitch, double angleToTarget) {
        this.entityId = entityId;
        this.timestamp = timestamp;
        this.yaw = yaw;
        this.pitch = pitch;
        this.angleToTarget = angleToTarget;
    }
}
