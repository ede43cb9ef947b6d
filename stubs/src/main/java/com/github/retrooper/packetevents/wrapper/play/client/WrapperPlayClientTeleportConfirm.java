// Stand-in for the PacketEvents API (stubs/): only the members this project calls.
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** The client's confirmation of a server teleport, with the teleport's id. */
public class WrapperPlayClientTeleportConfirm extends PacketWrapper<WrapperPlayClientTeleportConfirm> {
    private final int teleportId;

    public WrapperPlayClientTeleportConfirm(int teleportId) {
        super(PacketType.Play.Client.TELEPORT_CONFIRM);
        this.teleportId = teleportId;
    }

    /** Reads the packet carried by the event. */
    public WrapperPlayClientTeleportConfirm(PacketReceiveEvent event) {
        this(event.getWrapper(WrapperPlayClientTeleportConfirm.class));
    }

    private WrapperPlayClientTeleportConfirm(WrapperPlayClientTeleportConfirm source) {
        this(source.teleportId);
    }

    public int getTeleportId() {
        return teleportId;
    }
}
