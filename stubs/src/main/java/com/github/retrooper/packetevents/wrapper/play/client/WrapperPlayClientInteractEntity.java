// Stand-in for the PacketEvents API (stubs/): only the members this project calls.
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.util.Vector3f;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.Optional;

/** An attack on or an interaction with an entity. */
public class WrapperPlayClientInteractEntity extends PacketWrapper<WrapperPlayClientInteractEntity> {
    private final int entityId;
    private final InteractAction action;
    private final Optional<Vector3f> target;

    public WrapperPlayClientInteractEntity(int entityId, InteractAction action, Optional<Vector3f> target) {
        super(PacketType.Play.Client.INTERACT_ENTITY);
        this.entityId = entityId;
        this.action = action;
        this.target = target;
    }

    /** Reads the packet carried by the event. */
    public WrapperPlayClientInteractEntity(PacketReceiveEvent event) {
        this(event.getWrapper(WrapperPlayClientInteractEntity.class));
    }

    private WrapperPlayClientInteractEntity(WrapperPlayClientInteractEntity source) {
        this(source.entityId, source.action, source.target);
    }

    public int getEntityId() {
        return entityId;
    }

    public InteractAction getAction() {
        return action;
    }

    public Optional<Vector3f> getTarget() {
        return target;
    }

    /** The kind of interaction; INTERACT_AT carries the target point. */
    public enum InteractAction {
        INTERACT, ATTACK, INTERACT_AT
    }
}
