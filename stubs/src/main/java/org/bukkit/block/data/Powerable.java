// Stand-in for the Bukkit API (stubs/): only the members this project calls.
package org.bukkit.block.data;

/** A block that redstone can power. */
public interface Powerable extends BlockData {
    boolean isPowered();
}
