// Stand-in server (stubs/): an inventory: slots of items.
package standin;

import java.util.Arrays;
import java.util.HashMap;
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

    @Override
    public int getSize() {
        return slots.length;
    }

    /** The slots addItem fills, counted from 0. */
    int storageSize() {
        return slots.length;
    }

    /** How many of the material fit in one slot. */
    static int maxStack(Material m) {
        // Stack sizes come from the name and a short list, not from Material.getMaxStackSize, so
        // some differ from the game: EGG gets 64 here where the game stacks it to 16, and OAK_SIGN
        // is the only sign that gets 16.
        String n = m.name();
        if (n.endsWith("_PICKAXE") || n.endsWith("_AXE") || n.endsWith("_SHOVEL") || n.endsWith("_HOE")
                || n.endsWith("_SWORD") || n.endsWith("_HELMET") || n.endsWith("_CHESTPLATE")
                || n.endsWith("_LEGGINGS") || n.endsWith("_BOOTS") || n.endsWith("_STEW") || n.endsWith("_SOUP")
                || n.endsWith("_BUCKET") || n.endsWith("_BOAT") || n.endsWith("_BED")) {
            return 1;
        }
        switch (m) {
            case BOW:
            case CROSSBOW:
            case TRIDENT:
            case MACE:
            case SHIELD:
            case ELYTRA:
            case TOTEM_OF_UNDYING:
            case POTION:
            case WRITABLE_BOOK:
            case CAKE:
                return 1;
            case ENDER_PEARL:
            case SNOWBALL:
            case HONEY_BOTTLE:
            case WRITTEN_BOOK:
            case OAK_SIGN:
                return 16;
            default:
                return 64;
        }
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
    public synchronized HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            if (item == null || item.getType().isAir()) {
                continue;
            }
            int max = maxStack(item.getType());
            int rest = item.getAmount();
            for (int s = 0; s < storageSize() && rest > 0; s++) {
                ItemStack there = slots[s];
                if (there != null && there.isSimilar(item) && there.getAmount() < max) {
                    int moved = Math.min(rest, max - there.getAmount());
                    there.setAmount(there.getAmount() + moved);
                    rest -= moved;
                }
            }
            for (int s = 0; s < storageSize() && rest > 0; s++) {
                if (slots[s] == null) {
                    ItemStack put = item.clone();
                    put.setAmount(Math.min(rest, max));
                    slots[s] = put;
                    rest -= put.getAmount();
                }
            }
            if (rest > 0) {
                ItemStack l = item.clone();
                l.setAmount(rest);
                left.put(i, l);
            }
        }
        return left;
    }

    @Override
    public synchronized void clear() {
        Arrays.fill(slots, null);
    }

    @Override
    public Location getLocation() {
        // A holder that is not an entity, such as a container block, gives null here, where
        // CraftBukkit gives the block's location.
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
