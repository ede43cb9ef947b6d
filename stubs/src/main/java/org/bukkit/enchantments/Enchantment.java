// Stand-in for the Bukkit API (stubs/): only the members this project calls.
package org.bukkit.enchantments;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/** Kinds of enchantment. */
public final class Enchantment implements Keyed {
    /**
     * Each constant is built here straight from its key, while Bukkit fetches it from the server's
     * enchantment registry.
     */
    public static final Enchantment PROTECTION = new Enchantment("protection");
    public static final Enchantment FEATHER_FALLING = new Enchantment("feather_falling");
    public static final Enchantment DEPTH_STRIDER = new Enchantment("depth_strider");
    public static final Enchantment SWIFT_SNEAK = new Enchantment("swift_sneak");
    public static final Enchantment SOUL_SPEED = new Enchantment("soul_speed");
    public static final Enchantment EFFICIENCY = new Enchantment("efficiency");

    private final NamespacedKey key;

    private Enchantment(String key) {
        this.key = NamespacedKey.minecraft(key);
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    @Override
    public String toString() {
        return key.toString();
    }
}
