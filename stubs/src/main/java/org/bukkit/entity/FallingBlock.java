// Stand-in for the Bukkit API (stubs/): only the members this project calls.
package org.bukkit.entity;

/** A falling block. */
public interface FallingBlock extends Entity {
}
