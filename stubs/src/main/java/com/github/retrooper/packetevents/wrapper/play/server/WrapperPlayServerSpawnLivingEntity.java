// Stand-in for the PacketEvents API (stubs/): only the members this project calls.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.entity.type.EntityType;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.UUID;

/** The spawn of a living entity in the client's view. */
public class WrapperPlayServerSpawnLivingEntity extends PacketWrapper<WrapperPlayServerSpawnLivingEntity> {
    private final int entityId;
    private final UUID uuid;
    private final EntityType entityType;
    private final Vector3d position;
    private final float yaw;
    /**
     * Copies the fields of the wrapper the event returns, whereas PacketEvents decodes the packet
     * from the event's byte buffer.
     */
    private final float pitch;

    public WrapperPlayServerSpawnLivingEntity(int entityId, UUID uuid, EntityType entityType, Vector3d position,
            float yaw, float pitch) {
        super(PacketType.Play.Server.SPAWN_LIVING_ENTITY);
        this.entityId = entityId;
        this.uuid = uuid;
        this.entityType = entityType;
        this.position = position;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    /** Reads the packet carried by the event. */
    public WrapperPlayServerSpawnLivingEntity(PacketSendEvent event) {
        this(event.getWrapper(WrapperPlayServerSpawnLivingEntity.class));
    }

    private WrapperPlayServerSpawnLivingEntity(WrapperPlayServerSpawnLivingEntity source) {
        this(source.entityId, source.uuid, source.entityType, source.position, source.yaw, source.pitch);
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
