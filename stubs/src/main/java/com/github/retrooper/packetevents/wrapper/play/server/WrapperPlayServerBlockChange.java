// Stand-in for the PacketEvents API (stubs/): only the members this project calls.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.util.Vector3i;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** A change of one block, as a global block-state id. */
public class WrapperPlayServerBlockChange extends PacketWrapper<WrapperPlayServerBlockChange> {
    private final Vector3i blockPosition;
    private final int blockId;

    public WrapperPlayServerBlockChange(Vector3i blockPosition, int blockId) {
        super(PacketType.Play.Server.BLOCK_CHANGE);
        this.blockPosition = blockPosition;
        this.blockId = blockId;
    }

    /** Reads the packet carried by the event. */
    public WrapperPlayServerBlockChange(PacketSendEvent event) {
        this(event.getWrapper(WrapperPlayServerBlockChange.class));
    }

    private WrapperPlayServerBlockChange(WrapperPlayServerBlockChange source) {
        this(source.blockPosition, source.blockId);
    }

    public Vector3i getBlockPosition() {
        return blockPosition;
    }

    public int getBlockId() {
        return blockId;
    }
}
