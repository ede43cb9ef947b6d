package anticheat;

import com.alpha.ghostac.Main;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;

public class AutoClickListener implements Listener {
    
    private final Main plugin;
    private final Map<UUID, CpsData> cpsDataByPlayer;
    

    private boolean enabled;
    private int maxCps;
    private int windowMs;
    private boolean staffWarnEnabled;
    

    private volatile boolean pausedDueToLowTps = false;

    private double tpsPauseThreshold;
    private double tpsResumeThreshold;
    
    private static class CpsData {
        private final List<Long> highCpsTimes = new ArrayList<>();
        private long lastStaffWarning = 0;
        
        void addHighCPSRecord(long now) {
            highCpsTimes.add(now);
            removeOldRecords(now - 15000);
        }
        
        void removeOldRecords(long cutoff) {
            highCpsTimes.removeIf(t -> t < cutoff);
        }
        
        long getHighCPSDuration(long now, int windowMs) {
            removeOldRecords(now - 15000);
            if (highCpsTimes.isEmpty()) return 0;
            return now - highCpsTimes.get(0);
        }
        
        boolean hasWarnedStaffRecently(long now, long cooldown) {
            return now - lastStaffWarning < cooldown;
        }
        
        void setLastStaffWarning(long now) {
            this.lastStaffWarning = now;
        }
    }
    
    public AutoClickListener(Main plugin) {
        this.plugin = plugin;
        this.cpsDataByPlayer = new ConcurrentHashMap<>();
        loadConfig();
        AsyncTasks.runTimer(plugin, this::checkTps, 20L, 20L);
    }
    
    private void loadConfig() {
        this.enabled = plugin.getConfig().getBoolean(messages[0], true);
        this.maxCps = plugin.getConfig().getInt(messages[1], 20);
        this.windowMs = plugin.getConfig().getInt(messages[2], 3) * 1000;
        this.staffWarnEnabled = plugin.getConfig().getBoolean(messages[3], true);
        this.tpsPauseThreshold = plugin.getConfig().getDouble(messages[4], Double.longBitsToDouble(0xa67827b4cf500f04L ^ 0xe65c27b4cf500f04L));
        this.tpsResumeThreshold = plugin.getConfig().getDouble(messages[5], Double.longBitsToDouble(0x31e0a57bd46ba2faL ^ 0x71c6a57bd46ba2faL));

        plugin.getConfig().set(messages[6], false);
        plugin.getConfig().set(messages[7], false);
    }
    
    public void reload() {
        loadConfig();
    }
    
    public boolean isPausedDueToLowTps() {
        return pausedDueToLowTps;
    }

    private void checkTps() {
        if (!enabled || plugin.getTpsMonitor() == null) {
            return;
        }
        
        double tps = plugin.getTpsMonitor().getTPS();
        
        if (!pausedDueToLowTps && tps < tpsPauseThreshold) {
            pausedDueToLowTps = true;
            plugin.getLogger().info("[GhostAC] AutoClicker alert paused due to server TPS (" + String.format(messages[8], tps) + ")");
        } else if (pausedDueToLowTps && tps >= tpsResumeThreshold) {
            pausedDueToLowTps = false;
            plugin.getLogger().info("[GhostAC] AutoClicker alert resumed due to server TPS (" + String.format(messages[8], tps) + ")");
        }
    }
    
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityDamage(EntityDamageByEntityEvent event) {
        if (!enabled) return;
        if (pausedDueToLowTps) return;
        
        Entity damager = event.getDamager();
        if (!(damager instanceof Player)) return;
        
        Player player = (Player) damager;
        PlayerData data = plugin.getData(player);
        if (data == null) return;
        
        int currentCPS = data.getCPS();
        UUID uuid = player.getUniqueId();
        
        CpsData cpsData = cpsDataByPlayer.computeIfAbsent(uuid, k -> new CpsData());
        long now = System.currentTimeMillis();
        
        if (currentCPS > maxCps) {
            cpsData.addHighCPSRecord(now);
        } else {
            cpsData.removeOldRecords(now - windowMs);
        }
        
        long highCPSDuration = cpsData.getHighCPSDuration(now, windowMs);
        
        if (highCPSDuration < windowMs) {
            return;
        }
        
        double bufferValue = data.getBuffer(messages[9]);
        boolean isRobotic = bufferValue >= Double.longBitsToDouble(0xfb325573760dd53fL ^ 0xbb2a5573760dd53fL);
        
        // The second buffer is only consulted when the first one is below its threshold
        if (!isRobotic) {
            double bufferValue2 = data.getBuffer(messages[10]);
            isRobotic = bufferValue2 >= Double.longBitsToDouble(0x69c1c3af6253393cL ^ 0x29e1c3af6253393cL);
        }
        
        if (!isRobotic && currentCPS < maxCps + 4) {
            return;
        }
        
        if (staffWarnEnabled && !cpsData.hasWarnedStaffRecently(now, 10000)) {
            String pattern = isRobotic ? messages[11] : messages[12];
            
            plugin.sendAlert(player, messages[9], String.format(messages[13], pattern, currentCPS, maxCps), null);
            
            cpsData.setLastStaffWarning(now);
        }
    }
    
    public void resetPlayerData(UUID uuid) {
        cpsDataByPlayer.remove(uuid);
    }
    
    public void resetAllData() {
        cpsDataByPlayer.clear();
    }
    


    private static final String[] messages = {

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

    private static byte[] decodeString(String s) {
        byte[] decoded = Base64.getDecoder().decode(s);
        int len = decoded.length;
        byte[] k = new byte[16];
        int seed = 397165852;
        for (int i = 0; i < 16; i++) {
            seed = seed * 1103515245 + 12345;
            k[i] = (byte) (seed >>> 24);
        }
        for (int i = 0; i < len; i++) {
            decoded[i] = (byte) (decoded[i] ^ k[i % 16]);
        }
        return decoded;
    }
}
