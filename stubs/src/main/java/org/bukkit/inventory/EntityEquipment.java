// Stand-in for the Bukkit API (stubs/): only the members this project calls.
package org.bukkit.inventory;

/** What a living entity wears. */
public interface EntityEquipment {
    ItemStack getBoots();

    void setHelmet(ItemStack helmet);

    /** Sets boots, leggings, chestplate and helmet, in that order; null empties them. */
    void setArmorContents(ItemStack[] items);
}
