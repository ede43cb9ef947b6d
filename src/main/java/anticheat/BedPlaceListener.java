package anticheat;

import com.alpha.ghostac.Main;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class BedPlaceListener implements Listener {
    
    private final Main plugin;
    private final Map<UUID, PlacementData> placements;
    
    private static final String[] strings = {
            new String(decode58(""), StandardCharsets.UTF_8),
            new String(decode58(""), StandardCharsets.UTF_8),
            new String(decode58(""), StandardCharsets.UTF_8),
            new String(decode58(""), StandardCharsets.UTF_8),
            new String(decode58(""), StandardCharsets.UTF_8),
            new String(decode58(""), StandardCharsets.UTF_8)};
    
    public BedPlaceListener(Main plugin) {
        this.plugin = plugin;
        this.placements = new ConcurrentHashMap<>();
    }
    
    @EventHandler
    public void onBlockPlace(BlockPlaceEvent event) {

        if (!plugin.isCheckEnabled(strings[0], strings[1])) return;
        
        Player player = event.getPlayer();
        if (player.hasPermission(strings[2])) {
            return;
        }
        
        Block placed = event.getBlock();
        // Check if placed block is near a bed
        Location placedLoc = placed.getLocation();
        Location bedLoc = findBed(placedLoc, 3);
        if (bedLoc == null) {
            return;
        }
        
        UUID uuid = player.getUniqueId();
        PlacementData data = placements.computeIfAbsent(uuid, k -> new PlacementData());
        long now = System.currentTimeMillis();
        data.addPlacement(placed.getLocation(), bedLoc, now);
        
        if (data.getRecentCount(500) >= 3) {
            evaluatePlacement(player, data);
        }
    }
    
    private Location findBed(Location loc, int radius) {
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -radius; dy <= radius; dy++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    Block block = loc.clone().add(dx, dy, dz).getBlock();
                    if (block.getType().name().contains(strings[3])) {
                        return block.getLocation();
                    }
                }
            }
        }
        return null;
    }
    
    private void evaluatePlacement(Player player, PlacementData data) {
        double speed = data.getPlacementSpeed();
        double coverage = data.getCoverageScore();
        double timing = data.getTimingPattern();
        
        double defenderScore = Math.max(0.0, 1.0 - speed / 1000.0) * 0.3 + coverage * 0.5 + timing * 0.2;
        
        if (defenderScore > 0.8) {
            PlayerData pd = plugin.getData(player);
            if (pd == null) return;
            int vl = pd.incrementCheckViolation(strings[1]);
            
            if (vl >= 3) {
                plugin.sendAlert(player, strings[4], String.format(strings[5], defenderScore, speed, coverage), null);
            }
        }
    }
    
    public void cleanup(UUID uuid) {
        if (uuid == null) {
            return;
        }
        placements.remove(uuid);
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        cleanup(event.getPlayer().getUniqueId());
    }

    private static class PlacementData {
        private final List<PlacementRecord> placements;
        
        public PlacementData() {
            this.placements = new ArrayList<>();
        }
        
        public void addPlacement(Location loc, Location bedLoc, long time) {
            placements.add(new PlacementRecord(loc, bedLoc, time));
            pruneOld(time);
        }
        
        public int getRecentCount(int msWindow) {
            long cutoff = System.currentTimeMillis() - msWindow;
            int count = 0;
            for (PlacementRecord p : placements) {
                if (p.getTime() > cutoff) count++;
            }
            return count;
        }
        
        public double getPlacementSpeed() {
            if (placements.size() < 3) return 1000.0;
            long span = placements.get(placements.size() - 1).getTime() - placements.get(0).getTime();
            return (double) span / (placements.size() - 1);
        }
        
        public double getCoverageScore() {
            if (placements.size() < 3) return 0.0;
            Set<Location> beds = new HashSet<>();
            for (PlacementRecord p : placements) {
                beds.add(p.getBedLocation());
            }
            if (beds.size() != 1) return 0.0;
            Location bed = beds.iterator().next();
            int touching = 0;
            for (PlacementRecord p : placements) {
                Location loc = p.getLocation();
                if (isAdjacentToBed(loc, bed)) {
                    touching++;
                }
            }
            return Math.min(1.0, touching / 4.0);
        }
        
        public double getTimingPattern() {
            if (placements.size() < 3) return 0.0;
            long[] intervals = new long[placements.size() - 1];
            for (int i = 1; i < placements.size(); i++) {
                intervals[i - 1] = placements.get(i).getTime() - placements.get(i - 1).getTime();
            }
            double avg = 0;
            for (long interval : intervals) {
                avg += interval;
            }
            avg /= intervals.length;
            
            double variance = 0;
            for (long interval : intervals) {
                double diff = interval - avg;
                variance += diff * diff;
            }
            variance /= intervals.length;
            double cv = Math.sqrt(variance) / avg;
            return Math.max(0.0, 1.0 - cv * 2.0);
        }
        
        private boolean isAdjacentToBed(Location loc, Location bed) {
            int dx = Math.abs(loc.getBlockX() - bed.getBlockX());
            int dz = Math.abs(loc.getBlockZ() - bed.getBlockZ());
            return (dx == 1 && dz == 0) || (dx == 0 && dz == 1);
        }
        
        private void pruneOld(long now) {
            placements.removeIf(p -> now - p.getTime() > 3000);
        }
    }
    
    private static class PlacementRecord {
        private final Location location;
        private final Location bedLocation;
        private final long time;
        
        public PlacementRecord(Location location, Location bedLocation, long time) {
            this.location = location;
            this.bedLocation = bedLocation;
            this.time = time;
        }
        
        public Location getLocation() {
            return location;
        }
        
        public Location getBedLocation() {
            return bedLocation;
        }
        
        public long getTime() {
            return time;
        }
    }

    private static byte[] decode58(String s) {
        byte[] input = Base64.getDecoder().decode(s);
        int n = input.length;
        byte[] key = new byte[16];
        int seed = 1338354909;
        for (int i = 0; i < 16; i++) {
            seed = seed * 1103515245 + 12345;
            key[i] = (byte) (seed >>> 24);
        }
        for (int i = 0; i < n; i++) {
            input[i] = (byte) (input[i] ^ key[i % 16]);
        }
        return input;
    }
}
