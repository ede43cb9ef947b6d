// Stand-in for the Bukkit API (stubs/): only the members this project calls.
package org.bukkit.block.data;

import org.bukkit.Material;

/** A block's type with its properties (a slab's half, a ladder's facing...). */
public interface BlockData extends Cloneable {
    Material getMaterial();

    /** The data as commands write it, e.g. minecraft:stone_slab[type=bottom,waterlogged=false]. */
    String getAsString();
}
