// Stand-in for the Bukkit API (stubs/): only the members this project calls.
package org.bukkit.event.player;

/** The arm a player swings. */
public enum PlayerAnimationType {
    ARM_SWING, OFF_ARM_SWING
}
