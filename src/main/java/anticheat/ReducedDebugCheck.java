package anticheat;

import com.alpha.ghostac.Main;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class ReducedDebugCheck implements Listener {

    private final Main plugin;
    private final Set<UUID> flaggedPlayers = ConcurrentHashMap.newKeySet();
    private final Map<UUID, Integer> probeCounts = new ConcurrentHashMap<>();

    private static final String[] strings = new String[]{
            new String(decryptBytes(""), StandardCharsets.UTF_8),
            new String(decryptBytes(""), StandardCharsets.UTF_8),
            new String(decryptBytes(""), StandardCharsets.UTF_8),
            new String(decryptBytes(""), StandardCharsets.UTF_8),
            new String(decryptBytes(""), StandardCharsets.UTF_8),
            new String(decryptBytes(""), StandardCharsets.UTF_8)
    };

    public ReducedDebugCheck(Main plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        if (!plugin.isCheckEnabled(strings[0], strings[1])) return;

        Player player = event.getPlayer();
        if (!player.hasPermission(strings[2])) {
            scheduleProbe(player);
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        if (!plugin.isCheckEnabled(strings[0], strings[1])) return;
        UUID uuid = event.getPlayer().getUniqueId();
        flaggedPlayers.remove(uuid);
        probeCounts.remove(uuid);
    }

    private void scheduleProbe(Player player) {
        try {
            boolean hasReducedDebug = player.isOp() || player.hasPermission(strings[2]);
            if (hasReducedDebug) return;

            PlayerData data = plugin.getData(player);
            if (data == null) return;

            // Probe the player 40 ticks after joining
            AsyncTasks.runForEntityLater(plugin, player, () -> {
                if (!player.isOnline()) return;

                try {
                    boolean hasF3BDisabled = hasStablePing(player);

                    if (hasF3BDisabled) {
                        flaggedPlayers.add(player.getUniqueId());
                        int probes = probeCounts.getOrDefault(player.getUniqueId(), 0) + 1;
                        probeCounts.put(player.getUniqueId(), probes);

                        if (probes > 3) {
                            data.incrementBuffer(strings[3], 2.0);
                            data.registerSignal(strings[4], 1.5, System.currentTimeMillis());

                            if (data.getBuffer(strings[3]) > 6.0) {
                                plugin.sendAlert(player, strings[3], strings[5], null);
                                data.setBuffer(strings[3], 3.0);
                            }
                        }
                    } else {
                        probeCounts.put(player.getUniqueId(), 0);
                        data.decrementBuffer(strings[3], 0.5);
                    }
                } catch (RuntimeException probeError) {
                    plugin.getLogger().fine("Reduced debug probe failed for " + player.getUniqueId() + ": " + probeError.getMessage());
                }
            }, 40L);
        } catch (RuntimeException scheduleError) {
            plugin.getLogger().fine("Unable to schedule reduced debug probe for " + player.getUniqueId() + ": " + scheduleError.getMessage());
        }
    }

    // Low ping variance combined with low ping is treated as a positive probe
    private boolean hasStablePing(Player player) {
        try {
            PlayerData data = plugin.getData(player);
            if (data == null) return false;

            double pingVariance = data.getPingVariance();
            return (int) pingVariance < 5 && data.getPing() < 100;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean hasReducedDebug(UUID uuid) {
        return flaggedPlayers.contains(uuid);
    }

    // Base64-decodes and XORs with a 16-byte keystream from a linear congruential generator
    private static byte[] decryptBytes(String encoded) {
        byte[] data = Base64.getDecoder().decode(encoded);
        byte[] key = new byte[16];
        int seed = 1657442357;
        for (int i = 0; i < key.length; i++) {
            seed = seed * 1103515245 + 12345;
            key[i] = (byte)(seed >>> 24);
        }
        for (int i = 0; i < data.length; i++) {
            data[i] ^= key[i % key.length];
        }
        return data;
    }
}
