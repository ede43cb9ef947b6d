// Stand-in for the Bukkit API (stubs/): only the members this project calls.
package org.bukkit.entity;

/** Primed TNT. */
public interface TNTPrimed extends Entity {
}
