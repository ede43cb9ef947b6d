// Stand-in for the PacketEvents API (stubs/): only the members this project calls.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** A potion effect given to an entity: its key (e.g. minecraft:speed), amplifier and duration in ticks. */
public class WrapperPlayServerEntityEffect extends PacketWrapper<WrapperPlayServerEntityEffect> {
    private final int entityId;
    private final String effect;
    private final int amplifier;
    private final int duration;

    public WrapperPlayServerEntityEffect(int entityId, String effect, int amplifier, int duration) {
        super(PacketType.Play.Server.ENTITY_EFFECT);
        this.entityId = entityId;
        this.effect = effect;
        this.amplifier = amplifier;
        this.duration = duration;
    }

    public int getEntityId() {
        return entityId;
    }

    public String getEffect() {
        return effect;
    }

    public int getAmplifier() {
        return amplifier;
    }

    /** Ticks left; -1 for an effect without end. */
    public int getDuration() {
        return duration;
    }
}
