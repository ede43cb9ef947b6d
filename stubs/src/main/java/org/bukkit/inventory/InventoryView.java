// Stand-in for the Bukkit API (stubs/): only the members this project calls.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

/** What a player looks at: a top inventory (a container, or the crafting grid) above the player's own. */
public interface InventoryView {
    Inventory getTopInventory();

    Inventory getBottomInventory();

    HumanEntity getPlayer();

    InventoryType getType();

    String getTitle();

    /** The item the player holds on the cursor; AIR if none. */
    ItemStack getCursor();

    /** The inventory a raw slot of the view belongs to (top slots first), or null for a slot outside. */
    Inventory getInventory(int rawSlot);

    /** The slot index within getInventory(rawSlot) of a raw slot of the view. */
    int convertSlot(int rawSlot);
}
