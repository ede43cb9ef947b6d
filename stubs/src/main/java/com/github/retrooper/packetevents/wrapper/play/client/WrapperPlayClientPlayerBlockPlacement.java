// Stand-in for the PacketEvents API (stubs/): only the members this project calls.
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.player.InteractionHand;
import com.github.retrooper.packetevents.protocol.world.BlockFace;
import com.github.retrooper.packetevents.util.Vector3f;
import com.github.retrooper.packetevents.util.Vector3i;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** A use of an item on a block face (placing a block). */
public class WrapperPlayClientPlayerBlockPlacement extends PacketWrapper<WrapperPlayClientPlayerBlockPlacement> {
    private final InteractionHand hand;
    private final Vector3i blockPosition;
    private final BlockFace face;
    private final Vector3f cursorPosition;

    public WrapperPlayClientPlayerBlockPlacement(InteractionHand hand, Vector3i blockPosition, BlockFace face,
            Vector3f cursorPosition) {
        super(PacketType.Play.Client.PLAYER_BLOCK_PLACEMENT);
        this.hand = hand;
        this.blockPosition = blockPosition;
        this.face = face;
        this.cursorPosition = cursorPosition;
    }

    /** Reads the packet carried by the event. */
    public WrapperPlayClientPlayerBlockPlacement(PacketReceiveEvent event) {
        // Unlike PacketEvents, which decodes these values from the bytes of the received packet,
        // this stub copies the fields of the wrapper the event already holds.
        this(event.getWrapper(WrapperPlayClientPlayerBlockPlacement.class));
    }

    private WrapperPlayClientPlayerBlockPlacement(WrapperPlayClientPlayerBlockPlacement source) {
        this(source.hand, source.blockPosition, source.face, source.cursorPosition);
    }

    public InteractionHand getHand() {
        return hand;
    }

    public Vector3i getBlockPosition() {
        return blockPosition;
    }

    public BlockFace getFace() {
        return face;
    }

    public Vector3f getCursorPosition() {
        return cursorPosition;
    }
}
