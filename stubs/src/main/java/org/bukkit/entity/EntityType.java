// Stand-in for the Bukkit API (stubs/): only the members this project calls.
package org.bukkit.entity;

/** Entity types: the ones the project names and the ones the stand-in server can spawn. */
public enum EntityType {
    PLAYER, ARMOR_STAND, END_CRYSTAL, OAK_BOAT, ITEM, FALLING_BLOCK, TNT, ENDER_DRAGON, ZOMBIE
}
