package anticheat;

import com.alpha.ghostac.Main;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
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
import org.bukkit.event.player.PlayerQuitEvent;

public class FastPlaceListener implements Listener {
    private final Main plugin;
    private final Map<UUID, PlacementData> placementData;

    public FastPlaceListener(Main plugin) {
        this.plugin = plugin;
        this.placementData = new ConcurrentHashMap<>();
    }

    /**
     * Handles block place events and analyzes recent placement patterns
     */
    @EventHandler
    public void onBlockPlace(BlockPlaceEvent event) {
        if (!plugin.isCheckEnabled(encodedStrings[0], encodedStrings[1])) return;

        Player player = event.getPlayer();
        if (player.hasPermission(encodedStrings[2])) return;

        Block placedBlock = event.getBlock();
        Material type = placedBlock.getType();

        // Check if this is a tracked block type
        if (!isScaffoldBlock(type)) return;

        UUID uuid = player.getUniqueId();
        PlacementData data = placementData.computeIfAbsent(uuid, k -> new PlacementData());

        long currentTime = System.currentTimeMillis();
        Location placeLocation = placedBlock.getLocation();

        // Add to placement history
        data.addBlock(placeLocation, currentTime, type);

        // Analyze patterns
        if (data.getRecentCount(500) >= 4) {
            evaluatePlacement(player, data);
        }
    }

    /**
     * Checks whether the block type is one of the tracked types
     */
    private boolean isScaffoldBlock(Material type) {
        return type == Material.OBSIDIAN ||
                type == Material.COBWEB ||
                type == Material.STONE ||
                type == Material.BEDROCK;
    }

    /**
     * Evaluates the placement pattern and flags the player if needed
     */
    private void evaluatePlacement(Player player, PlacementData data) {
        // Pillar pattern lowers the buffer instead of flagging
        if (data.isPillarPattern(player.getLocation())) {
            PlayerData pd = plugin.getData(player);
            if (pd != null) {
                pd.decrementBuffer(encodedStrings[3], Double.longBitsToDouble(0xcd7af1f376bc779bL ^ 0xf292f1f376bc779bL));
            }
            return;
        }

        // Check for rapid uniform placement
        double speed = data.getPlacementSpeed();
        double pattern = data.getPatternScore();
        double accuracy = data.getTargetAccuracy();

        // Normalize the average interval so faster placement scores closer to 1
        double speedScore = Math.max(0.0, 1.0 - speed / 1000.0);

        double trapScore = speedScore * Double.longBitsToDouble(0x53e186d561e5ffbcL ^ 0x6c32b5e652d6cc8fL) +
                pattern * Double.longBitsToDouble(0xae8ac092b29cd559L ^ 0x9153590b2b054cc3L) +
                accuracy * Double.longBitsToDouble(0xbf8c7b1017622b4bL ^ 0x805f482324511878L);

        // Flag when the score exceeds the threshold and another player is nearby
        if (trapScore > Double.longBitsToDouble(0x6a4e417fd3b48d69L ^ 0x55a6417fd3b48d69L) && data.hasNearbyTarget(player)) {
            PlayerData pd = plugin.getData(player);
            if (pd == null) return;

            int level = pd.incrementCheckViolation(encodedStrings[1]);
            if (level >= 3) {
                plugin.sendAlert(player, encodedStrings[3],
                        String.format(encodedStrings[4], trapScore, speed, pattern),
                        null);
            }
        }
    }

    public void cleanup(UUID uuid) {
        if (uuid == null) return;
        placementData.remove(uuid);
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        cleanup(event.getPlayer().getUniqueId());
    }

    private static class PlacementData {
        private final List<PlacedBlock> placedBlocks;

        public PlacementData() {
            this.placedBlocks = new ArrayList<>();
        }

        public void addBlock(Location loc, long time, Material type) {
            placedBlocks.add(new PlacedBlock(loc, time, type));
            pruneOldBlocks(time);
        }

        public int getRecentCount(int milliseconds) {
            long threshold = System.currentTimeMillis() - milliseconds;
            int count = 0;
            for (PlacedBlock b : placedBlocks) {
                if (b.getTime() > threshold) count++;
            }
            return count;
        }

        public double getPlacementSpeed() {
            if (placedBlocks.size() < 3) return Double.longBitsToDouble(0xc02707f9e3983f4aL ^ 0x80a847f9e3983f4aL);
            long overallTime = placedBlocks.get(placedBlocks.size() - 1).getTime() -
                    placedBlocks.get(0).getTime();
            return (double) overallTime / (placedBlocks.size() - 1);
        }

        public double getPatternScore() {
            if (placedBlocks.size() < 4) return 0.0;

            int columnCount = 0;
            int stairCount = 0;

            for (int i = 1; i < placedBlocks.size(); i++) {
                Location prev = placedBlocks.get(i - 1).getLocation();
                Location curr = placedBlocks.get(i).getLocation();

                // Check for vertical column
                if (prev.getBlockX() == curr.getBlockX() &&
                        prev.getBlockZ() == curr.getBlockZ()) columnCount++;

                // Check for horizontal placement
                else if (prev.getBlockY() == curr.getBlockY()) stairCount++;
            }

            return (double) (columnCount + stairCount) /
                    (placedBlocks.size() - 1);
        }

