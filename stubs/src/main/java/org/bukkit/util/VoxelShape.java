// Stand-in for the Bukkit API (stubs/): only the members this project calls.
package org.bukkit.util;

import java.util.Collection;

/** A block's shape: boxes relative to the block's corner (0..1 on each axis for a full block). */
public interface VoxelShape {
    Collection<BoundingBox> getBoundingBoxes();
}
