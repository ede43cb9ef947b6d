package anticheat;

import com.alpha.ghostac.Main;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class AnchorListener implements Listener {
    private final Main plugin;
    private final Map<UUID, PlacementData> placementsByPlayer;
    
    private static final String[] encodedStrings = {
        new String(decodeString(""), StandardCharsets.UTF_8),
        new String(decodeString(""), StandardCharsets.UTF_8),
        new String(decodeString(""), StandardCharsets.UTF_8),
        new String(decodeString(""), StandardCharsets.UTF_8),
        new String(decodeString(""), StandardCharsets.UTF_8)
    };
    
    public AnchorListener(Main plugin) {
        this.plugin = plugin;
        this.placementsByPlayer = new ConcurrentHashMap<>();
    }
    
    @EventHandler
    public void onBlockPlace(BlockPlaceEvent event) {
        if (!plugin.isCheckEnabled(encodedStrings[0], encodedStrings[1])) return;
        
        Player player = event.getPlayer();
        if (player.hasPermission(encodedStrings[2])) return;
        
        Block placed = event.getBlock();
        if (placed.getType() != Material.RESPAWN_ANCHOR) return;
        
        UUID playerId = player.getUniqueId();
        PlacementData data = placementsByPlayer.computeIfAbsent(playerId, k -> new PlacementData());
        data.recordPlacement(placed.getLocation(), System.currentTimeMillis());
        
        checkPlacement(player, data, placed.getLocation());
    }
    
    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        if (!plugin.isCheckEnabled(encodedStrings[0], encodedStrings[1])) return;
        
        Player player = event.getPlayer();
        if (event.getClickedBlock() == null) return;
        Block clicked = event.getClickedBlock();
        if (clicked.getType() != Material.RESPAWN_ANCHOR) return;
        
        UUID playerId = player.getUniqueId();
        PlacementData data = placementsByPlayer.get(playerId);
        if (data == null) return;
        
        if (event.getItem() != null && event.getItem().getType() == Material.GLOWSTONE) {
            data.recordCharge(System.currentTimeMillis());
        }
    }
    
    @EventHandler
    public void onEntityExplode(EntityExplodeEvent event) {
        for (Block block : event.blockList()) {
            if (block.getType() == Material.RESPAWN_ANCHOR) {
                // Удаляем взорванный якорь из трекинга
                for (PlacementData data : placementsByPlayer.values()) {
                    data.removePlacement(block.getLocation());
                }
            }
        }
    }
    
    private void checkPlacement(Player player, PlacementData data, Location placedLoc) {
        double placementSpeed = data.getPlacementSpeed();
        double chargeSpeed = data.getChargeSpeed();
        
        double avgAccuracy = getAccuracy(data, placedLoc);
        
        if (placementSpeed < 150.0 && chargeSpeed < 100.0 && avgAccuracy > 0.85) {
            // Подозрительно быстрое размещение с точным прицеливанием
            PlayerData pd = plugin.getData(player);
            if (pd == null) return;
            
            int vl = pd.incrementCheckViolation(encodedStrings[1]);
            if (vl >= 3) {
                plugin.sendAlert(player, encodedStrings[3],
                    String.format(encodedStrings[4],
                        placementSpeed, chargeSpeed, avgAccuracy), null);
            }
        }
    }
    
    private double getAccuracy(PlacementData data, Location current) {
        return data.calculatePlacementAccuracy(current);
    }
    
    public void cleanup(UUID playerId) {
        if (playerId == null) return;
        placementsByPlayer.remove(playerId);
    }
    
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        cleanup(event.getPlayer().getUniqueId());
    }
    
    // Метод для расшифровки строк
    private static byte[] decodeString(String encoded) {
        byte[] encodedBytes = Base64.getDecoder().decode(encoded);
        
        int keyLength = encodedBytes.length;
        byte[] keyStream = new byte[16];
        
        // Генерация детерминированного ключа
        int seed = -1784218581;
        for (int i = 0; i < 16; i++) {
            seed = seed * 1103515245 + 12345;
            keyStream[i] = (byte) (seed >>> 24);
        }
        
        // XOR с ключом
        for (int i = 0; i < keyLength; i++) {
            encodedBytes[i] = (byte) (encodedBytes[i] ^ keyStream[i % 16]);
        }
        
        return encodedBytes;
    }
    
    private static class PlacementData {
        private final Map<Location, Long> placements = new LinkedHashMap<>();
        private final ArrayDeque<Long> charges = new ArrayDeque<>();
        private long lastPlacementTime = 0L;
        
        public void recordPlacement(Location loc, long time) {
            placements.remove(loc);
            placements.put(loc, time);
            lastPlacementTime = time;
            if (placements.size() > 10) {
                placements.remove(placements.keySet().iterator().next());
            }
        }
        
        public void removePlacement(Location loc) {
            placements.remove(loc);
        }
        
        public void recordCharge(long time) {
            charges.addLast(time);
            if (charges.size() > 10) {
                charges.removeFirst();
            }
        }
        
        public double getPlacementSpeed() {
            if (placements.size() < 2) return 1000.0;
            long first = placements.values().iterator().next();
            long last = lastPlacementTime;
            long span = last - first;
            // Return milliseconds per placement (higher = slower)
            return (double) span / (double) (placements.size() - 1);
        }
        
        public double getChargeSpeed() {
            if (charges.size() < 2) return 1000.0;
            long first = charges.peekFirst();
            long last = charges.peekLast();
            long span = last - first;
            return (double) span / (double) (charges.size() - 1);
        }
        
        public double calculatePlacementAccuracy(Location playerLoc) {
            if (placements.isEmpty()) return 0.0;
            double totalAcc = 0.0;
            for (Location placed : placements.keySet()) {
                if (!LocationWorlds.sameWorld(placed, playerLoc)) continue;
                double dist = placed.distance(playerLoc);
                totalAcc += Math.max(0, 1.0 - (dist / 5.0));
            }
            return totalAcc / placements.size();
        }
    }
}
