// Stand-in for the Bukkit API (stubs/): only the members this project calls.
package org.bukkit.entity.minecart;

import org.bukkit.entity.Vehicle;

/** A minecart a player can ride. */
public interface RideableMinecart extends Vehicle {
}
