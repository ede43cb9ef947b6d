// Stand-in for the Bukkit API (stubs/): only the members this project calls.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

/** Makes item metas. */
public interface ItemFactory {
    /** A new empty meta fit for the material (a SkullMeta for a player head...), or null for AIR. */
    ItemMeta getItemMeta(Material material);

    /** Whether two metas hold the same data; null counts as an empty meta. */
    boolean equals(ItemMeta meta1, ItemMeta meta2);
}
