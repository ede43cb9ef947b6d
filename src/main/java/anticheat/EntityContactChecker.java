/*
 * Counts living entities that touch a player and records that count in the player's data, at most
 * once every 40 ms per player. Each call reads and updates a sample timestamp kept in PlayerData,
 * gets nearby entities from EntityFinder, and tests each one against one enlarged copy of the
 * player's bounding box. A nonzero count is passed to PlayerData together with the sample time.
 */
package anticheat;

import java.util.Collection;

import org.bukkit.GameMode;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.util.BoundingBox;

/**
 * 实体碰撞检测器。
 *
 * 用于检测玩家与附近生物实体的碰撞接触。
 * 通过检测碰撞箱重叠来判断是否发生了接触，
 * 并把接触数量记录到玩家数据中。
 */
public final class EntityContactChecker {
    @SuppressWarnings("unused")
    private static double scanRangeX;
    @SuppressWarnings("unused")
    private static double scanRangeY;
    @SuppressWarnings("unused")
    private static double scanRangeZ;
    // 采样间隔：40毫秒
    private static final long SAMPLE_INTERVAL_MS = 40L;
    // 最大接触实体数量
    private static final int MAX_CONTACT_ENTITIES = 8;

    private EntityContactChecker() {
    }

    /**
     * 更新玩家的实体接触状态
     */
    public static void update(Player player, PlayerData data) {
        if (player == null || data == null) {
            return;
        }

        long now = System.currentTimeMillis();
        long lastSample = data.getEntityContactSampleTime();
        // 限制采样频率，减少服务端负担
        if (now - lastSample < SAMPLE_INTERVAL_MS) {
            return;
        }
        // The timestamp is stored before the scan, so a scan that finds nothing still uses up the
        // interval. For example, after a sample at 1000, a call at 1030 returns early (30 < 40)
        // and a call at 1040 scans again.
        data.setEntityContactSampleTime(now);

        // 扫描附近实体，查找与玩家碰撞箱接触的实体
        Collection<Entity> nearbyEntities = EntityFinder.nearby(
                player,
                3.0,
                3.0,
                3.0
        );

        if (nearbyEntities == null || nearbyEntities.isEmpty()) {
            return;
        }

        // 获取玩家的碰撞箱（稍微扩大，对每个实体复用）
        BoundingBox playerBox;
        try {
            // Bukkit's expand grows each side, so the box gains 0.4 in width and 0.2 in height. If
            // the player's box can't be read, the whole update stops and no contact is recorded.
            playerBox = player.getBoundingBox().expand(0.2, 0.1, 0.2);
        } catch (Throwable error) {
            return;
        }

        Entity vehicle = player.getVehicle();

        int contactCount = 0;
        // 遍历附近实体，统计接触数量
        for (Entity entity : nearbyEntities) {
            // The loop stops at 8 contacts, so the recorded count never goes above 8 even in a
            // dense crowd.
            if (contactCount >= MAX_CONTACT_ENTITIES) {
                break;
            }
            // 跳过无效实体、自身和载具
            if (entity == null) {
                continue;
            }
            // This skips the entity the player is riding. When the player rides nothing,
            // getVehicle gives null and equals(null) is false, so no extra entity is skipped.
            if (entity.equals(player) || entity.equals(vehicle)) {
                continue;
            }
            // 只处理生物实体
            if (!(entity instanceof LivingEntity)) {
                continue;
            }

            LivingEntity living = (LivingEntity) entity;
            // 跳过死亡或无效实体
            if (living.isDead() || !entity.isValid()) {
                continue;
            }
            // 跳过盔甲架（视为非碰撞物体）
            if (entity instanceof ArmorStand) {
                continue;
            }

            // 跳过旁观者模式的玩家
            if (entity instanceof Player) {
                Player otherPlayer = (Player) entity;
                if (otherPlayer.getGameMode() == GameMode.SPECTATOR) {
                    continue;
                }
            }

            // 检查碰撞箱重叠
            try {
                // An error while reading one entity's box skips only that entity; the others are
                // still counted.
                if (playerBox.overlaps(entity.getBoundingBox())) {
                    contactCount++;
                }
            } catch (Throwable ignored) {
            }
        }

        // 如果有实体接触，记录到玩家数据
        if (contactCount > 0) {
            // A zero count records nothing, so PlayerData keeps whatever contact values it held
            // before.
            data.noteEntityContact(now, contactCount);
        }
    }
}
