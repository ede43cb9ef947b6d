// Stand-in for the Bukkit API (stubs/): only the members this project calls.
package org.bukkit;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

/** A tag of materials, held as a set. */
final class MaterialTag implements Tag<Material> {
    private final NamespacedKey key;
    private final Set<Material> members;

    MaterialTag(String key, Material... members) {
        this.key = NamespacedKey.minecraft(key);
        this.members = EnumSet.copyOf(Arrays.asList(members));
    }

    @Override
    public boolean isTagged(Material item) {
        return item != null && members.contains(item);
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }
}
