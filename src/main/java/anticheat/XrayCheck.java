package anticheat;

import com.alpha.ghostac.Main;

import java.util.ArrayDeque;
import java.util.Base64;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public class XrayCheck extends AbstractCheck implements Listener {
    private static final EnumSet<Material> oreMaterials = EnumSet.of(
            Material.DIAMOND_ORE,
            Material.DEEPSLATE_DIAMOND_ORE,
            Material.EMERALD_ORE,
            Material.DEEPSLATE_EMERALD_ORE,
            Material.GOLD_ORE,
            Material.DEEPSLATE_GOLD_ORE,
            Material.REDSTONE_ORE,
            Material.DEEPSLATE_REDSTONE_ORE,
            Material.LAPIS_ORE,
            Material.DEEPSLATE_LAPIS_ORE,
            Material.IRON_ORE,
            Material.DEEPSLATE_IRON_ORE,
            Material.COAL_ORE,
            Material.DEEPSLATE_COAL_ORE,
            Material.COPPER_ORE,
            Material.DEEPSLATE_COPPER_ORE,
            Material.NETHER_GOLD_ORE,
            Material.NETHER_QUARTZ_ORE,
            Material.ANCIENT_DEBRIS);
    private static final EnumSet<Material> rareOreMaterials = EnumSet.of(
            Material.DIAMOND_ORE,
            Material.DEEPSLATE_DIAMOND_ORE,
            Material.EMERALD_ORE,
            Material.DEEPSLATE_EMERALD_ORE,
            Material.ANCIENT_DEBRIS);

    private final Main plugin;
    private final Map<UUID, OreSession> sessions = new ConcurrentHashMap<>();
    private final Map<UUID, Map<String, Long>> placedBlocks = new ConcurrentHashMap<>();
    private final Map<UUID, Map<String, Long>> brokenBlocks = new ConcurrentHashMap<>();

    public XrayCheck(Main plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getCheckName() {
        return strings[0];
    }

    @Override
    public String getCategory() {
        return strings[1];
    }

    @Override
    public void handleCheck(Player player, PlayerData data, Object event) {
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        if (!plugin.isAnticheatEnabled()) {
            return;
        }
        Material type = event.getBlock().getType();
        if (rareOreMaterials.contains(type)) {
            placedBlocks.computeIfAbsent(event.getPlayer().getUniqueId(), key -> new ConcurrentHashMap<>())
                    .put(locationKey(event.getBlock().getLocation()), System.currentTimeMillis());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        if (!plugin.isAnticheatEnabled()
                || !plugin.isCheckEnabled(strings[1], strings[2])) {
            return;
        }

        Player player = event.getPlayer();
        if (!PlayerStates.isSurvival(player)) {
            return;
        }

        PlayerData data = plugin.getData(player);
        if (data == null) {
            return;
        }

        Block block = event.getBlock();
        Material type = block.getType();
        boolean ore = oreMaterials.contains(type);
        data.updateBlockCache(block.getLocation(), Material.AIR, false, false, false);
        recordBrokenBlock(player, block.getLocation());
        if (!ore) {
            data.addMinedBlock(type, false);
            return;
        }
        if (wasPlacedRecently(player, block.getLocation())) {
            return;
        }

        OreSession session = sessions.computeIfAbsent(player.getUniqueId(), ignored -> new OreSession());
        boolean hidden = isHiddenOre(block);
        boolean rare = rareOreMaterials.contains(type);
        int depthBucket = getDepthBucket(type, block.getY());
        int veinSize = rare ? getClusterSize(block) : 1;
        boolean newVein = rare && isNewRareVein(session, block.getLocation(), type);
        boolean natural = isExposedToAir(player, block.getLocation());

        session.totalOres++;
        if (hidden) {
            session.hiddenOres++;
        }
        if (rare) {
            session.rareOres++;
        }
        if (newVein) {
            session.rareVeins++;
        }
        if (depthBucket > 0) {
            session.depthMatches++;
        }
        session.depthSamples++;
        data.addMinedBlock(type, hidden);
        data.addBreakDirection(block.getLocation().add(0.5D, 0.5D, 0.5D).toVector()
                .subtract(player.getEyeLocation().toVector()).normalize());

        if (natural && !hidden) {
            data.decrementBuffer(strings[0], 0.55D);
            session.naturalStreak++;
            if (session.naturalStreak >= 4) {
                data.decrementBuffer(strings[0], 0.85D);
            }
            return;
        }

        session.naturalStreak = 0;
        checkHiddenRatio(player, data, session, hidden, event);
        checkRareOreRatio(player, data, session, event);
        checkLowLight(player, data, hidden, block, event);
        checkMiningAngle(player, data, hidden, block, event);
        checkPathVariance(player, data, session, block.getLocation(), hidden, event);
        checkDiamondFrequency(player, data, type, event);
        checkVeinSpacing(player, data, session, rare, hidden, natural, veinSize, block.getLocation(), event);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        cleanup(event.getPlayer());
    }

    private void checkHiddenRatio(Player player, PlayerData data, OreSession session, boolean hidden,
                                  BlockBreakEvent event) {
        if (!hidden || session.totalOres < 6) {
            return;
        }

        double hiddenRatio = (double) session.hiddenOres / session.totalOres;
        double xrayRatio = data.getXrayRatio();
        if (!(hiddenRatio > 0.72D && xrayRatio > 0.05D)) {
            data.decrementBuffer(strings[0], 0.08D);
            return;
        }

        data.incrementBuffer(strings[0], 1.4D);
        if (data.getBuffer(strings[0]) > 6.0D) {
            plugin.sendAlert(player, strings[0],
                    String.format(strings[3],
                            hiddenRatio,
                            session.totalOres,
                            xrayRatio),
                    event);
            data.setBuffer(strings[0], 2.5D);
        }
    }

    private void checkRareOreRatio(Player player, PlayerData data, OreSession session, BlockBreakEvent event) {
        if (session.depthSamples < 8) {
            return;
        }
        double ratio = (double) session.depthMatches / session.depthSamples;
        if (ratio <= 0.88D || session.rareOres < 4) {
            return;
        }

        data.incrementBuffer(strings[0], 0.8D);
        if (data.getBuffer(strings[0]) > 8.0D) {
            plugin.sendAlert(player, strings[0],
                    String.format(strings[4],
                            ratio,
                            session.rareOres),
                    event);
            data.setBuffer(strings[0], 3.0D);
        }
    }

    private void checkLowLight(Player player, PlayerData data, boolean hidden, Block block, BlockBreakEvent event) {
        if (!hidden || player.hasPotionEffect(PotionEffectType.NIGHT_VISION)) {
            return;
        }
        if (block.getLightLevel() != 0) {
            return;
        }

        data.incrementBuffer(strings[0], 0.9D);
        if (data.getBuffer(strings[0]) <= 5.0D) {
            return;
        }

        plugin.sendAlert(player, strings[0], strings[5], event);
        data.setBuffer(strings[0], 2.0D);
    }

    private void checkMiningAngle(Player player, PlayerData data, boolean hidden, Block block, BlockBreakEvent event) {
        if (!hidden) {
            return;
        }

        Location eye = player.getEyeLocation();
        Vector viewing = eye.getDirection().normalize();
        Vector toOre = block.getLocation().add(0.5D, 0.5D, 0.5D).toVector()
                .subtract(eye.toVector()).normalize();
        double dot = viewing.dot(toOre);
        data.addMiningAngle(dot);
        if (dot > 0.985D && data.getMiningAngles().size() >= 8) {
            long precise = data.getMiningAngles().stream().filter(angle -> angle > 0.982D).count();
            if (precise >= 6L) {
                data.incrementBuffer(strings[0], 1.0D);
                if (data.getBuffer(strings[0]) > 7.0D) {
                    plugin.sendAlert(player, strings[0],
                            String.format(strings[6], dot, precise),
                            event);
                    data.setBuffer(strings[0], 3.0D);
                }
            }
        }
    }

    private void checkPathVariance(Player player, PlayerData data, OreSession session, Location oreLoc, boolean hidden,
                                   BlockBreakEvent event) {
        if (!hidden) {
            session.lastOreLocation = oreLoc.clone();
            return;
        }

        if (session.lastOreLocation != null
                && !LocationWorlds.sameWorld(session.lastOreLocation, oreLoc)) {
            session.orePathDistances.clear();
            session.lastOreLocation = oreLoc.clone();
            return;
        }

        if (session.lastOreLocation != null) {
            double distance = session.lastOreLocation.distance(oreLoc);
            session.orePathDistances.addLast(distance);
            while (session.orePathDistances.size() > 10) {
                session.orePathDistances.pollFirst();
            }

            if (session.orePathDistances.size() >= 5) {
                double sum = 0.0D;
                for (double value : session.orePathDistances) {
                    sum += value;
                }
                double avg = sum / session.orePathDistances.size();
                double variance = 0.0D;
                for (double value : session.orePathDistances) {
                    variance += (value - avg) * (value - avg);
                }
                variance /= session.orePathDistances.size();
                // Evenly spaced, long jumps between hidden ores suggest a straight path to known targets
                if (avg > 10.0D && variance < 6.0D) {
                    data.incrementBuffer(strings[0], 1.1D);
                    if (data.getBuffer(strings[0]) > 7.5D) {
                        plugin.sendAlert(player, strings[0],
                                String.format(strings[7], avg, variance),
                                event);
                        data.setBuffer(strings[0], 3.0D);
                    }
                }
            }
        }

        session.lastOreLocation = oreLoc.clone();
    }

    private void checkDiamondFrequency(Player player, PlayerData data, Material type, BlockBreakEvent event) {
        if (type != Material.DIAMOND_ORE
                && type != Material.DEEPSLATE_DIAMOND_ORE
                && type != Material.EMERALD_ORE
                && type != Material.DEEPSLATE_EMERALD_ORE
                && type != Material.ANCIENT_DEBRIS) {
            return;
        }

        int strongFinds = data.getDiamondsMinedInLastWindow(300000L);
        if (strongFinds < 10) {
            return;
        }

        data.incrementBuffer(strings[0], 1.3D);
        if (data.getBuffer(strings[0]) > 8.5D) {
            plugin.sendAlert(player, strings[0],
                    String.format(strings[8], strongFinds),
                    event);
            data.setBuffer(strings[0], 3.5D);
        }
    }

    private boolean isHiddenOre(Block block) {
        for (BlockFace face : new BlockFace[] { BlockFace.UP, BlockFace.DOWN, BlockFace.NORTH, BlockFace.SOUTH,
                BlockFace.EAST, BlockFace.WEST }) {
            Block relative = block.getRelative(face);
            Material material = relative.getType();
            if (material == Material.AIR || relative.isLiquid() || relative.isPassable()) {
                return false;
            }
        }
        return true;
    }

    private int getDepthBucket(Material material, int y) {
        String name = material.name();
        if (name.contains(strings[9])) {
            return y >= 8 && y <= 22 ? 1 : 0;
        }
        if (name.contains(strings[10])) {
            return y <= -40 ? 1 : 0;
        }
        if (name.contains(strings[11])) {
            return y >= -16 && y <= 96 ? 1 : 0;
        }
        if (name.contains(strings[12])) {
            return y <= -20 ? 1 : 0;
        }
        if (name.contains(strings[13])) {
            return y >= -32 && y <= 32 ? 1 : 0;
        }
        if (name.contains(strings[14])) {
            return y >= -64 && y <= 32 ? 1 : 0;
        }
        if (name.contains(strings[15])) {
            return y >= -64 && y <= 80 ? 1 : 0;
        }
        if (name.contains(strings[16])) {
            return y >= 0 ? 1 : 0;
        }
        if (name.contains(strings[17])) {
            return y >= -16 && y <= 112 ? 1 : 0;
        }
        if ((name.contains(strings[18])) || name.contains(strings[19])) {
            return y >= 10 && y <= 120 ? 1 : 0;
        }
        return -1;
    }

    public void cleanup(Player player) {
        sessions.remove(player.getUniqueId());
        placedBlocks.remove(player.getUniqueId());
        brokenBlocks.remove(player.getUniqueId());
    }

    private boolean wasPlacedRecently(Player player, Location location) {
        Map<String, Long> history = placedBlocks.get(player.getUniqueId());
        if (history == null) {
            return false;
        }
        long now = System.currentTimeMillis();
        history.entrySet().removeIf(entry -> now - entry.getValue() > 900000L);
        return history.containsKey(locationKey(location));
    }

    private void recordBrokenBlock(Player player, Location location) {
        Map<String, Long> history = brokenBlocks.computeIfAbsent(player.getUniqueId(), ignored -> new ConcurrentHashMap<>());
        long now = System.currentTimeMillis();
        history.put(locationKey(location), now);
        history.entrySet().removeIf(entry -> now - entry.getValue() > 180000L);
    }

    private boolean isExposedToAir(Player player, Location location) {
        int airCount = 0;
        int liquidCount = 0;
        Map<String, Long> recentBreaks = brokenBlocks.get(player.getUniqueId());
        long now = System.currentTimeMillis();
        for (int x = -2; x <= 2; x++) {
            for (int y = -2; y <= 2; y++) {
                for (int z = -2; z <= 2; z++) {
                    Location relative = location.clone().add(x, y, z);
                    Material material = relative.getBlock().getType();
                    if (material == Material.AIR
                            || material == Material.CAVE_AIR
                            || material == Material.VOID_AIR) {
                        // Air the player dug out recently does not count as natural exposure
                        String key = locationKey(relative);
                        if (recentBreaks == null || !recentBreaks.containsKey(key)
                                || now - recentBreaks.get(key) > 180000L) {
                            airCount++;
                        }
                    } else if (relative.getBlock().isLiquid()) {
                        liquidCount++;
                    }
                }
            }
        }
        return airCount >= 14 || liquidCount >= 6;
    }

    private boolean isNewRareVein(OreSession session, Location location, Material type) {
        Set<String> currentCluster = findCluster(location, type, 3);
        if (currentCluster.isEmpty()) {
            currentCluster.add(locationKey(location));
        }

        for (String key : currentCluster) {
            if (session.lastRareVeinCluster.contains(key)) {
                session.lastRareVeinCluster.addAll(currentCluster);
                return false;
            }
        }

        session.lastRareVeinCluster.clear();
        session.lastRareVeinCluster.addAll(currentCluster);
        return true;
    }

    private int getClusterSize(Block block) {
        Location location = block.getLocation();
        Material type = block.getType();
        return findCluster(location, type, 3).size();
    }

    private Set<String> findCluster(Location start, Material type, int limitRadius) {
        Set<String> visited = new HashSet<>();
        Queue<Location> queue = new ArrayDeque<>();
        queue.add(start.clone());
        while (!queue.isEmpty() && visited.size() < 64) {
            Location current = queue.poll();
            if (current == null || current.getWorld() == null || !current.getWorld().equals(start.getWorld())) {
                continue;
            }
            if (current.distanceSquared(start) > (double) (limitRadius * limitRadius)) {
                continue;
            }
            if (current.getBlock().getType() != type) {
                continue;
            }

            String key = locationKey(current);
            if (!visited.add(key)) {
                continue;
            }

            for (int x = -1; x <= 1; x++) {
                for (int y = -1; y <= 1; y++) {
                    for (int z = -1; z <= 1; z++) {
                        if (x == 0 && y == 0 && z == 0) {
                            continue;
                        }
                        queue.add(current.clone().add(x, y, z));
                    }
                }
            }
        }
        return visited;
    }

    private void checkVeinSpacing(Player player, PlayerData data, OreSession session, boolean rare,
                                  boolean hidden, boolean natural, int veinSize, Location location, BlockBreakEvent event) {
        if (!rare || natural) {
            return;
        }

        if (!hidden || session.rareVeins < 3) {
            data.decrementBuffer(strings[20], 0.12D);
            session.lastRareVeinLocation = location.clone();
            return;
        }

        double score = 0.7D;
        if (veinSize <= 2) {
            score += 0.35D;
        }
        if (session.lastRareVeinLocation != null
                && LocationWorlds.sameWorld(session.lastRareVeinLocation, location)) {
            double distance = session.lastRareVeinLocation.distance(location);
            session.rareVeinDistances.addLast(distance);
            while (session.rareVeinDistances.size() > 8) {
                session.rareVeinDistances.removeFirst();
            }
            if (session.rareVeinDistances.size() >= 3) {
                double avgDistance = session.rareVeinDistances.stream().mapToDouble(Double::doubleValue).average().orElse(0.0D);
                long fastTransitions = session.rareVeinDistances.stream().filter(value -> value > 8.0D).count();
                if (avgDistance > 7.0D && fastTransitions >= 2L) {
                    score += 0.85D;
                }
            }
        }
        data.incrementBuffer(strings[20], score);
        if (data.getBuffer(strings[20]) > 6.0D) {
            plugin.sendAlert(player, strings[0],
                    String.format(strings[21],
                            session.rareVeins,
                            veinSize,
                            natural),
                    event);
            data.setBuffer(strings[20], 2.5D);
        }
        session.lastRareVeinLocation = location.clone();
    }

    private String locationKey(Location location) {
        return location.getWorld().getName() + ":" + location.getBlockX() + ":" + location.getBlockY() + ":" + location.getBlockZ();
    }

    private static final class OreSession {
        int totalOres;
        int hiddenOres;
        int rareOres;
        int rareVeins;
        int depthMatches;
        int depthSamples;
        int naturalStreak;
        Location lastOreLocation;
        Location lastRareVeinLocation;
        ArrayDeque<Double> orePathDistances = new ArrayDeque<>();
        ArrayDeque<Double> rareVeinDistances = new ArrayDeque<>();
        Set<String> lastRareVeinCluster = new HashSet<>();

        private OreSession() {
        }
    }

    private static final String[] strings = new String[] {
        new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8),
        new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8),
        new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8),
        new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8),
        new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8),
        new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8),
        new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8),
        new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8),
        new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8),
        new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8),
        new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8),
        new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8),
        new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8),
        new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8),
        new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8),
        new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8),
        new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8),
        new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8),
        new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8),
        new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8),
        new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8),
        new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)
    };

    private static byte[] decodeString(String encoded) {
        byte[] encryptedArray = Base64.getDecoder().decode(encoded);
        byte[] keyArray = generateKey();
        for (int i = 0; i < encryptedArray.length; i++) {
            encryptedArray[i] ^= keyArray[i % keyArray.length];
        }
        return encryptedArray;
    }

    // 16-byte XOR key from a fixed-seed linear congruential generator
    private static byte[] generateKey() {
        int state = -1730186670;
        byte[] key = new byte[16];
        for (int i = 0; i < key.length; i++) {
            state = state * 1103515245 + 12345;
            key[i] = (byte) (state >>> 24);
        }
        return key;
    }
}
