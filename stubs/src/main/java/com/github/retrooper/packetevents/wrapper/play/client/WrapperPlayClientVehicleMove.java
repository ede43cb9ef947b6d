// Stand-in for the PacketEvents API (stubs/): only the members this project calls.
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** The position of the vehicle the client steers. */
public class WrapperPlayClientVehicleMove extends PacketWrapper<WrapperPlayClientVehicleMove> {
    private final Vector3d position;
    private final float yaw;
    private final float pitch;

    public WrapperPlayClientVehicleMove(Vector3d position, float yaw, float pitch) {
        super(PacketType.Play.Client.VEHICLE_MOVE);
        this.position = position;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    /** Reads the packet carried by the event. */
    public WrapperPlayClientVehicleMove(PacketReceiveEvent event) {
        this(event.getWrapper(WrapperPlayClientVehicleMove.class));
    }

    private WrapperPlayClientVehicleMove(WrapperPlayClientVehicleMove source) {
        this(source.position, source.yaw, source.pitch);
    }

    public Vector3d getPosition() {
        return position;
    }

    public float getYaw() {
        return yaw;
    }

    public float getPitch() {
        return pitch;
    }
}
