// Stand-in for the Bukkit API (stubs/): only the members this project calls.
package org.bukkit;

/** Block and item types: the ones the stand-in world and the console name. */
public enum Material {
    AIR, STONE, GRASS_BLOCK
}
