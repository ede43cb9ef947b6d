// Stand-in for the PacketEvents API (stubs/): only the members this project calls.
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** A client status request. */
public class WrapperPlayClientClientStatus extends PacketWrapper<WrapperPlayClientClientStatus> {
    private final Action action;

    public WrapperPlayClientClientStatus(Action action) {
        super(PacketType.Play.Client.CLIENT_STATUS);
        this.action = action;
    }

    /** Reads the packet carried by the event. */
    public WrapperPlayClientClientStatus(PacketReceiveEvent event) {
        this(event.getWrapper(WrapperPlayClientClientStatus.class));
    }

    private WrapperPlayClientClientStatus(WrapperPlayClientClientStatus source) {
        this(source.action);
    }

    public Action getAction() {
        return action;
    }

    /** The requested action. */
    public enum Action {
        PERFORM_RESPAWN, OPEN_INVENTORY_ACHIEVEMENT
    }
}
