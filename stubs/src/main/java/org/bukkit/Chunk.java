// Stand-in for the Bukkit API (stubs/): only the members this project calls.
package org.bukkit;

import org.bukkit.entity.Entity;

/** A 16x16 column of a world. */
public interface Chunk {
    int getX();

    int getZ();

    World getWorld();

    Entity[] getEntities();

    /** A copy of the chunk's blocks as they are now, which later changes to the world do not affect. */
    ChunkSnapshot getChunkSnapshot(boolean includeMaxBlockY, boolean includeBiome, boolean includeBiomeTempRain);
}
