// Stand-in for the Bukkit API (stubs/): only the members this project calls.
package org.bukkit.block.data.type;

import org.bukkit.block.data.BlockData;

/** A slab: the lower half, the upper half, or both. */
public interface Slab extends BlockData {
    /** Which half a slab fills. */
    enum Type {
        TOP, BOTTOM, DOUBLE
    }

    Type getType();
}
