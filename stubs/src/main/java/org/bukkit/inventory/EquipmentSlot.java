// Stand-in for the Bukkit API (stubs/): only the members this project calls.
package org.bukkit.inventory;

/** The hand an action is done with. */
public enum EquipmentSlot {
    HAND, OFF_HAND
}
