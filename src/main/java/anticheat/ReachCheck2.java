package anticheat;

import com.alpha.ghostac.Main;

import java.nio.charset.StandardCharsets;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;

public class ReachCheck2 extends Check implements Listener {

    private final Main plugin;

    private static double maxHorizontalSpeed;
    private static double maxVerticalSpeed;
    private static double jumpBoost;
    private static double minDistance;
    private static double distanceThreshold;
    private static double hitDelay;
    private static double angleLimit;
    private static double cachedDistance;
    private static double airDrag;
    private static double fallTolerance;
    private static double minSpeed;
    private static double searchStep;

    private static double angleTolerance;
    private static final int maxStrikes = 3;
    private static final int warningLevel = 2;
    private static final int alertLevel = 1;
    private static final long windowMillis = 600L;
    private static final long historyMillis = 8000L;

    private static double yawTolerance;
    private static double pitchTolerance;
    private static double speedFactor;
    private static double jitterLimit;
    private static double moveTolerance;
    private static double lagAllowance;
    private static double spikeFactor;
    private static double burstLimit;
    private static double decayRate;
    private static double distanceLimit;
    private static double heightLimit;
    private static final long graceMillis = 350L;

    private static double sprintFactor;
    private static double sneakFactor;
    private static double waterFactor;
    private static double GRAVITY;
    private static double minSpeed2;

    private static final class MoveState {
        private long timestamp;
        private double distance;
        private int airTicks;
    }
    private final Map<UUID, Deque<double[]>> damageHistory = new ConcurrentHashMap<>();
    private final Map<UUID, MoveState> moveStates = new ConcurrentHashMap<>();
    private final Map<UUID, Long> firstSeenNanos = new ConcurrentHashMap<>();
    private final Map<UUID, Long> inventoryCloseTimes = new ConcurrentHashMap<>();

    private static final String[] checkKeys = {
        new String(decryptString(""), StandardCharsets.UTF_8),
        new String(decryptString(""), StandardCharsets.UTF_8),
        new String(decryptString(""), StandardCharsets.UTF_8),
        new String(decryptString(""), StandardCharsets.UTF_8),
        new String(decryptString(""), StandardCharsets.UTF_8),
        new String(decryptString(""), StandardCharsets.UTF_8),
        new String(decryptString(""), StandardCharsets.UTF_8),
        new String(decryptString(""), StandardCharsets.UTF_8),
        new String(decryptString(""), StandardCharsets.UTF_8),
        new String(decryptString(""), StandardCharsets.UTF_8),
        new String(decryptString(""), StandardCharsets.UTF_8),
        new String(decryptString(""), StandardCharsets.UTF_8),
        new String(decryptString(""), StandardCharsets.UTF_8),
        new String(decryptString(""), StandardCharsets.UTF_8),
        new String(decryptString(""), StandardCharsets.UTF_8),
        new String(decryptString(""), StandardCharsets.UTF_8),
        new String(decryptString(""), StandardCharsets.UTF_8),
        new String(decryptString(""), StandardCharsets.UTF_8),
        new String(decryptString(""), StandardCharsets.UTF_8),
        new String(decryptString(""), StandardCharsets.UTF_8),
        new String(decryptString(""), StandardCharsets.UTF_8),
        new String(decryptString(""), StandardCharsets.UTF_8),
        new String(decryptString(""), StandardCharsets.UTF_8),
        new String(decryptString(""), StandardCharsets.UTF_8),
        new String(decryptString(""), StandardCharsets.UTF_8),
        new String(decryptString(""), StandardCharsets.UTF_8),
        new String(decryptString(""), StandardCharsets.UTF_8),
        new String(decryptString(""), StandardCharsets.UTF_8),
        new String(decryptString(""), StandardCharsets.UTF_8),
        new String(decryptString(""), StandardCharsets.UTF_8),
        new String(decryptString(""), StandardCharsets.UTF_8),
        new String(decryptString(""), StandardCharsets.UTF_8),
        new String(decryptString(""), StandardCharsets.UTF_8),
        new String(decryptString(""), StandardCharsets.UTF_8),
        new String(decryptString(""), StandardCharsets.UTF_8),
        new String(decryptString(""), StandardCharsets.UTF_8),
        new String(decryptString(""), StandardCharsets.UTF_8),
        new String(decryptString(""), StandardCharsets.UTF_8),
        new String(decryptString(""), StandardCharsets.UTF_8),
        new String(decryptString(""), StandardCharsets.UTF_8),
        new String(decryptString(""), StandardCharsets.UTF_8),
        new String(decryptString(""), StandardCharsets.UTF_8),
        new String(decryptString(""), StandardCharsets.UTF_8)
    };

    public ReachCheck2(Main plugin) {
        this.plugin = plugin;
    }

    private void logViolation(Player player, String type, String details) {
        plugin.sendAlert(player, type, details, null);
    }

    @Override
    public String getCheckName() {
        return checkKeys[0];
    }

    @Override
    public String getCategory() {
        return checkKeys[1];
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onAttack(EntityDamageByEntityEvent event) {
        if (event.getDamager() instanceof Player player) {
            PlayerData data = plugin.getData(player);
            if (!BedrockCollisions.isBedrockPlayer(player, data)) return;
            handleCheck(player, data, event);
        }
    }

    @Override
    public void handleCheck(Player player, PlayerData data, Object event) {
        if (data == null || !BedrockCollisions.isBedrockPlayer(player, data)) return;

        if (event instanceof EntityDamageByEntityEvent damageEvent) {
            if (plugin.isCheckEnabled(checkKeys[1], checkKeys[2]) || plugin.isCheckEnabled(checkKeys[1], checkKeys[3])) {
                checkReach(player, data, damageEvent);
            }
            if (plugin.isCheckEnabled(checkKeys[1], checkKeys[4])) checkDamage(player, data, damageEvent);
            if (plugin.isCheckEnabled(checkKeys[1], checkKeys[5])
                || plugin.isCheckEnabled(checkKeys[1], checkKeys[6])
                || plugin.isCheckEnabled(checkKeys[1], checkKeys[7])) {
                checkAttack(player, data, damageEvent);
            }
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onInventoryOpen(InventoryOpenEvent event) {
        if (!(event.getPlayer() instanceof Player player)) return;
        PlayerData data = plugin.getData(player);
        if (data == null || !BedrockCollisions.isBedrockPlayer(player, data)) return;

        InventoryType type = event.getInventory().getType();
        // Only container inventories are tracked, not the player's own
        if (type != InventoryType.CRAFTING && type != InventoryType.CREATIVE && type != InventoryType.PLAYER) {
            firstSeenNanos.put(player.getUniqueId(), System.currentTimeMillis());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onInventoryClose(InventoryCloseEvent event) {
        HumanEntity player = event.getPlayer();
        if (!(player instanceof Player)) return;
        firstSeenNanos.remove(((Player) player).getUniqueId());
    }

}
