// Stand-in for the PacketEvents API (stubs/): only the members this project calls.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** A move of an entity by an offset. */
public class WrapperPlayServerEntityRelativeMove extends PacketWrapper<WrapperPlayServerEntityRelativeMove> {
    private final int entityId;
    private final double deltaX;
    private final double deltaY;
    private final double deltaZ;
    private final boolean onGround;

    public WrapperPlayServerEntityRelativeMove(int entityId, double deltaX, double deltaY, double deltaZ,
            boolean onGround) {
        super(PacketType.Play.Server.ENTITY_RELATIVE_MOVE);
        this.entityId = entityId;
        this.deltaX = deltaX;
        this.deltaY = deltaY;
        this.deltaZ = deltaZ;
        this.onGround = onGround;
    }

    /** Reads the packet carried by the event. */
    public WrapperPlayServerEntityRelativeMove(PacketSendEvent event) {
        // PacketEvents decodes these fields from the event's packet buffer; this stub instead
        // copies them from a wrapper the event already holds.
        this(event.getWrapper(WrapperPlayServerEntityRelativeMove.class));
    }

    private WrapperPlayServerEntityRelativeMove(WrapperPlayServerEntityRelativeMove source) {
        this(source.entityId, source.deltaX, source.deltaY, source.deltaZ, source.onGround);
    }

    public int getEntityId() {
        return entityId;
    }

    public double getDeltaX() {
        return deltaX;
    }

    public double getDeltaY() {
        return deltaY;
    }

    public double getDeltaZ() {
        return deltaZ;
    }
}
