// Stand-in for the PacketEvents API (stubs/): only the members this project calls.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** An entity placed at an absolute position. */
public class WrapperPlayServerEntityTeleport extends PacketWrapper<WrapperPlayServerEntityTeleport> {
    private final int entityId;
    private final Vector3d position;
    private final float yaw;
    private final float pitch;
    private final boolean onGround;

    public WrapperPlayServerEntityTeleport(int entityId, Vector3d position, float yaw, float pitch, boolean onGround) {
        super(PacketType.Play.Server.ENTITY_TELEPORT);
        this.entityId = entityId;
        this.position = position;
        this.yaw = yaw;
        this.pitch = pitch;
        this.onGround = onGround;
    }

    /** Reads the packet carried by the event. */
    public WrapperPlayServerEntityTeleport(PacketSendEvent event) {
        // PacketEvents decodes the event's packet buffer here; this stub copies a wrapper the
        // event already holds.
        this(event.getWrapper(WrapperPlayServerEntityTeleport.class));
    }

    private WrapperPlayServerEntityTeleport(WrapperPlayServerEntityTeleport source) {
        this(source.entityId, source.position, source.yaw, source.pitch, source.onGround);
    }

    public int getEntityId() {
        return entityId;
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
