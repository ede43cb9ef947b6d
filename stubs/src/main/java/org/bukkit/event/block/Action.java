// Stand-in for the Bukkit API (stubs/): only the members this project calls.
package org.bukkit.event.block;

/** What a player's click hit. */
public enum Action {
    LEFT_CLICK_BLOCK, RIGHT_CLICK_BLOCK, LEFT_CLICK_AIR, RIGHT_CLICK_AIR
}
