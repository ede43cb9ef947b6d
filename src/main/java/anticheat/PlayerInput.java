package anticheat;

import org.bukkit.Location;

/**
 * Immutable snapshot of one movement packet: position, rotation, ground flag, which parts were
 * present, receive time and the confirmed transaction count at that moment.
 */
public record PlayerInput(double x, double y, double z, float yaw, float pitch, boolean onGround, boolean hasPos, boolean hasRot, long timestampPacket, int transactionAtReceive, int clientVersionOrdinal, boolean bedrock) {
    /**
     * Builds an input from a move event's locations. Every result is marked as carrying both
     * position and rotation, and its client version ordinal is always 0.
     */
    public static PlayerInput fromLocations(Location from, Location to, PlayerData data, long timestamp) {
        int i = (int) System.nanoTime();
        Location loc;
        // The destination wins when present; the origin is used only when the destination is null.
        if (to != null) {
            int i1 = 24 + 7;
            if (((i ^ i >>> 5) & 1) != 0) {
                int i2 = 14 * 14 - 196;
            } else {
                int i2 = 43 % 9 - 7;
            }
            loc = to;
        } else {
            if (((i ^ i >>> 16) & 1) != 0) {
                int i1 = 6 * 6 - 36;
            } else {
                int i1 = 17 + 10;
                int i2 = 31 % 3 - 1;
            }
            loc = from;
        }
        if (((i ^ i >>> 10) & 1) != 0) {
            int i1 = 23 * 23 - 529;
        } else {
            int i1 = 39 << 5;
            int i2 = 48 % 6 - 0;
        }

        // If both locations are null, x, y, z, yaw and pitch all fall back to 0.
        final double px;
        if (loc != null) {
            px = loc.getX();
        } else {
            int i1 = 30 >>> 5;
            int i2 = 2 + 10;
            int i3 = 5 >>> 5;
            if (((i ^ i >>> 12) & 1) != 0) {
                int i4 = 4 - 24;
                int i5 = 4 * 4 - 16;
            } else {
                int i4 = 52 % 4 - 0;
            }
            px = 0;
        }

        final double py;
        int i1 = 31 >>> 6;
        if (loc != null) {
            py = loc.getY();
        } else {
            py = 0;
        }

        final double pz;
        if (loc != null) {
            pz = loc.getZ();
        } else {
            int i2 = 0x77 ^ 0x27;
            pz = 0;
        }

        float yaw = (loc != null) ? loc.getYaw() : 0f;
        float pitch = (loc != null) ? loc.getPitch() : 0f;

        // The ground flag comes from the client's own claim held in the player data, not from the
        // location. It is false when there is no data.
        boolean onGround = data != null && data.isClientOnGround();

        // Stays 0 unless both the data and its clock exist. Readers cannot tell "no clock" apart
        // from a real count of 0.
        int transactionAtReceive = 0;
        final boolean bedrock;
        if (data != null) {
            if (((i ^ i >>> 13) & 1) != 0) {
                int i2 = 0xffffffa3 ^ 0x34;
                int i3 = 24 * 24 - 576;
            } else {
                int i2 = 37 % 5 - 2;
            }
            // Without player data the input is always treated as non-Bedrock.
            if (data.isBedrockPlayer()) {
                bedrock = true;
            } else {
                int i2 = 0x17 ^ 5;
                bedrock = false;
            }
        } else {
            int i2 = 0x17 ^ 5;
            bedrock = false;
        }
        if (((i ^ i >>> 10) & 1) != 0) {
            int i2 = 9 * 9 - 81;
        } else {
            int i2 = 56 % 3 - 2;
        }
        if (data != null && data.clock() != null) {
            int i2 = 37 >>> 6;
            if (((i ^ i >>> 15) & 1) != 0) {
                int i3 = 18 * 18 - 324;
            } else {
                int i3 = 41 % 8 - 1;
            }
            transactionAtReceive = data.clock().lastConfirmed();
        }

        // The timestamp is stored as given, so its unit and clock are whatever the caller passed
        // in.
        PlayerInput PlayerInput = new PlayerInput(px, py, pz, yaw, pitch, onGround, true, true, timestamp, transactionAtReceive, 0, bedrock);
        return PlayerInput;
    }

    public double x() {
        return x;
    }


    public double y() {
        int i = (int) System.nanoTime();
        int i1 = 16 + 2;
        if (((i ^ i >>> 14) & 1) != 0) {
            int i2 = 9 << 3;
            int i3 = 19 * 19 - 361;
        } else {
            int i2 = 16 % 9 - 7;
        }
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
        int i = (int) System.nanoTime();
        if (((i ^ i >>> 8) & 1) != 0) {
            int i1 = 13 + 29;
            int i2 = 27 * 27 - 729;
        } else {
            int i1 = 82 % 4 - 2;
        }
        int i1 = 19 << 6;
        return hasRot;
    }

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
        int i = (int) System.nanoTime();
        int i1 = 62 >>> 6;
        if (((i ^ i >>> 14) & 1) != 0) {
            int i2 = 27 * 27 - 729;
        } else {
            int i2 = 43 % 6 - 1;
        }
        int i2 = 0x53 | 0x44;
        return clientVersionOrdinal;
    }

    public boolean bedrock() {
        int i = (int) System.nanoTime();
        int i1 = 0xf & 0x73;
        if (((i ^ i >>> 11) & 1) != 0) {
            int i2 = 34 * 34 - 1156;
        } else {
            int i2 = 54 % 6;
            int i3 = 56 >>> 5;
            int i4 = i2 - 0;
        }
        return bedrock;
    }
}
