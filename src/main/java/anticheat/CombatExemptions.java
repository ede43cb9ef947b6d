package anticheat;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

public final class CombatExemptions implements Listener {

    private static final long ATTACKER_COMBAT_EXEMPTION_MILLIS = 450L;
    private static final long MOVEMENT_EXEMPTION_MILLIS = 1800L;
    private static final long VICTIM_COMBAT_EXEMPTION_MILLIS = 700L;
    private static final Map<UUID, Long> combatExemptions = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> movementExemptions = new ConcurrentHashMap<>();

    private final NamespacedKey toolIdKey;

    public CombatExemptions(Plugin plugin) {
        this.toolIdKey = new NamespacedKey("pvptools", "tool_id");
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onPvPToolDamage(EntityDamageByEntityEvent event) {
        Entity damager = event.getDamager();
        if (damager instanceof Player attacker) {
            if (!isPvPTool(attacker.getInventory().getItemInMainHand())) {
                if (!isPvPTool(attacker.getInventory().getItemInOffHand())) {
                    return;
                }
            }

            long now = System.currentTimeMillis();
            combatExemptions.merge(attacker.getUniqueId(), now + ATTACKER_COMBAT_EXEMPTION_MILLIS, Math::max);

            Entity victim = event.getEntity();
            if (victim instanceof Player player) {
                Player playerVictim = player;
                combatExemptions.put(playerVictim.getUniqueId(), now + VICTIM_COMBAT_EXEMPTION_MILLIS);
                movementExemptions.put(playerVictim.getUniqueId(), now + MOVEMENT_EXEMPTION_MILLIS);
            }
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        combatExemptions.remove(uuid);
        movementExemptions.remove(uuid);
    }

    public static boolean hasRecentCombatExemption(Player player) {
        return isExemptionActive(combatExemptions, player.getUniqueId());
    }

    public static boolean hasRecentMovementExemption(Player player) {
        return isExemptionActive(movementExemptions, player.getUniqueId());
    }

    private static boolean isExemptionActive(Map<UUID, Long> exemptions, UUID uuid) {
        Long expiresAt = exemptions.get(uuid);
        if (expiresAt == null) {
            return false;
        }
        if (expiresAt < System.currentTimeMillis()) {
            exemptions.remove(uuid, expiresAt);
            return false;
        }
        return true;
    }

    private boolean isPvPTool(ItemStack item) {
        if (item == null) {
            return false;
        }
        if (!item.hasItemMeta()) {
            return false;
        }

        ItemMeta meta = item.getItemMeta();
        return (meta != null) && (meta.getPersistentDataContainer().has(this.toolIdKey, PersistentDataType.STRING));
    }
}
