// Stand-in for the PacketEvents API (stubs/): only the members this project calls.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** A change of several blocks at once. */
public class WrapperPlayServerMultiBlockChange extends PacketWrapper<WrapperPlayServerMultiBlockChange> {
    private final EncodedBlock[] blocks;

    public WrapperPlayServerMultiBlockChange(EncodedBlock[] blocks) {
        super(PacketType.Play.Server.MULTI_BLOCK_CHANGE);
        this.blocks = blocks;
    }

    /** Reads the packet carried by the event. */
    public WrapperPlayServerMultiBlockChange(PacketSendEvent event) {
        this(event.getWrapper(WrapperPlayServerMultiBlockChange.class));
    }

    private WrapperPlayServerMultiBlockChange(WrapperPlayServerMultiBlockChange source) {
        this(source.blocks);
    }

    public EncodedBlock[] getBlocks() {
        return blocks;
    }

    /** One changed block: its world position and global block-state id. */
    public static class EncodedBlock {
        private final int blockId;
        private final int x;
        private final int y;
        private final int z;

        public EncodedBlock(int blockId, int x, int y, int z) {
            this.blockId = blockId;
            this.x = x;
            this.y = y;
            this.z = z;
        }

        public int getBlockId() {
            return blockId;
        }

        public int getX() {
            return x;
        }

        public int getY() {
            return y;
        }

        public int getZ() {
            return z;
        }

        @Override
        public String toString() {
            return x + " " + y + " " + z + "=" + blockId;
        }
    }
}
