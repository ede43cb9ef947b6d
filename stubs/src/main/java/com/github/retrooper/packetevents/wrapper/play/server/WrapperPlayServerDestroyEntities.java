// Stand-in for the PacketEvents API (stubs/): only the members this project calls.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** The removal of entities from the client's view. */
public class WrapperPlayServerDestroyEntities extends PacketWrapper<WrapperPlayServerDestroyEntities> {
    private final int[] entityIds;

    public WrapperPlayServerDestroyEntities(int... entityIds) {
        super(PacketType.Play.Server.DESTROY_ENTITIES);
        this.entityIds = entityIds;
    }

    /** Reads the packet carried by the event. */
    public WrapperPlayServerDestroyEntities(PacketSendEvent event) {
        this(event.getWrapper(WrapperPlayServerDestroyEntities.class));
    }

    private WrapperPlayServerDestroyEntities(WrapperPlayServerDestroyEntities source) {
        this(source.entityIds);
    }

    public int[] getEntityIds() {
        return entityIds;
    }
}
