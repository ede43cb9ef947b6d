// Stand-in for the Bukkit API (stubs/): only the members this project calls.
package org.bukkit.entity;

import org.bukkit.inventory.AbstractHorseInventory;

/** A horse-like mount. */
public interface AbstractHorse extends Vehicle, LivingEntity {
    AbstractHorseInventory getInventory();
}
