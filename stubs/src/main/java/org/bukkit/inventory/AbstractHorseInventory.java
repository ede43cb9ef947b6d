// Stand-in for the Bukkit API (stubs/): only the members this project calls.
package org.bukkit.inventory;

/** A horse-like mount's inventory. */
public interface AbstractHorseInventory extends Inventory {
    ItemStack getSaddle();
}
