// Stand-in for the PacketEvents API (stubs/): only the members this project calls.
package com.github.retrooper.packetevents.protocol.world.chunk;

import com.github.retrooper.packetevents.protocol.world.states.WrappedBlockState;

/** A chunk section backed by an array of global ids; starts as all air. */
public final class ArrayChunk implements BaseChunk {
    private final int[] ids = new int[16 * 16 * 16];
    private int nonAir;

    private static int index(int x, int y, int z) {
        if ((x | y | z) < 0 || x > 15 || y > 15 || z > 15) {
            throw new IndexOutOfBoundsException("(" + x + ", " + y + ", " + z + ") is outside a section");
        }
        return (y << 8) | (z << 4) | x;
    }

    /** Puts a block state at a position in the section. */
    public void set(int x, int y, int z, WrappedBlockState state) {
        int i = index(x, y, z);
        int id = state.getGlobalId();
        if (ids[i] == 0 && id != 0) {
            nonAir++;
        } else if (ids[i] != 0 && id == 0) {
            nonAir--;
        }
        ids[i] = id;
    }

    @Override
    public int getBlockId(int x, int y, int z) {
        return ids[index(x, y, z)];
    }

    @Override
    public boolean isEmpty() {
        return nonAir == 0;
    }
}
