// Stand-in for the PacketEvents API (stubs/): only the members this project calls.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** A move of an entity by an offset, with its new look. */
public class WrapperPlayServerEntityRelativeMoveAndRotation
        extends PacketWrapper<WrapperPlayServerEntityRelativeMoveAndRotation> {
    private final int entityId;
    private final double deltaX;
    private final double deltaY;
    private final double deltaZ;
    private final float yaw;
    private final float pitch;
    /**
     * Kept but not readable here, unlike PacketEvents, which offers isOnGround().
     */
    private final boolean onGround;

    public WrapperPlayServerEntityRelativeMoveAndRotation(int entityId, double deltaX, double deltaY, double deltaZ,
            float yaw, float pitch, boolean onGround) {
        super(PacketType.Play.Server.ENTITY_RELATIVE_MOVE_AND_ROTATION);
        this.entityId = entityId;
        this.deltaX = deltaX;
        this.deltaY = deltaY;
        this.deltaZ = deltaZ;
        this.yaw = yaw;
        this.pitch = pitch;
        this.onGround = onGround;
    }

    /** Reads the packet carried by the event. */
    public WrapperPlayServerEntityRelativeMoveAndRotation(PacketSendEvent event) {
        // Unlike PacketEvents, which decodes the packet buffer, this stub copies the fields of a
        // wrapper the event already holds.
        this(event.getWrapper(WrapperPlayServerEntityRelativeMoveAndRotation.class));
    }

    private WrapperPlayServerEntityRelativeMoveAndRotation(WrapperPlayServerEntityRelativeMoveAndRotation source) {
        this(source.entityId, source.deltaX, source.deltaY, source.deltaZ, source.yaw, source.pitch, source.onGround);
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

    public float getYaw() {
        return yaw;
    }

    public float getPitch() {
        return pitch;
    }
}
