// Stand-in for the Bukkit API (stubs/): only the members this project calls.
package org.bukkit.inventory;

/** Something that owns an inventory. */
public interface InventoryHolder {
    Inventory getInventory();
}
