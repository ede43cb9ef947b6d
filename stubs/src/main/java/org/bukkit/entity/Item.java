// Stand-in for the Bukkit API (stubs/): only the members this project calls.
package org.bukkit.entity;

/** A dropped item. */
public interface Item extends Entity {
}
