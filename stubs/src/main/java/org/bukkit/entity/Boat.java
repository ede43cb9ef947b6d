// Stand-in for the Bukkit API (stubs/): only the members this project calls.
package org.bukkit.entity;

/** A boat. */
public interface Boat extends Vehicle {
}
