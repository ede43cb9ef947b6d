// Stand-in for the PacketEvents API (stubs/): only the members this project calls.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** A server teleport of the player; the client confirms it with the teleport id. */
public class WrapperPlayServerPlayerPositionAndLook extends PacketWrapper<WrapperPlayServerPlayerPositionAndLook> {
    private final double x;
    private final double y;
    private final double z;
    private final float yaw;
    private final float pitch;
    private final byte relativeFlags;
    private final int teleportId;
    private final boolean dismountVehicle;

    public WrapperPlayServerPlayerPositionAndLook(double x, double y, double z, float yaw, float pitch,
            byte relativeFlags, int teleportId, boolean dismountVehicle) {
        super(PacketType.Play.Server.PLAYER_POSITION_AND_LOOK);
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
        this.relativeFlags = relativeFlags;
        this.teleportId = teleportId;
        this.dismountVehicle = dismountVehicle;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public float getYaw() {
        return yaw;
    }

    public float getPitch() {
        return pitch;
    }

    public byte getRelativeFlags() {
        return relativeFlags;
    }

    public int getTeleportId() {
        return teleportId;
    }

    /**
     * True when a value is relative to the client's current one: bit 0x01 x, 0x02 y, 0x04 z,
     * 0x08 yaw, 0x10 pitch.
     */
    public boolean isRelative(int flag) {
        return (relativeFlags & flag) != 0;
    }
}
