/*
 * Immutable capture of one player's state at a point in the tick and packet streams: position,
 * facing, velocity, movement flags, network estimates and teleport, vehicle and desync markers.
 * All fields are public finals set once in the constructor.
 */
package anticheat;

public final class PlayerSnapshot
{
    public final long tickSeq;
    public final long packetSeq;
    public final long monotonicNanos;
    public final int protocolVersion;

    public final double x;
    public final double y;
    public final double z;

    public final float yaw;
    public final float pitch;

    /**
     * Velocity is held per axis as separate doubles rather than as a vector object, so the
     * snapshot holds no shared mutable references.
     */
    public final double velX;
    public final double velY;
    public final double velZ;

    public final boolean onGround;
    public final boolean sprinting;
    public final boolean sneaking;
    public final boolean jumping;

    public final int pingEstimate;
    public final int jitterEstimate;
    public final long teleportId;
    public final boolean inVehicle;
    public final boolean desynced;

    public PlayerSnapshot(
            long tickSeq,
            long packetSeq,
            long monotonicNanos,
            int protocolVersion,
            double x, double y, double z,
            float yaw, float pitch,
            double velX, double velY, double velZ,
            boolean onGround,
            boolean sprinting,
            boolean sneaking,
            boolean jumping,
            int pingEstimate,
            int jitterEstimate,
            long teleportId,
            boolean inVehicle,
            boolean desynced)
    {

        // Every argument is stored as passed, with no range checks, so values such as a negative
        // ping or a NaN coordinate pass through unchanged.
        this.tickSeq = tickSeq;
        this.packetSeq = packetSeq;
        this.monotonicNanos = monotonicNanos;
        this.protocolVersion = protocolVersion;

        this.x = x;
        this.y = y;
        this.z = z;

        this.yaw = yaw;
        this.pitch = pitch;

        this.velX = velX;
        this.velY = velY;
        this.velZ = velZ;

        this.onGround = onGround;
        this.sprinting = sprinting;
        this.sneaking = sneaking;
        this.jumping = jumping;

        this.pingEstimate = pingEstimate;
        this.jitterEstimate = jitterEstimate;
        this.teleportId = teleportId;
        this.inVehicle = inVehicle;
        this.desynced = desynced;
    }
}
