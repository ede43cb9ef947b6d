// Stand-in server (stubs/): what a mob wears.
package standin;

import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;

/** Four armor slots: boots, leggings, chestplate, helmet. */
final class StandinEquipment implements EntityEquipment {
    private final ItemStack[] armor = new ItemStack[4];

    /**
     * An empty slot gives null in this stub, whereas a running Bukkit server gives an air item.
     */
    @Override
    public synchronized ItemStack getBoots() {
        return armor[0];
    }

    @Override
    public synchronized void setHelmet(ItemStack helmet) {
        armor[3] = helmet;
    }

    @Override
    public synchronized void setArmorContents(ItemStack[] items) {
        if (items != null && items.length > 4) {
            throw new IllegalArgumentException("at most 4 armor items, got " + items.length);
        }
        for (int i = 0; i < 4; i++) {
            armor[i] = items == null || i >= items.length ? null : items[i];
        }
    }
}
