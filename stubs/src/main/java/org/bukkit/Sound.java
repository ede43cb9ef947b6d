// Stand-in for the Bukkit API (stubs/): only the members this project calls.
package org.bukkit;

/** Sounds the server can play to a player. */
public enum Sound implements Keyed {
    BLOCK_NOTE_BLOCK_PLING("block.note_block.pling"),
    ENTITY_EXPERIENCE_ORB_PICKUP("entity.experience_orb.pickup"),
    ENTITY_PLAYER_LEVELUP("entity.player.levelup");

    private final NamespacedKey key;

    Sound(String key) {
        this.key = NamespacedKey.minecraft(key);
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }
}
