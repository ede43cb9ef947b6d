// Stand-in server (stubs/): what a player looks at.
package standin;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * A top inventory above the player's own. Raw slots count the top slots first; in the player's own view (the
 * crafting grid on top) they are 0 result, 1-4 grid, 5-8 helmet to boots, 9-35 inventory, 36-44 hotbar, 45 off
 * hand; below a container they are the inventory rows and then the hotbar.
 */
final class StandinView implements InventoryView {
    private final StandinPlayer player;
    private final StandinInventory top;
    private final StandinPlayerInventory bottom;
    private final String title;
    private final int windowId;

    StandinView(StandinPlayer player, StandinInventory top, StandinPlayerInventory bottom, String title, int windowId) {
        this.player = player;
        this.top = top;
        this.bottom = bottom;
        this.title = title;
        this.windowId = windowId;
    }

    /** The id packets give the window: 0 for the player's own inventory, 1 to 100 for a container. */
    int windowId() {
        return windowId;
    }

    private boolean ownView() {
        return top.getType() == InventoryType.CRAFTING;
    }

    @Override
    public Inventory getTopInventory() {
        return top;
    }

    @Override
    public Inventory getBottomInventory() {
        return bottom;
    }

    @Override
    public HumanEntity getPlayer() {
        return player;
    }

    /** CREATIVE for a player in creative mode looking at the own inventory, else the top inventory's type. */
    @Override
    public InventoryType getType() {
        return ownView() && player.getGameMode() == GameMode.CREATIVE ? InventoryType.CREATIVE : top.getType();
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public ItemStack getCursor() {
        ItemStack c = player.getItemOnCursor();
        return c == null ? new ItemStack(Material.AIR) : c;
    }

    @Override
    public Inventory getInventory(int rawSlot) {
        if (rawSlot < 0) {
            return null;
        }
        if (rawSlot < top.getSize()) {
            return top;
        }
        int end = ownView() ? 46 : top.getSize() + 36;
        return rawSlot < end ? bottom : null;
    }

    @Override
    public int convertSlot(int rawSlot) {
        if (rawSlot < top.getSize()) {
            return rawSlot;
        }
        if (ownView()) {
            if (rawSlot <= 8) {
                return StandinPlayerInventory.HELMET - (rawSlot - 5);
            }
            if (rawSlot <= 35) {
                return rawSlot;
            }
            return rawSlot == 45 ? StandinPlayerInventory.OFF_HAND : rawSlot - 36;
        }
        int i = rawSlot - top.getSize();
        return i < 27 ? i + 9 : i - 27;
    }
}
