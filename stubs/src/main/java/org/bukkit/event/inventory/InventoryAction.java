// Stand-in for the Bukkit API (stubs/): only the members this project calls.
package org.bukkit.event.inventory;

/** What a click does with the items. */
public enum InventoryAction {
    NOTHING, PICKUP_ALL, PLACE_ALL, SWAP_WITH_CURSOR, MOVE_TO_OTHER_INVENTORY, COLLECT_TO_CURSOR
}
