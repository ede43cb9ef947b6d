// Stand-in for the PacketEvents API (stubs/): only the members this project calls.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** The end of a potion effect of an entity, by the effect's key. */
public class WrapperPlayServerRemoveEntityEffect extends PacketWrapper<WrapperPlayServerRemoveEntityEffect> {
    private final int entityId;
    private final String effect;

    public WrapperPlayServerRemoveEntityEffect(int entityId, String effect) {
        super(PacketType.Play.Server.REMOVE_ENTITY_EFFECT);
        this.entityId = entityId;
        this.effect = effect;
    }

    public int getEntityId() {
        return entityId;
    }

    public String getEffect() {
        return effect;
    }
}
