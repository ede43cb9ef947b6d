// Stand-in for the PacketEvents API (stubs/): only the members this project calls.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.entity.type.EntityType;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.util.Vector3d;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.Optional;
import java.util.UUID;

/** The spawn of an entity in the client's view. */
public class WrapperPlayServerSpawnEntity extends PacketWrapper<WrapperPlayServerSpawnEntity> {
    private final int entityId;
    /**
     * The uuid, type, head yaw, data and velocity are stored but have no getters in this stub,
     * unlike in PacketEvents.
     */
    private final Optional<UUID> uuid;
    private final EntityType entityType;
    private final Vector3d position;
    private final float pitch;
    private final float yaw;
    private final float headYaw;
    private final int data;
    private final Optional<Vector3d> velocity;

    public WrapperPlayServerSpawnEntity(int entityId, Optional<UUID> uuid, EntityType entityType, Vector3d position,
            float pitch, float yaw, float headYaw, int data, Optional<Vector3d> velocity) {
        super(PacketType.Play.Server.SPAWN_ENTITY);
        this.entityId = entityId;
        this.uuid = uuid;
        this.entityType = entityType;
        this.position = position;
        this.pitch = pitch;
        this.yaw = yaw;
        this.headYaw = headYaw;
        this.data = data;
        this.velocity = velocity;
    }

    /** Reads the packet carried by the event. */
    public WrapperPlayServerSpawnEntity(PacketSendEvent event) {
        // PacketEvents decodes the event's packet buffer here; this stub copies a wrapper the
        // event already holds.
        this(event.getWrapper(WrapperPlayServerSpawnEntity.class));
    }

    private WrapperPlayServerSpawnEntity(WrapperPlayServerSpawnEntity source) {
        this(source.entityId, source.uuid, source.entityType, source.position, source.pitch, source.yaw, source.headYaw,
                source.data, source.velocity);
    }

    public int getEntityId() {
        return entityId;
    }

    public Vector3d getPosition() {
        return position;
    }

    public float getPitch() {
        return pitch;
    }

    public float getYaw() {
        return yaw;
    }
}
