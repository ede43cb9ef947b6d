// Stand-in for the Bukkit API (stubs/): only the members this project calls.
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

/** A human: a player. */
public interface HumanEntity extends LivingEntity, InventoryHolder {
    @Override
    PlayerInventory getInventory();

    Inventory getEnderChest();

    GameMode getGameMode();

    void setGameMode(GameMode mode);

    /** The view the human looks at: an open container, or the own inventory with the crafting grid. */
    InventoryView getOpenInventory();

    /** Opens the inventory as the human's view; null if an event cancelled it. */
    InventoryView openInventory(Inventory inventory);

    void closeInventory();

    int getFoodLevel();

    /** How far the attack cooldown has recovered: 0 right after a swing, 1 when fully charged. */
    float getAttackCooldown();

    boolean isBlocking();

    boolean isSleeping();

    boolean isHandRaised();
}
