// Stand-in for the Bukkit API (stubs/): only the members this project calls.
package org.bukkit.inventory;

/**
 * A player's inventory: slots 0-8 the hotbar, 9-35 the rest, 36-39 boots, leggings, chestplate and helmet, 40 the
 * off hand.
 */
public interface PlayerInventory extends Inventory {
    /** Boots, leggings, chestplate and helmet, in that order. */
    ItemStack[] getArmorContents();

    /** Sets the four armor slots (boots first); null empties them. */
    void setArmorContents(ItemStack[] items);

    ItemStack getBoots();

    ItemStack getChestplate();

    ItemStack getLeggings();

    void setHelmet(ItemStack helmet);

    /** The selected hotbar slot, 0-8. */
    int getHeldItemSlot();

    void setHeldItemSlot(int slot);

    /** The item in the selected hotbar slot; AIR if it is empty. */
    ItemStack getItemInMainHand();

    /** The item in the off hand; AIR if it is empty. */
    ItemStack getItemInOffHand();

    void setItemInOffHand(ItemStack item);
}
