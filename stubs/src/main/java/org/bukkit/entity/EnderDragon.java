// Stand-in for the Bukkit API (stubs/): only the members this project calls.
package org.bukkit.entity;

/** The ender dragon. */
public interface EnderDragon extends LivingEntity {
}
