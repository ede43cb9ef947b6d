// Stand-in for the PacketEvents API (stubs/): only the members this project calls.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** A new look of an entity. */
public class WrapperPlayServerEntityRotation extends PacketWrapper<WrapperPlayServerEntityRotation> {
    private final int entityId;
    private final float yaw;
    private final float pitch;
    private final boolean onGround;

    public WrapperPlayServerEntityRotation(int entityId, float yaw, float pitch, boolean onGround) {
        super(PacketType.Play.Server.ENTITY_ROTATION);
        this.entityId = entityId;
        this.yaw = yaw;
        this.pitch = pitch;
        this.onGround = onGround;
    }

    /** Reads the packet carried by the event. */
    public WrapperPlayServerEntityRotation(PacketSendEvent event) {
        // PacketEvents decodes the event's packet buffer here; this stub copies a wrapper the
        // event already holds.
        this(event.getWrapper(WrapperPlayServerEntityRotation.class));
    }

    private WrapperPlayServerEntityRotation(WrapperPlayServerEntityRotation source) {
        this(source.entityId, source.yaw, source.pitch, source.onGround);
    }

    public int getEntityId() {
        return entityId;
    }

    public float getYaw() {
        return yaw;
    }

    public float getPitch() {
        return pitch;
    }
}
