// Stand-in for the PacketEvents API (stubs/): only the members this project calls.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.entity.data.EntityData;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.List;

/**
 * Metadata entries of an entity. A wrapper read from a send event writes a changed entry list back
 * to the event's packet, so the client receives the change.
 */
public class WrapperPlayServerEntityMetadata extends PacketWrapper<WrapperPlayServerEntityMetadata> {
    private final int entityId;
    private List<EntityData<?>> entityMetadata;
    private final WrapperPlayServerEntityMetadata origin;

    public WrapperPlayServerEntityMetadata(int entityId, List<EntityData<?>> entityMetadata) {
        this(entityId, entityMetadata, null);
    }

    /** Reads the packet carried by the event. */
    public WrapperPlayServerEntityMetadata(PacketSendEvent event) {
        this(event.getWrapper(WrapperPlayServerEntityMetadata.class));
    }

    private WrapperPlayServerEntityMetadata(WrapperPlayServerEntityMetadata source) {
        this(source.entityId, source.entityMetadata, source);
    }

    private WrapperPlayServerEntityMetadata(int entityId, List<EntityData<?>> entityMetadata,
            WrapperPlayServerEntityMetadata origin) {
        super(PacketType.Play.Server.ENTITY_METADATA);
        this.entityId = entityId;
        this.entityMetadata = entityMetadata;
        this.origin = origin;
    }

    public int getEntityId() {
        return entityId;
    }

    public List<EntityData<?>> getEntityMetadata() {
        return entityMetadata;
    }

    public void setEntityMetadata(List<EntityData<?>> entityMetadata) {
        this.entityMetadata = entityMetadata;
        if (origin != null) {
            origin.setEntityMetadata(entityMetadata);
        }
    }
}
