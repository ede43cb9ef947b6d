// Stand-in for the Bukkit API (stubs/): only the members this project calls.
package org.bukkit;

/** Game modes. */
public enum GameMode {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR
}
