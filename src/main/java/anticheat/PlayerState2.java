/*
 * Holds a mutable snapshot of one player's position, look angles, velocity, posture flags, tick
 * counters and per-axis residuals. A state is filled from a client report by captureClient or
 * advanced by applyDelta. resetFrom duplicates it field by field and copy relies on it, so a new
 * field must also be added to resetFrom to survive copying.
 */
package anticheat;

public final class PlayerState2 {
    public double x;
    public double y;
    public double z;
    public float yaw;
    public float pitch;
    public double velX;
    public double velY;
    public double velZ;
    public boolean onGround;
    public String pose = "standing";
    public boolean sneaking;
    public boolean sprinting;
    public boolean swimming;
    public boolean gliding;
    public boolean riptiding;
    public boolean inVehicle;
    public int tickIndex;
    public int lastTransactionConfirmed;
    public boolean initialized;
    public double residualX;
    public double residualY;
    public double residualZ;

    public PlayerState2 copy() {
                PlayerState2 copy = new PlayerState2();
        copy.resetFrom(this);
        return copy;
    }

    /**
     * Shifts the position by the displacement and stores that same displacement as the velocity,
     * so the velocity holds the last step rather than a running total; x = 1.0 with dx = 0.2 gives
     * x = 1.2 and velX = 0.2.
     */
    public void applyDelta(double dx, double dy, double dz) {
        this.x += dx;
        double y = this.y;
        this.y = y + dy;
        this.z += dz;
        this.velX = dx;
        this.velY = dy;
        this.velZ = dz;
    }

    /**
     * A null source is ignored and leaves this state unchanged. pose is shared by reference, which
     * is harmless for an immutable String.
     */
    public void resetFrom(PlayerState2 other) {
        if (other == null) {
            return;
        }
        this.x = other.x;
        double y = other.y;
        this.y = y;
        this.z = other.z;
        this.yaw = other.yaw;
        this.pitch = other.pitch;
        this.velX = other.velX;
        this.velY = other.velY;
        this.velZ = other.velZ;
        this.onGround = other.onGround;
        this.pose = other.pose;
        this.sneaking = other.sneaking;
        this.sprinting = other.sprinting;
        boolean swimming = other.swimming;
        this.swimming = swimming;
        this.gliding = other.gliding;
        boolean riptiding = other.riptiding;
        this.riptiding = riptiding;
        this.inVehicle = other.inVehicle;
        this.tickIndex = other.tickIndex;
        this.lastTransactionConfirmed = other.lastTransactionConfirmed;
        boolean initialized = other.initialized;
        this.initialized = initialized;
        this.residualX = other.residualX;
        double residualY = other.residualY;
        this.residualY = residualY;
        this.residualZ = other.residualZ;
    }

    /**
     * Overwrites position, angles and ground flag, marks the state initialized and zeroes the
     * residuals; velocity, pose, posture flags and counters are kept.
     */
    public void captureClient(double px, double py, double pz, float pyaw, float ppitch, boolean ground) {
        this.x = px;
        this.y = py;
        this.z = pz;
        this.yaw = pyaw;
        this.pitch = ppitch;
        this.onGround = ground;
        this.initialized = true;
        this.residualX = 0.0;
        this.residualY = 0.0;
        this.residualZ = 0.0;
    }

    public void setResidual(double rx, double ry, double rz) {
        this.residualX = rx;
        this.residualY = ry;
        this.residualZ = rz;
    }

    /**
     * Horizontal residual length, ignoring Y: residuals of 3 on X and 4 on Z give 5.
     */
    public double residualHorizontal() {
        double residualX = this.residualX;
        return Math.hypot(residualX, this.residualZ);
    }
}
