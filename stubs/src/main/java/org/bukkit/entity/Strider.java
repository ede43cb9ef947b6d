// Stand-in for the Bukkit API (stubs/): only the members this project calls.
package org.bukkit.entity;

/** A strider. */
public interface Strider extends Steerable, LivingEntity {
}
