package anticheat;

import org.bukkit.Location;
import org.bukkit.World;

/***
 * TrackedPosition — snapshot of an entity's server-side position.
 */
public class TrackedPosition {
    private final int entityId;
    private volatile double posX;
    private volatile double posY;
    private volatile double posZ;
    private volatile float yaw;
    private volatile float pitch;
    private volatile long timestamp;

    /**
     * Creates a position snapshot for an entity.
     *
     * @param entityId numeric entity ID
     * @param x world X coordinate
     * @param y world Y coordinate
     * @param z world Z coordinate
     * @param yaw Bukkit-convention yaw
     * @param pitch Bukkit-convention pitch
     */
    public TrackedPosition(int entityId, double x, double y, double z, float yaw, float pitch) {
        this.entityId = entityId;
        this.posX = x;
        this.posY = y;
        this.posZ = z;
        this.yaw = yaw;
        this.pitch = pitch;
        this.timestamp = System.currentTimeMillis();
    }

    /**
     * Entity ID.
     *
     * @return entity ID
     */
    public int getEntityId() { return entityId; }
    /**
     * X coordinate.
     *
     * @return X coordinate
     */
    public double getX() { return posX; }
    /**
     * Updates the X coordinate.
     *
     * @param x X coordinate
     */
    public void setX(double x) { this.posX = x; }
    /**
     * Y coordinate.
     *
     * @return Y coordinate
     */
    public double getY() { return posY; }
    /**
     * Updates the Y coordinate.
     *
     * @param y Y coordinate
     */
    public void setY(double y) { this.posY = y; }
    /**
     * Z coordinate.
     *
     * @return Z coordinate
     */
    public double getZ() { return posZ; }
    /**
     * Updates the Z coordinate.
     *
     * @param z Z coordinate
     */
    public void setZ(double z) { this.posZ = z; }
    /**
     * Yaw.
     *
     * @return yaw
     */
    public float getYaw() { return yaw; }
    /**
     * Updates the yaw.
     *
     * @param yaw angle value
     */
    public void setYaw(float yaw) { this.yaw = yaw; }
    /**
     * Pitch.
     *
     * @return angle value
     */
    public float getPitch() { return pitch; }
    /**
     * Updates the pitch.
     *
     * @param pitch angle value
     */
    public void setPitch(float pitch) { this.pitch = pitch; }
    /**
     * Timestamp.
     *
     * @return timestamp in milliseconds
     */
    public long getTimestamp() { return timestamp; }
    /**
     * Updates the timestamp.
     *
     * @param timestamp epoch timestamp in milliseconds
     */
    public void setTimestamp(long timestamp) { this.timestamp = timestamp; }

    /**
     * Converts to a Bukkit Location.
     *
     * @param world world
     * @return location
     */
    public synchronized Location toLocation(World world) {
        return new Location(world, posX, posY, posZ, yaw, pitch);
    }

    /**
     * Updates the full position vector atomically.
     *
     * @param x world X coordinate
     * @param y world Y coordinate
     * @param z world Z coordinate
     */
    public synchronized void updatePosition(double x, double y, double z) {
        this.posX = x;
        this.posY = y;
        this.posZ = z;
        this.timestamp = System.currentTimeMillis();
    }

    /**
     * Updates position and rotation atomically.
     *
     * @param x world X coordinate
     * @param y world Y coordinate
     * @param z world Z coordinate
     * @param yaw Bukkit-convention yaw
     * @param pitch Bukkit-convention pitch
     */
    public synchronized void updatePositionAndRotation(double x, double y, double z, float yaw, float pitch) {
        this.posX = x;
        this.posY = y;
        this.posZ = z;
        this.yaw = yaw;
        this.pitch = pitch;
        this.timestamp = System.currentTimeMillis();
    }

    /**
     * Returns a copy of this tracked position — thread-safe snapshot.
     *
     * @return snapshot
     */
    public synchronized TrackedPosition copy() {
        TrackedPosition copy = new TrackedPosition(entityId, posX, posY, posZ, yaw, pitch);
        copy.timestamp = this.timestamp;
        return copy;
    }
}
