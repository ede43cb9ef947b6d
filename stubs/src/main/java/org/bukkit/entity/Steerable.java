// Stand-in for the Bukkit API (stubs/): only the members this project calls.
package org.bukkit.entity;

/** A mount steered with an item on a stick. */
public interface Steerable extends Vehicle {
    boolean hasSaddle();
}
