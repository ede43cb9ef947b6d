/*
 * Decides whether a player counts as using an inventory. The flag kept in PlayerData must be set,
 * and either a click happened within the last 250 ms or a container view other than the player's
 * own is open. When neither holds, isOpen clears the flag, so the call has a side effect and later
 * calls return false until the flag is set again.
 */
package anticheat;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;

/**
 * 物品栏状态检查器。
 *
 * 用于追踪玩家是否正在使用容器/物品栏。
 */
public final class InventoryStateChecker {
    // 最近一次物品栏点击后的宽限期：250毫秒
    private static final long INVENTORY_CLOSE_GRACE_MS = 250L;

    private InventoryStateChecker() {
    }

    /**
     * 检查玩家是否正在使用物品栏
     * 需要标记为打开，并且处于宽限期内或有可见的容器界面
     */
    public static boolean isOpen(Player player, PlayerData data, long now) {
        // 玩家数据未标记为打开物品栏
        if (!data.isInventoryOpen()) {
            return false;
        }
        // 距离上次点击仍在宽限期内
        if (now - data.getLastInventoryClickTime() <= INVENTORY_CLOSE_GRACE_MS) {
            // The bound is inclusive. With the last click at 1000, a check at 1250 returns true,
            // while a check at 1251 goes on to the container test.
            return true;
        }
        // 检查是否有非玩家的物品栏打开（如箱子、工作台）
        if (isNonPlayerInventoryOpen(player)) {
            return true;
        }
        // 既没有宽限期也没有打开的物品栏，清除标志
        data.setInventoryOpen(false);
        return false;
    }

    /**
     * 检查是否打开了非玩家本体的物品栏
     * 玩家自己的物品栏（合成、个人物品栏）返回 false
     */
    private static boolean isNonPlayerInventoryOpen(Player player) {
        // Any error while reading the open view counts as no container, which lets isOpen clear
        // the flag.
        try {
            // 获取顶层物品栏类型
            InventoryType top = player.getOpenInventory().getTopInventory().getType();
            // 合成和个人物品栏不算"非玩家物品栏"
            if (top == InventoryType.CRAFTING || top == InventoryType.PLAYER) {
                return false;
            }
            // 创造模式物品栏也不算
            if (top == InventoryType.CREATIVE) {
                return false;
            }
            // 其他类型物品栏（箱子、漏斗等）视为打开
            return true;
        } catch (Throwable ignored) {
            // 获取类型失败时，保守地视为未打开
            return false;
        }
    }
}
