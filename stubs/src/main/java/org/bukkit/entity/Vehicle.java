// Stand-in for the Bukkit API (stubs/): only the members this project calls.
package org.bukkit.entity;

/** An entity others can ride. */
public interface Vehicle extends Entity {
}
