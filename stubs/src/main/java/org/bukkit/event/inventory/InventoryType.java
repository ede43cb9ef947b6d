// Stand-in for the Bukkit API (stubs/): only the members this project calls.
package org.bukkit.event.inventory;

/** Kinds of inventory, with their usual size and title. */
public enum InventoryType {
    CHEST(27, "Chest"),
    PLAYER(41, "Player"),
    CRAFTING(5, "Crafting"),
    CREATIVE(9, "Creative"),
    ENDER_CHEST(27, "Ender Chest"),
    BARREL(27, "Barrel"),
    SHULKER_BOX(27, "Shulker Box"),
    HOPPER(5, "Item Hopper"),
    ANVIL(3, "Repairing");

    private final int defaultSize;
    private final String defaultTitle;

    InventoryType(int defaultSize, String defaultTitle) {
        this.defaultSize = defaultSize;
        this.defaultTitle = defaultTitle;
    }

    public int getDefaultSize() {
        return defaultSize;
    }

    public String getDefaultTitle() {
        return defaultTitle;
    }
}
