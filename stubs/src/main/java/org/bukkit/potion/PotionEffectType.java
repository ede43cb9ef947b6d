// Stand-in for the Bukkit API (stubs/): only the members this project calls.
package org.bukkit.potion;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/** Kinds of potion effect; each has a key (minecraft:slowness) and a legacy name (SLOW). */
public final class PotionEffectType implements Keyed {
    private static final List<PotionEffectType> ALL = new ArrayList<>();

    public static final PotionEffectType SPEED = new PotionEffectType("speed", "SPEED");
    public static final PotionEffectType SLOWNESS = new PotionEffectType("slowness", "SLOW");
    public static final PotionEffectType HASTE = new PotionEffectType("haste", "FAST_DIGGING");
    public static final PotionEffectType MINING_FATIGUE = new PotionEffectType("mining_fatigue", "SLOW_DIGGING");
    public static final PotionEffectType JUMP_BOOST = new PotionEffectType("jump_boost", "JUMP");
    public static final PotionEffectType NIGHT_VISION = new PotionEffectType("night_vision", "NIGHT_VISION");
    public static final PotionEffectType BLINDNESS = new PotionEffectType("blindness", "BLINDNESS");
    public static final PotionEffectType LEVITATION = new PotionEffectType("levitation", "LEVITATION");
    public static final PotionEffectType SLOW_FALLING = new PotionEffectType("slow_falling", "SLOW_FALLING");
    public static final PotionEffectType DOLPHINS_GRACE = new PotionEffectType("dolphins_grace", "DOLPHINS_GRACE");

    private final NamespacedKey key;
    private final String name;

    private PotionEffectType(String key, String name) {
        this.key = NamespacedKey.minecraft(key);
        this.name = name;
        ALL.add(this);
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    /** The legacy name, e.g. SLOW for slowness. */
    public String getName() {
        return name;
    }

    /** The type with that legacy name or key (any case), or null. */
    public static PotionEffectType getByName(String name) {
        if (name == null) {
            return null;
        }
        for (PotionEffectType t : ALL) {
            if (t.name.equalsIgnoreCase(name) || t.key.getKey().equalsIgnoreCase(name)
                    || t.key.toString().equalsIgnoreCase(name)) {
                return t;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return name;
    }
}
