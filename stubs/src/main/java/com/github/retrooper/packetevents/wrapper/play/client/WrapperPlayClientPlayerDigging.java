// Stand-in for the PacketEvents API (stubs/): only the members this project calls.
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.player.DiggingAction;
import com.github.retrooper.packetevents.protocol.world.BlockFace;
import com.github.retrooper.packetevents.util.Vector3i;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** A digging step, item drop or release of a used item. */
public class WrapperPlayClientPlayerDigging extends PacketWrapper<WrapperPlayClientPlayerDigging> {
    private final DiggingAction action;
    private final Vector3i blockPosition;
    private final BlockFace blockFace;

    public WrapperPlayClientPlayerDigging(DiggingAction action, Vector3i blockPosition, BlockFace blockFace) {
        super(PacketType.Play.Client.PLAYER_DIGGING);
        this.action = action;
        this.blockPosition = blockPosition;
        this.blockFace = blockFace;
    }

    /** Reads the packet carried by the event. */
    public WrapperPlayClientPlayerDigging(PacketReceiveEvent event) {
        // Unlike PacketEvents, which decodes action, position and face from the bytes of the
        // received packet, this stub copies them from the wrapper the event already holds.
        this(event.getWrapper(WrapperPlayClientPlayerDigging.class));
    }

    private WrapperPlayClientPlayerDigging(WrapperPlayClientPlayerDigging source) {
        this(source.action, source.blockPosition, source.blockFace);
    }

    public DiggingAction getAction() {
        return action;
    }

    public Vector3i getBlockPosition() {
        return blockPosition;
    }

    public BlockFace getBlockFace() {
        return blockFace;
    }
}
