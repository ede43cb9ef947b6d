// Stand-in for the Bukkit API (stubs/): only the members this project calls.
package org.bukkit.inventory;

import java.util.HashMap;

import org.bukkit.Location;
import org.bukkit.event.inventory.InventoryType;

/** Slots of items; an empty slot holds null. */
public interface Inventory extends Iterable<ItemStack> {
    InventoryType getType();

    int getSize();

    ItemStack getItem(int index);

    void setItem(int index, ItemStack item);

    /** A copy of all slots. */
    ItemStack[] getContents();

    /** Sets the slots from the array; slots beyond its end are emptied. */
    void setContents(ItemStack[] items);

    void clear();

    /**
     * Puts the items in: first onto stacks of the same item, then into empty slots; the player's inventory takes
     * them only into its 36 storage slots. What does not fit is returned by the index of its argument.
     */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);

    /** Where the inventory is: its holder's location, or null for an inventory with no place (a menu). */
    Location getLocation();
}
