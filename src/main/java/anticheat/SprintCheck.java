package anticheat;

import com.alpha.ghostac.Main;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerToggleSprintEvent;

public class SprintCheck implements Listener {
    private final Main plugin;
    private final Map<UUID, SprintData> sprintDataByPlayer;

    private static final String[] configStrings = {
        new String(decode8(""), StandardCharsets.UTF_8),
        new String(decode8(""), StandardCharsets.UTF_8),
        new String(decode8(""), StandardCharsets.UTF_8),
        new String(decode8(""), StandardCharsets.UTF_8),
        new String(decode8(""), StandardCharsets.UTF_8),
        new String(decode8(""), StandardCharsets.UTF_8),
        new String(decode8(""), StandardCharsets.UTF_8),
        new String(decode8(""), StandardCharsets.UTF_8),
        new String(decode8(""), StandardCharsets.UTF_8)
    };

    public SprintCheck(Main plugin) {
        this.plugin = plugin;
        this.sprintDataByPlayer = new ConcurrentHashMap<>();
    }

    @EventHandler
    public void onSprintToggle(PlayerToggleSprintEvent event) {
        if (!plugin.isCheckEnabled(configStrings[0], configStrings[1])) return;

        Player player = event.getPlayer();

        if (player.hasPermission(configStrings[2])) return;

        PlayerData data = plugin.getData(player);
        if (data == null) return;

        if (data.isMobile() || data.isLagSpiking() || data.isTeleportExempt()) return;

        if (data.hasOldCombatMechanics() || data.getPingVariance() > 35.0D) {
            data.decrementBuffer(configStrings[3], 0.45D);
            return;
        }

        if (data.getCPS() < 8) {
            data.decrementBuffer(configStrings[3], 0.45D);
            return;
        }

        UUID playerId = player.getUniqueId();
        SprintData sprintData = sprintDataByPlayer.computeIfAbsent(playerId, k -> new SprintData());

        long currentTime = System.currentTimeMillis();
        boolean isStarting = event.isSprinting();

        if (isStarting) {
            int stops = sprintData.getConsecutiveStops();
            long lastStopTime_check = sprintData.getLastStopTime();
            long timeSinceStop = currentTime - lastStopTime_check;

            // Any one of the three buffers above its threshold counts; later ones are only read if needed
            boolean hasCombatEvidence = data.getBuffer(configStrings[4]) > 4.0D
                    || data.getBuffer(configStrings[5]) > 5.0D
                    || data.getBuffer(configStrings[6]) > 4.0D;

            if (lastStopTime_check > 0 && timeSinceStop < 110 && stops >= 5 && hasCombatEvidence) {
                data.incrementBuffer(configStrings[3], 0.65D);
                data.registerSignal(configStrings[7], 0.45D, currentTime);
                double vl = data.getBuffer(configStrings[3]);
                if (vl > 14.0D) {
                    plugin.sendAlert(player, configStrings[3], String.format(configStrings[8], stops, timeSinceStop), event);
                    data.setBuffer(configStrings[3], 6.0D);
                    sprintData.setConsecutiveStops(0);
                }
            } else if (timeSinceStop > 600) {
                sprintData.setConsecutiveStops(0);
            } else {
                data.decrementBuffer(configStrings[3], 0.55D);
            }
            sprintData.setLastSprintTime(currentTime);
        } else {
            long lastSprintTime_check = sprintData.getLastSprintTime();
            long timeSinceLastSprint = currentTime - lastSprintTime_check;
            if (lastSprintTime_check > 0 && timeSinceLastSprint < 400) {
                sprintData.incrementConsecutiveStops();
            } else {
                sprintData.setConsecutiveStops(1);
            }
            sprintData.setLastStopTime(currentTime);
        }
    }

    public void cleanup(UUID playerId) {
        if (playerId == null) return;

        sprintDataByPlayer.remove(playerId);
    }

    private static class SprintData {
        private long lastSprintTime = 0L;
        private long lastStopTime = 0L;
        private int consecutiveStops = 0;
        public SprintData() { }
        public long getLastSprintTime() { return lastSprintTime; }
        public void setLastSprintTime(long time) {
            this.lastSprintTime = time;
        }
        public long getLastStopTime() { return lastStopTime; }
        public void setLastStopTime(long time) { this.lastStopTime = time; }
        public int getConsecutiveStops() { return consecutiveStops; }
        public void incrementConsecutiveStops() {
            this.consecutiveStops++;
        }
        public void setConsecutiveStops(int stops) {
            this.consecutiveStops = stops;
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        cleanup(event.getPlayer().getUniqueId());
    }

    // Base64-decodes and XORs with a 16-byte key generated by a linear congruential generator
    private static byte[] decode8(String s) {
        byte[] dec = Base64.getDecoder().decode(s);
        int n = dec.length;
        byte[] key = new byte[16];
        int x = -1348416544;
        for (int i = 0; i < 16; i++) {
            x = x * 1103515245 + 12345;
            key[i] = (byte) (x >>> 24);
        }
        for (int i = 0; i < n; i++) {
            dec[i] = (byte) (dec[i] ^ key[i % 16]);
        }
        return dec;
    }
}