        public double getTargetAccuracy() {
            if (placedBlocks.size() < 3) return 0.0;

            Location target = getCenter();
            double avgDistance = 0.0;

            for (PlacedBlock block : placedBlocks) {
                if (LocationWorlds.sameWorld(block.getLocation(), target)) {
                    avgDistance += block.getLocation().distance(target);
                }
            }

            avgDistance /= placedBlocks.size();
            return Math.max(0,
                    1.0 - avgDistance / Double.longBitsToDouble(0x535a0139930f3b9eL ^ 0x134e0139930f3b9eL));
        }

        public boolean isPillarPattern(Location playerLoc) {
            if (placedBlocks.size() < 3 || playerLoc == null) return false;

            int pillarCount = 0;
            int playerProximity = 0;
            int verticalSteps = 0;

            for (int i = 0; i < placedBlocks.size(); i++) {
                Location curr = placedBlocks.get(i).getLocation();

                // Check vertical alignment
                if (curr.getBlockX() == placedBlocks.get(0).getLocation().getBlockX() &&
                        curr.getBlockZ() == placedBlocks.get(0).getLocation().getBlockZ()) {
                    pillarCount++;
                }

                // Check player proximity
                if (Math.abs(curr.getX() + Double.longBitsToDouble(0x1ca5b6aecfccf443L ^ 0x2345b6aecfccf443L) - playerLoc.getX()) <
                        Double.longBitsToDouble(0xc55eb7f03a600a28L ^ 0xfaacd1965c066c4eL) &&
                        Math.abs(curr.getZ() + Double.longBitsToDouble(0x59ca68af2dfad5eL ^ 0x3a7ca68af2dfad5eL) - playerLoc.getZ()) <
                                Double.longBitsToDouble(0x12e97a736f9f2f0bL ^ 0x2d1b1c1509f9496dL)) {
                    playerProximity++;
                }

                // Check previous block distance
                if (i > 0) {
                    Location prev = placedBlocks.get(i - 1).getLocation();
                    if (prev.getBlockX() == curr.getBlockX() &&
                            prev.getBlockZ() == curr.getBlockZ() &&
                            Math.abs(prev.getBlockY() - curr.getBlockY()) <= 1) {
                        verticalSteps++;
                    }
                }
            }

            return (double) pillarCount / placedBlocks.size() >= Double.longBitsToDouble(0xd7d4c6adcea8ca08L ^ 0xe83cc6adcea8ca08L) &&
                    (double) playerProximity / placedBlocks.size() >= Double.longBitsToDouble(0x6d4e707324f2999eL ^ 0x52a6707324f2999eL) &&
                    verticalSteps >= placedBlocks.size() - 2;
        }

        public boolean hasNearbyTarget(Player player) {
            if (player == null || placedBlocks.isEmpty()) return false;

            Location center = getCenter();

            for (Player nearby : player.getWorld().getPlayers()) {
                if (!nearby.equals(player) && nearby.isOnline() && !nearby.isDead()) {
                    if (PlayerStates.isCreativeOrSpectator(nearby)) continue;
                    if (LocationWorlds.sameWorld(nearby.getLocation(), center) &&
                            nearby.getLocation().distanceSquared(center) <= Double.longBitsToDouble(0x2a6e01ca803a7c5L ^ 0x4296e01ca803a7c5L)) {
                        return true;
                    }
                }
            }
            return false;
        }

        private Location getCenter() {
            double x = 0, y = 0, z = 0;
            for (PlacedBlock block : placedBlocks) {
                Location loc = block.getLocation();
                x += loc.getX();
                y += loc.getY();
                z += loc.getZ();
            }
            return new Location(placedBlocks.get(0).getLocation().getWorld(),
                    x / placedBlocks.size(),
                    y / placedBlocks.size(),
                    z / placedBlocks.size());
        }

        private void pruneOldBlocks(long currentTime) {
            placedBlocks.removeIf(block -> currentTime - block.getTime() > 2000);
        }
    }

    private static class PlacedBlock {
        private final Location location;
        private final long time;
        private final Material type;

        public PlacedBlock(Location location, long time, Material type) {
            this.location = location;
            this.time = time;
            this.type = type;
        }

        public Location getLocation() {
            return location;
        }

        public long getTime() {
            return time;
        }

        public Material getType() {
            return type;
        }
    }

    private static final String[] encodedStrings = new String[]{
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8)
    };

    /**
     * Decodes a Base64 string XORed with a generated 16-byte mask
     */
    private static byte[] decodeBytes(String input) {
        byte[] data = Base64.getDecoder().decode(input);
        int size = data.length;

        // Generate 16-byte decryption key
        byte[] mask = new byte[16];
        int state = 0x4BE415FE;
        for (int idx = 0; idx < mask.length; idx++) {
            state = state * 0x41C64E6D + 0x3039;
            mask[idx] = (byte)(state >>> 24);
        }

        // Decode bytes using XOR with rotating mask
        for (int pos = 0; pos < size; pos++) {
            int maskIndex = pos % mask.length;
            data[pos] = (byte)(data[pos] ^ mask[maskIndex]);
        }

        return data;
    }
}
