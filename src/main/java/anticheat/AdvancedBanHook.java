package anticheat;

import com.alpha.ghostac.Main;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

import me.leoko.advancedban.manager.PunishmentManager;
import me.leoko.advancedban.utils.Punishment;
import me.leoko.advancedban.utils.PunishmentType;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class AdvancedBanHook {
    
    private static final AdvancedBanHook instance;
    private final Main plugin;
    private boolean available = false;
    // encoded strings, decoded at class load
    private static final String[] encodedStrings = {new String(obfuscatedGet(""), StandardCharsets.UTF_8), new String(obfuscatedGet(""), StandardCharsets.UTF_8), new String(obfuscatedGet(""), StandardCharsets.UTF_8), new String(obfuscatedGet(""), StandardCharsets.UTF_8), new String(obfuscatedGet(""), StandardCharsets.UTF_8), new String(obfuscatedGet(""), StandardCharsets.UTF_8), new String(obfuscatedGet(""), StandardCharsets.UTF_8), new String(obfuscatedGet(""), StandardCharsets.UTF_8), new String(obfuscatedGet(""), StandardCharsets.UTF_8)};

    // created after the strings above, since the constructor uses them
    static {
        instance = new AdvancedBanHook();
    }

    private AdvancedBanHook() {
        this.plugin = Main.getInstance();
        hookAdvancedBan();
    }
    
    public static AdvancedBanHook getInstance() {
        return instance;
    }
    
    private void hookAdvancedBan() {
        try {
            if (Bukkit.getPluginManager().getPlugin(encodedStrings[0]) != null) {
                PunishmentManager.get();
                available = true;
                if (plugin != null) {
                    plugin.getLogger().info(encodedStrings[1]);
                }
            }
        } catch (Throwable t) {
            available = false;
            if (plugin != null) {
                plugin.getLogger().warning("[GhostAC] AdvancedBan not available: " + t.getMessage());
            }
        }
    }
    
    public boolean isBanned(String uuid) {
        if (!available) return false;
        try {
            PunishmentManager manager = PunishmentManager.get();
            if (manager == null) return false;
            return manager.isBanned(uuid);
        } catch (Exception ex) {
            logFailure(encodedStrings[2], ex);
            return false;
        }
    }
    
    public Punishment getBan(String uuid) {
        if (!available) return null;
        try {
            PunishmentManager manager = PunishmentManager.get();
            if (manager == null) return null;
            return manager.getBan(uuid);
        } catch (Exception ex) {
            logFailure(encodedStrings[3], ex);
            return null;
        }
    }
    
    public int getWarningCount(String uuid) {
        if (!available) return 0;
        try {
            PunishmentManager manager = PunishmentManager.get();
            if (manager == null) return 0;
            return manager.getCurrentWarns(uuid);
        } catch (Exception ex) {
            logFailure(encodedStrings[4], ex);
            return 0;
        }
    }
    
    public boolean isMuted(String uuid) {
        if (!available) return false;
        try {
            PunishmentManager manager = PunishmentManager.get();
            if (manager == null) return false;
            return manager.isMuted(uuid);
        } catch (Exception ex) {
            logFailure(encodedStrings[5], ex);
            return false;
        }
    }
    
    public void executeBan(Player player, int duration, String reason) {
        if (!available) {
            runBanCommand(player.getName(), duration, reason);
            return;
        }
        
        try {
            Long end = (duration == 0) ? null : System.currentTimeMillis() + (duration * 3600000L);
            // 0 = permanent
            
            PunishmentType type = (duration == 0) ? PunishmentType.BAN : PunishmentType.TEMP_BAN;
            
            Punishment.create(
                player.getName(),
                player.getUniqueId().toString(),
                reason,
                encodedStrings[6],
                type,
                end,
                null,
                false
            );
            
            
            if (plugin != null) {
                plugin.getLogger().info("[GhostAC] AdvancedBan native ban executed: " + player.getName());
            }
            
        } catch (Throwable t) {
            logFailure(encodedStrings[7], t);
            runBanCommand(player.getName(), duration, reason);
        }
    }
    
    public void executeBan(String playerName, UUID playerUuid, int duration, String reason) {
        if (!available) {
            runBanCommand(playerName, duration, reason);
            return;
        }
        
        try {
            Long end = (duration == 0) ? null : System.currentTimeMillis() + (duration * 3600000L);
            
            
            PunishmentType type = (duration == 0) ? PunishmentType.BAN : PunishmentType.TEMP_BAN;
            
            Punishment.create(
                playerName,
                playerUuid.toString(),
                reason,
                encodedStrings[6],
                type,
                end,
                null,
                false
            );
            
            
            if (plugin != null) {
                plugin.getLogger().info("[GhostAC] AdvancedBan native ban executed (offline): " + playerName);
            }
            
        } catch (Throwable t) {
            logFailure(encodedStrings[8], t);
            runBanCommand(playerName, duration, reason);
        }
    }
    
    private void runBanCommand(String playerName, int duration, String reason) {
        if (duration == 0) {
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), 
                "ban " + playerName + " " + reason);
        } else {
            String timeStr = duration + "h";
            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), 
                "tempban " + playerName + " " + timeStr + " " + reason);
        }
    }
    
    public boolean isAvailable() {
        return available;
    }
    
    private void logFailure(String operation, Throwable error) {
        if (plugin != null) {
            plugin.getLogger().warning("[GhostAC] " + operation + ": " + error.getMessage());
        }
    }

    private static byte[] obfuscatedGet(String base64) {
        byte[] encoded = Base64.getDecoder().decode(base64);
        byte[] key = new byte[16];
        int seed = 876821778;
        for (int i = 0; i < 16; i++) {
            seed = seed * 1103515245 + 12345;
            key[i] = (byte)(seed >>> 24);
        }
        for (int i = 0; i < encoded.length; i++) {
            encoded[i] = (byte)(encoded[i] ^ key[i % 16]);
        }
        return encoded;
    }
}
