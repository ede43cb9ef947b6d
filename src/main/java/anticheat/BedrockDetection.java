package anticheat;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.geysermc.floodgate.api.FloodgateApi;

/**
 * Bedrock Edition player detection and compensation.
 * 
 * This module provides compensation factors for checks.
 */
public final class BedrockDetection {
    
    public static double MAX_REACH;
    private static final boolean[] bedrockCollisionTable;
    private static final String[] lookupStrings = {new String(decodeString(""), StandardCharsets.UTF_8),
            new String(decodeString(""), StandardCharsets.UTF_8), new String(decodeString(""), StandardCharsets.UTF_8),
            new String(decodeString(""), StandardCharsets.UTF_8),
            new String(decodeString(""), StandardCharsets.UTF_8),
            new String(decodeString(""), StandardCharsets.UTF_8),
            new String(decodeString(""), StandardCharsets.UTF_8),
            new String(decodeString(""), StandardCharsets.UTF_8), new String(decodeString(""), StandardCharsets.UTF_8),
            new String(decodeString(""), StandardCharsets.UTF_8), new String(decodeString(""), StandardCharsets.UTF_8),
            new String(decodeString(""), StandardCharsets.UTF_8), new String(decodeString(""), StandardCharsets.UTF_8),
            new String(decodeString(""), StandardCharsets.UTF_8),
            new String(decodeString(""), StandardCharsets.UTF_8), new String(decodeString(""), StandardCharsets.UTF_8),
            new String(decodeString(""), StandardCharsets.UTF_8),
            new String(decodeString(""), StandardCharsets.UTF_8), new String(decodeString(""), StandardCharsets.UTF_8),
            new String(decodeString(""), StandardCharsets.UTF_8), new String(decodeString(""), StandardCharsets.UTF_8),
            new String(decodeString(""), StandardCharsets.UTF_8),
            new String(decodeString(""), StandardCharsets.UTF_8), new String(decodeString(""), StandardCharsets.UTF_8),
            new String(decodeString(""), StandardCharsets.UTF_8), new String(decodeString(""), StandardCharsets.UTF_8),
            new String(decodeString(""), StandardCharsets.UTF_8), new String(decodeString(""), StandardCharsets.UTF_8)};

    static {
        bedrockCollisionTable = buildCollisionTable();
    }

    private BedrockDetection() {
    }
    
    /**
     * Check if a player is connecting from Bedrock Edition.
     */
    public static boolean isBedrockPlayer(Player player) {
        if (player == null) return false;
        // Method 1: Floodgate API check
        if (isFloodgatePlayer2(player)) return true;
        
        // Method 2: UUID version 0
        try {
            if (player.getUniqueId().version() == 0) return true;
        } catch (Throwable ignored) { /* ignored */ }

        return false;
    }
    
    private static boolean isFloodgatePlayer2(Player player) {
        try {
            if (!Bukkit.getPluginManager().isPluginEnabled(lookupStrings[0])) {
                if (!Bukkit.getPluginManager().isPluginEnabled(lookupStrings[1]))
                    return false;
            }
            return FloodgateApi.getInstance().isFloodgatePlayer(player.getUniqueId());
        } catch (Throwable e) {
            return false;
        }
    }
    
    /**
     * Check if a player is Bedrock using PlayerData (cached).
     */
    public static boolean isBedrockPlayer(Player player, PlayerData data) {
        if (data != null && data.isBedrockPlayer()) return true;
        return isBedrockPlayer(player);
    }
    
    /**
     * Check if Java-only checks should be skipped for this player.
     */
    public static boolean shouldSkipJavaChecks(Player player, PlayerData data) {
        return isBedrockPlayer(player, data);
    }
    
    private static boolean[] buildCollisionTable() {
        Material[] mats = Material.values();
        boolean[] table = new boolean[mats.length];
        for (Material mat : mats) {
            table[mat.ordinal()] = matchesBedrockName(mat);
        }
        return table;
    }
    
