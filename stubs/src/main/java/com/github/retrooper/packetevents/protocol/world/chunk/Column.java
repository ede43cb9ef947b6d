// Stand-in for the PacketEvents API (stubs/): only the members this project calls.
package com.github.retrooper.packetevents.protocol.world.chunk;

/** A chunk column: its chunk coordinates and its sections from the bottom of the world up. */
public class Column {
    private final int x;
    private final int z;
    private final BaseChunk[] chunks;

    public Column(int x, int z, BaseChunk[] chunks) {
        this.x = x;
        this.z = z;
        this.chunks = chunks;
    }

    public int getX() {
        return x;
    }

    public int getZ() {
        return z;
    }

    public BaseChunk[] getChunks() {
        return chunks;
    }

    @Override
    public String toString() {
        return "column " + x + "," + z + " (" + chunks.length + " sections)";
    }
}
