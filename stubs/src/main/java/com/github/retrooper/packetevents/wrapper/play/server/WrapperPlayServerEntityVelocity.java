// Stand-in for the PacketEvents API (stubs/): only the members this project calls.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** A velocity given to an entity, in blocks per tick. */
public class WrapperPlayServerEntityVelocity extends PacketWrapper<WrapperPlayServerEntityVelocity> {
    private final int entityId;
    private final Vector3d velocity;

    public WrapperPlayServerEntityVelocity(int entityId, Vector3d velocity) {
        super(PacketType.Play.Server.ENTITY_VELOCITY);
        this.entityId = entityId;
        this.velocity = velocity;
    }

    /** Reads the packet carried by the event. */
    public WrapperPlayServerEntityVelocity(PacketSendEvent event) {
        this(event.getWrapper(WrapperPlayServerEntityVelocity.class));
    }

    private WrapperPlayServerEntityVelocity(WrapperPlayServerEntityVelocity source) {
        this(source.entityId, source.velocity);
    }

    public int getEntityId() {
        return entityId;
    }

    public Vector3d getVelocity() {
        return velocity;
    }
}
