// Stand-in for the Bukkit API (stubs/): only the members this project calls.
package org.bukkit.event.world;

import org.bukkit.Chunk;
import org.bukkit.event.HandlerList;

/** A chunk is unloaded. */
public class ChunkUnloadEvent extends ChunkEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private final boolean saveChunk;

    public ChunkUnloadEvent(Chunk chunk, boolean saveChunk) {
        super(chunk);
        this.saveChunk = saveChunk;
    }

    public boolean isSaveChunk() {
        return saveChunk;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
