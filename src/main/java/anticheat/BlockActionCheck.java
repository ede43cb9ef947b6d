package anticheat;

import com.alpha.ghostac.Main;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerInteractEvent;

public class BlockActionCheck extends AbstractCheck implements Listener {

    private final Main plugin;
    private final Map<UUID, Long> lastInteractTimes = new ConcurrentHashMap<>();
    private final Map<UUID, Long> lastBreakTimes = new ConcurrentHashMap<>();
    private final Map<UUID, Long> lastPlaceTimes = new ConcurrentHashMap<>();
    private final Map<UUID, Deque<Long>> interactHistory = new ConcurrentHashMap<>();
    private final Map<UUID, Deque<Long>> breakHistory = new ConcurrentHashMap<>();
    private final Map<UUID, Deque<Long>> placeHistory = new ConcurrentHashMap<>();
    private final Map<UUID, Deque<org.bukkit.Location>> placeLocations = new ConcurrentHashMap<>();
    private static final long interactDelayMs = 18;
    private static final long breakDelayMs = 35;
    private static final long placeDelayMs = 90;
    private static final int maxHistorySize = 20;
    private static double interactThresholdCps;
    private static double breakThresholdCps;
    private static double placeThresholdCps;

    private static final String[] checkStrings = {
            new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)
    };

    public BlockActionCheck(Main plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getCheckName() {
        return checkStrings[0];
    }

    @Override
    public String getCategory() {
        return checkStrings[1];
    }

    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        if (!plugin.isAnticheatEnabled()) return;
        if (!plugin.isCheckEnabled(checkStrings[1], checkStrings[2])) return;

        Player player = event.getPlayer();
        if (!PlayerStates.isSurvival(player)) return;
        if (player.isGliding()) return; 

        UUID uuid = player.getUniqueId();
        long now = System.currentTimeMillis();
        long lastInteractTime = lastInteractTimes.getOrDefault(uuid, 0L);

        if (now - lastInteractTime < interactDelayMs) {
            Deque<Long> history = interactHistory.computeIfAbsent(uuid, k -> new ConcurrentLinkedDeque<>());
            history.addLast(now);
            while (history.size() > maxHistorySize) {
                history.removeFirst();
            }

            double cps = clickRate(history);
            if (cps > 18.0) {
                PlayerData data = plugin.getData(player);
                if (data != null) {
                    data.incrementBuffer(checkStrings[3], 1.0);
                    if (data.getBuffer(checkStrings[3]) > 8.0) {
                        plugin.sendAlert(player, checkStrings[3], String.format(checkStrings[4], cps), event);
                        data.setBuffer(checkStrings[3], 3.0);
                        event.setCancelled(true); 
                    }
                }
            }
        } else {
            PlayerData data = plugin.getData(player);
            if (data != null) {
                data.decrementBuffer(checkStrings[3], 0.1);
            }
        }

        lastInteractTimes.put(uuid, now);
    }

    @EventHandler
    public void onBlockBreak(BlockBreakEvent event) {
        if (!plugin.isAnticheatEnabled()) return;
        if (!plugin.isCheckEnabled(checkStrings[1], checkStrings[2])) return;

        Player player = event.getPlayer();
        if (!PlayerStates.isSurvival(player)) return;

        UUID uuid = player.getUniqueId();
        long now = System.currentTimeMillis();
        long lastBreakTime = lastBreakTimes.getOrDefault(uuid, 0L);
        long delay = now - lastBreakTime;

        if (delay < breakDelayMs) {
            Deque<Long> history = breakHistory.computeIfAbsent(uuid, k -> new ConcurrentLinkedDeque<>());
            history.addLast(now);
            while (history.size() > maxHistorySize) {
                history.removeFirst();
            }

            double cps = clickRate(history);
            if (cps > 16.0) {
                PlayerData data = plugin.getData(player);
                if (data != null) {
                    data.incrementBuffer(checkStrings[3], 1.2);
                    if (data.getBuffer(checkStrings[3]) > 8.0) {
                        plugin.sendAlert(player, checkStrings[3], String.format(checkStrings[5], cps), event);
                        data.setBuffer(checkStrings[3], 3.0);
                        event.setCancelled(true);
                    }
                }
            }
        }

        lastBreakTimes.put(uuid, now);
    }

    @EventHandler
    public void onBlockPlace(BlockPlaceEvent event) {
        if (!plugin.isAnticheatEnabled()) return;
        if (!plugin.isCheckEnabled(checkStrings[1], checkStrings[2])) return;

        Player player = event.getPlayer();
        if (!PlayerStates.isSurvival(player)) return;

        UUID uuid = player.getUniqueId();
        long now = System.currentTimeMillis();
        long lastPlaceTime = lastPlaceTimes.getOrDefault(uuid, 0L);
        long delay = lastPlaceTime == 0 ? Long.MAX_VALUE : now - lastPlaceTime;

        Deque<Long> history = placeHistory.computeIfAbsent(uuid, k -> new ConcurrentLinkedDeque<>());
        Deque<org.bukkit.Location> locations = placeLocations.computeIfAbsent(uuid, k -> new ConcurrentLinkedDeque<>());

        if (delay <= placeDelayMs) {
            history.addLast(now);
            while (history.size() > maxHistorySize) {
                history.removeFirst();
            }

            locations.addLast(event.getBlock().getLocation().clone());
            while (locations.size() > maxHistorySize) {
                locations.removeFirst();
            }

            double cps = clickRate(history);
            if (cps > 12.0) {
                PlayerData data = plugin.getData(player);
                if (data != null) {
                    boolean isPillarBuild = isPillarBuild(player, locations);

                    /*  False-positive guard (pillar builds)
                     * Building a pillar below a rate of 18 is treated as legitimate
                     * and lowers the buffer instead of raising it.
                     */
                    if (isPillarBuild && cps < 18.0) {
                        data.decrementBuffer(checkStrings[3], 0.25);
                    } else {
                        data.incrementBuffer(checkStrings[3], cps >= 18.0 ? 2.0 : 1.6);

                        if (data.getBuffer(checkStrings[3]) > 8.0) {
                            plugin.sendAlert(player, checkStrings[3], String.format(checkStrings[6], cps), event);
                            data.setBuffer(checkStrings[3], 3.0);
                            event.setCancelled(true);
                        }
                    }
                }
            }
        } else {
            history.clear();
            locations.clear();
            PlayerData data = plugin.getData(player);
            if (data != null) {
                data.decrementBuffer(checkStrings[3], 0.2);
            }
        }

        lastPlaceTimes.put(uuid, now);
    }

    private boolean isPillarBuild(Player player, Deque<org.bukkit.Location> locations) {
        if (player == null || locations == null || locations.size() < 3) return false;

        int sameXZ = 0;
        int aheadCount = 0;
        int verticalTransitions = 0;

        org.bukkit.Location first = locations.peekFirst();
        org.bukkit.Location prev = null;

        for (org.bukkit.Location loc : locations) {
            if (first != null && loc.getBlockX() == first.getBlockX() && loc.getBlockZ() == first.getBlockZ()) {
                sameXZ++;
            }

            // Count blocks whose center lies close to the player's horizontal position
            double dx = Math.abs(loc.getX() + 0.5 - player.getLocation().getX());
            double dz = Math.abs(loc.getZ() + 0.5 - player.getLocation().getZ());
            if (dx < 1.2 && dz < 1.2) aheadCount++;

            if (prev != null && prev.getBlockX() == loc.getBlockX() && prev.getBlockZ() == loc.getBlockZ()) {
                if (Math.abs(prev.getBlockY() - loc.getBlockY()) <= 1) verticalTransitions++;
            }
            prev = loc;
        }

        double xzRatio = sameXZ / (double) locations.size();
        double aheadRatio = aheadCount / (double) locations.size();

        // Pillar builds stay in one column under the player, who is looking down
        return xzRatio >= 0.7 && aheadRatio >= 0.7 && verticalTransitions >= (locations.size() - 2) && player.getLocation().getPitch() > 45.0f;
    }

    private double clickRate(Deque<Long> history) {
        if (history.size() < 3) return 0.0;

        List<Long> list = new ArrayList<>(history);
        long first = list.get(list.size() - 1);
        long last = list.get(0);
        long interval = first - last;

        if (interval == 0) return 0.0;

        return (double) (list.size() - 1) / (interval / 1000.0);
    }

    private double averageRate(Deque<Long> history) {
        if (history.size() < 3) return 0.0;

        List<Long> list = new ArrayList<>(history);
        long first = list.get(list.size() - 1);
        long last = list.get(0);
        long interval = first - last;

        if (interval <= 0) return 0.0;

        return (double) list.size() / (interval / 1.0E9);
    }

    @Override
    public void handleCheck(Player player, PlayerData data, Object event) {}

    public void cleanup(Player player) {
        UUID uuid = player.getUniqueId();
        lastInteractTimes.remove(uuid);
        lastBreakTimes.remove(uuid);
        lastPlaceTimes.remove(uuid);
        interactHistory.remove(uuid);
        breakHistory.remove(uuid);
        placeHistory.remove(uuid);
        placeLocations.remove(uuid);
    }

    private static byte[] decodeString(String obf) {
        byte[] decoded = Base64.getDecoder().decode(obf);
        int len = decoded.length;
        byte[] key = new byte[16];
        int seed = 2025603040;
        for (int i = 0; i < 16; i++) {
            seed = seed * 1103515245 + 12345;
            key[i] = (byte) (seed >>> 24);
        }
        byte[] result = new byte[len];
        for (int i = 0; i < len; i++) {
            result[i] = (byte) (decoded[i] ^ key[i % 16]);
        }
        return result;
    }
}
