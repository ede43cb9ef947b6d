// Stand-in for the PacketEvents API (stubs/): only the members this project calls.
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** A change of the player's sneaking, sprinting or gliding. */
public class WrapperPlayClientEntityAction extends PacketWrapper<WrapperPlayClientEntityAction> {
    private final Action action;

    public WrapperPlayClientEntityAction(Action action) {
        super(PacketType.Play.Client.ENTITY_ACTION);
        this.action = action;
    }

    /** Reads the packet carried by the event. */
    public WrapperPlayClientEntityAction(PacketReceiveEvent event) {
        this(event.getWrapper(WrapperPlayClientEntityAction.class));
    }

    private WrapperPlayClientEntityAction(WrapperPlayClientEntityAction source) {
        this(source.action);
    }

    public Action getAction() {
        return action;
    }

    /** The action started or stopped. */
    public enum Action {
        START_SNEAKING, STOP_SNEAKING, START_SPRINTING, STOP_SPRINTING, START_FLYING_WITH_ELYTRA
    }
}