    private static boolean matchesBedrockName(Material mat) {
        String name = mat.name();
        return name.contains(lookupStrings[2])
            || name.contains(lookupStrings[3])
            || name.contains(lookupStrings[4])
            || name.contains(lookupStrings[5])
            || name.contains(lookupStrings[6])
            || name.contains(lookupStrings[7])
            || name.contains(lookupStrings[8])
            || name.contains(lookupStrings[9])
            || name.contains(lookupStrings[10])
            || name.contains(lookupStrings[11])
            || name.contains(lookupStrings[12])
            || name.contains(lookupStrings[13])
            || name.contains(lookupStrings[14])
            || name.contains(lookupStrings[15])
            || name.contains(lookupStrings[16])
            || name.contains(lookupStrings[17]);
    }
    
    // Looks up the table precomputed per material
    public static boolean isBedrockCollisionBlock(Material type) {
        if (type == null) return false;
        return bedrockCollisionTable[type.ordinal()];
    }
    
    /**
     * Check if any block in the area around the location (x and z -1..1, y -1..2)
     * is a Bedrock collision block.
     */
    public static boolean isNearBedrockCollision(Location loc) {
        if (loc == null || loc.getWorld() == null) return false;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 2; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    Material type = loc.getWorld().getBlockAt(
                        loc.getBlockX() + dx,
                        loc.getBlockY() + dy,
                        loc.getBlockZ() + dz).getType();
                    if (isBedrockCollisionBlock(type)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
    
    /**
     * Movement threshold bonus for players near Bedrock collision blocks.
     */
    public static double collisionMovementBonus(Location from, Location to) {
        return isNearBedrockCollision(from) || isNearBedrockCollision(to)
            ? 0.12 : 0.0;
    }
    
    public static double hitboxExpansion(Player player, PlayerData data, int ping, double pingVariance) {
        double base = 0.2;
        double pingFactor = 0.15;
        return base + Math.min(pingFactor, ping / 2500.0) +
            Math.min(0.12, pingVariance / 400.0)
            + (isTouchLikely(player, data) ? 0.12 : 0.0);
    }
    
    /**
     * Without player data, touch input is never assumed.
     */
    public static boolean isTouchLikely(Player player) {
        return false;
    }
    
    /**
     * Check if player likely uses touch input.
     */
    public static boolean isTouchLikely(Player player, PlayerData data) {
        if (data != null) {
            InputMode inputMode = data.getBedrockInputMode();
            if (inputMode == InputMode.TOUCH) return true;
            if (inputMode == InputMode.KEYBOARD_MOUSE || inputMode == InputMode.CONTROLLER) return false;
        }
        return isBedrockPlayer(player);
    }
    
    public static boolean isBedrockBrand(String brand) {
        if (brand == null) return false;
        String lower = brand.toLowerCase(Locale.ROOT);
        if (!lower.contains(lookupStrings[18])) {
            if (!lower.contains(lookupStrings[0]) &&
                !lower.contains(lookupStrings[19])) {
                return false;
            }
        }
        return true;
    }

    public static boolean isSlowingUseItem(ItemStack item) {
        if (item == null || item.getType() == Material.AIR)
            return false;
        String name = item.getType().name();
        return item.getType().isEdible()
            || name.contains(lookupStrings[20])
            || name.contains(lookupStrings[21])
            || name.contains(lookupStrings[22])
            || name.contains(lookupStrings[23])
            || name.contains(lookupStrings[24])
            || name.equals(lookupStrings[25])
            || name.contains(lookupStrings[26])
            || name.contains(lookupStrings[27]);
    }

    // Base64 decode, then XOR with a 16-byte key generated by a linear congruential generator
    private static byte[] decodeString(String data) {
        byte[] d = Base64.getDecoder().decode(data);
        int l = d.length;
        byte[] k = new byte[16];
        int s = 772309464;
        for (int i = 0; i < 16; i++) {
            s = s * 1103515245 + 12345;
            k[i] = (byte) (s >>> 24);
        }
        for (int i = 0; i < l; i++) {
            d[i] = (byte) (d[i] ^ k[i % 16]);
        }
        return d;
    }
}
