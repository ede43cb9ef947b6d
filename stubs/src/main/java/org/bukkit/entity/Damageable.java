// Stand-in for the Bukkit API (stubs/): only the members this project calls.
package org.bukkit.entity;

/** An entity with health. */
public interface Damageable extends Entity {
    double getHealth();
}
