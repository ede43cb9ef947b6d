// Stand-in for the Bukkit API (stubs/): only the members this project calls.
package org.bukkit;

import org.bukkit.block.data.BlockData;

/** A copy of a chunk's blocks; x and z are 0..15 within the chunk, y is the world height. */
public interface ChunkSnapshot {
    Material getBlockType(int x, int y, int z);

    BlockData getBlockData(int x, int y, int z);

    /** Whether the 16-high section, counted from the world's lowest section as 0, holds only air. */
    boolean isSectionEmpty(int sy);
}
