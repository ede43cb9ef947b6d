// Stand-in server (stubs/): an inventory: slots of items.
package standin;

import java.util.Arrays;
import java.util.Iterator;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/** Slots of items with a type, a title and an optional holder; AIR is stored as an empty slot. */
class StandinInventory implements Inventory {
    private final InventoryType type;
    private final String title;
    private final InventoryHolder holder;
    private final ItemStack[] slots;

    StandinInventory(InventoryType type, int size, String title, InventoryHolder holder) {
        this.type = type;
        this.title = title;
        this.holder = holder;
        this.slots = new ItemStack[size];
    }

    int size() {
        return slots.length;
    }

    String title() {
        return title;
    }

    @Override
    public InventoryType getType() {
        return type;
    }

    @Override
    public synchronized ItemStack getItem(int index) {
        return slots[index];
    }

    @Override
    public synchronized void setItem(int index, ItemStack item) {
        slots[index] = item == null || item.getType().isAir() ? null : item;
    }

    @Override
    public synchronized ItemStack[] getContents() {
        return slots.clone();
    }

    @Override
    public synchronized void setContents(ItemStack[] items) {
        if (items.length > slots.length) {
            throw new IllegalArgumentException("Invalid inventory size (" + items.length + "); expected "
                    + slots.length + " or less");
        }
        for (int i = 0; i < slots.length; i++) {
            setItem(i, i < items.length ? items[i] : null);
        }
    }

    @Override
    public synchronized void clear() {
        Arrays.fill(slots, null);
    }

    @Override
    public Location getLocation() {
        return holder instanceof Entity ? ((Entity) holder).getLocation() : null;
    }

    @Override
    public Iterator<ItemStack> iterator() {
        return Arrays.asList(getContents()).iterator();
    }

    /** The inventory as the client shows it: title: slot=MATERIAL name ... for the slots that hold something. */
    String describe() {
        StringBuilder sb = new StringBuilder(ChatColor.stripColor(String.valueOf(title))).append(':');
        ItemStack[] items = getContents();
        for (int i = 0; i < items.length; i++) {
            if (items[i] == null || items[i].getType() == Material.AIR) {
                continue;
            }
            sb.append(' ').append(i).append('=').append(items[i].getType());
            ItemMeta meta = items[i].hasItemMeta() ? items[i].getItemMeta() : null;
            String name = meta == null ? "" : ChatColor.stripColor(meta.getDisplayName());
            if (!name.isEmpty()) {
                sb.append(' ').append(name);
            }
        }
        return sb.toString();
    }
}
