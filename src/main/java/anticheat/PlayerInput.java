/*
 * Immutable snapshot of one movement input: position, rotation, ground flag, arrival time, last
 * confirmed transaction, client version ordinal and a Bedrock flag. fromLocations builds one from
 * Bukkit locations plus PlayerData, filling gaps with defaults rather than failing on null
 * arguments.
 */
package anticheat;

import org.bukkit.Location;

public record PlayerInput(double x, double y, double z, float yaw, float pitch, boolean onGround, boolean hasPos, boolean hasRot, long timestampPacket, int transactionAtReceive, int clientVersionOrdinal, boolean bedrock) {
    /**
     * Prefers the destination location and falls back to the origin; when both are null, position,
     * yaw and pitch all become 0. Example: from at (1, 64, 2) with to null yields x 1, y 64, z 2.
     */
    public static PlayerInput fromLocations(Location from, Location to, PlayerData data, long timestamp) {
        Location loc;
        if (to != null) {
            loc = to;
        } else {
            loc = from;
        }

        final double px;
        if (loc != null) {
            px = loc.getX();
        } else {
            px = 0;
        }

        final double py;
        if (loc != null) {
            py = loc.getY();
        } else {
            py = 0;
        }

        final double pz;
        if (loc != null) {
            pz = loc.getZ();
        } else {
            pz = 0;
        }

        float yaw = (loc != null) ? loc.getYaw() : 0f;
        float pitch = (loc != null) ? loc.getPitch() : 0f;

        // A null PlayerData gives onGround and bedrock false and leaves transactionAtReceive at 0.
        boolean onGround = data != null && data.isClientOnGround();

        int transactionAtReceive = 0;
        final boolean bedrock;
        if (data != null) {
            if (data.isBedrockPlayer()) {
                bedrock = true;
            } else {
                bedrock = false;
            }
        } else {
            bedrock = false;
        }
        // Both data and its clock are checked, so a player without a clock keeps transaction 0
        // instead of throwing.
        if (data != null && data.clock() != null) {
            transactionAtReceive = data.clock().lastConfirmed();
        }

        // hasPos and hasRot are always true and clientVersionOrdinal always 0 here, even when both
        // locations were null.
        PlayerInput PlayerInput = new PlayerInput(px, py, pz, yaw, pitch, onGround, true, true, timestamp, transactionAtReceive, 0, bedrock);
        return PlayerInput;
    }

    /**
     * These accessors return each component unchanged, as the record's generated ones would.
     */
    public double x() {
        return x;
    }


    public double y() {
        return y;
    }

    public double z() {
        return z;
    }

    public boolean onGround() {
        return onGround;
    }

    public boolean hasPos() {
        return hasPos;
    }

    public boolean hasRot() {
        return hasRot;
    }

    /**
     * Copies every component as given with no validation.
     */
    public PlayerInput(double x, double y, double z, float yaw, float pitch, boolean onGround, boolean hasPos, boolean hasRot, long timestampPacket, int transactionAtReceive, int clientVersionOrdinal, boolean bedrock) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
        this.onGround = onGround;
        this.hasPos = hasPos;
        this.hasRot = hasRot;
        this.timestampPacket = timestampPacket;
        this.transactionAtReceive = transactionAtReceive;
        this.clientVersionOrdinal = clientVersionOrdinal;
        this.bedrock = bedrock;
    }

    public long timestampPacket() {
        return timestampPacket;
    }

    public int transactionAtReceive() {
        return transactionAtReceive;
    }

    public int clientVersionOrdinal() {
        return clientVersionOrdinal;
    }

    public boolean bedrock() {
        return bedrock;
    }
}
