// Stand-in for the PacketEvents API (stubs/): only the members this project calls.
package com.github.retrooper.packetevents.protocol.world.chunk;

import com.github.retrooper.packetevents.protocol.world.states.WrappedBlockState;

/** One 16x16x16 section of a chunk column, addressed by coordinates 0 to 15. */
public interface BaseChunk {
    /** The global block-state id at a position in the section. */
    int getBlockId(int x, int y, int z);

    /** True when the section holds only air. */
    boolean isEmpty();

    /** The block state at a position in the section. */
    default WrappedBlockState get(int x, int y, int z) {
        return WrappedBlockState.getByGlobalId(getBlockId(x, y, z));
    }
}
