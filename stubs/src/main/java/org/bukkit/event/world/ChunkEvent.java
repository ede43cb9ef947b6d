// Stand-in for the Bukkit API (stubs/): only the members this project calls.
package org.bukkit.event.world;

import org.bukkit.Chunk;

/** An event about a chunk. */
public abstract class ChunkEvent extends WorldEvent {
    private final Chunk chunk;

    protected ChunkEvent(Chunk chunk) {
        super(chunk.getWorld());
        this.chunk = chunk;
    }

    public Chunk getChunk() {
        return chunk;
    }
}
