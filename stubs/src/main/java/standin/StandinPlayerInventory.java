// Stand-in server (stubs/): a player's inventory.
package standin;

import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * 41 slots: 0-8 hotbar, 9-35 the rest, 36-39 boots, leggings, chestplate, helmet, 40 off hand; it is also the
 * player's equipment.
 */
final class StandinPlayerInventory extends StandinInventory implements PlayerInventory, EntityEquipment {
    static final int BOOTS = 36;
    static final int LEGGINGS = 37;
    static final int CHESTPLATE = 38;
    static final int HELMET = 39;
    static final int OFF_HAND = 40;
    private volatile int heldSlot;

    StandinPlayerInventory(StandinPlayer owner) {
        super(InventoryType.PLAYER, 41, InventoryType.PLAYER.getDefaultTitle(), owner);
    }

    /** Only the hotbar and the main rows take added items. */
    @Override
    int storageSize() {
        return BOOTS;
    }

    @Override
    public synchronized ItemStack[] getArmorContents() {
        return new ItemStack[]{getItem(BOOTS), getItem(BOOTS + 1), getItem(CHESTPLATE), getItem(HELMET)};
    }

    @Override
    public synchronized void setArmorContents(ItemStack[] items) {
        if (items != null && items.length > 4) {
            throw new IllegalArgumentException("at most 4 armor items, got " + items.length);
        }
        for (int i = 0; i < 4; i++) {
            setItem(BOOTS + i, items == null || i >= items.length ? null : items[i]);
        }
    }

    @Override
    public ItemStack getBoots() {
        return getItem(BOOTS);
    }

    @Override
    public ItemStack getLeggings() {
        return getItem(LEGGINGS);
    }

    @Override
    public ItemStack getChestplate() {
        return getItem(CHESTPLATE);
    }

    @Override
    public void setHelmet(ItemStack helmet) {
        setItem(HELMET, helmet);
    }

    @Override
    public int getHeldItemSlot() {
        return heldSlot;
    }

    /**
     * Only the field changes here; in CraftBukkit the same call also sends the new held slot to
     * the client.
     */
    @Override
    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) {
            throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
        }
        heldSlot = slot;
    }

    @Override
    public ItemStack getItemInMainHand() {
        ItemStack i = getItem(heldSlot);
        return i == null ? new ItemStack(Material.AIR) : i;
    }

    @Override
    public ItemStack getItemInOffHand() {
        ItemStack i = getItem(OFF_HAND);
        return i == null ? new ItemStack(Material.AIR) : i;
    }

    @Override
    public void setItemInOffHand(ItemStack item) {
        setItem(OFF_HAND, item);
    }
}
