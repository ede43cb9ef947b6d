// Stand-in for the Bukkit API (stubs/): only the members this project calls.
package org.bukkit.block;

import org.bukkit.Material;

/** A block's state captured at one moment. */
public interface BlockState {
    Material getType();
}
