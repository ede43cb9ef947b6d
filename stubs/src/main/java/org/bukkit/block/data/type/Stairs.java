// Stand-in for the Bukkit API (stubs/): only the members this project calls.
package org.bukkit.block.data.type;

import org.bukkit.block.data.BlockData;

/** A stairs block. */
public interface Stairs extends BlockData {
}
