// Stand-in for the Bukkit API (stubs/): only the members this project calls.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.VoxelShape;

/** A block position of a world; it reads the world as it is now. */
public interface Block {
    World getWorld();

    int getX();

    int getY();

    int getZ();

    Location getLocation();

    Material getType();

    BlockData getBlockData();

    /** The block next to this one on that side. */
    Block getRelative(BlockFace face);

    boolean isLiquid();

    /** Whether entities can move through the block (it has no collision shape). */
    boolean isPassable();

    /** The block's outline in world coordinates; a box of size 0 at the block's corner for air. */
    BoundingBox getBoundingBox();

    /** The boxes that stop movement, relative to the block's corner. */
    VoxelShape getCollisionShape();

    /** The light at the block, 0..15: the brighter of sky light and the light of nearby light sources. */
    byte getLightLevel();
}
