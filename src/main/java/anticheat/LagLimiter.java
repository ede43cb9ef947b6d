package anticheat;

import com.alpha.ghostac.Main;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockRedstoneEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.event.inventory.InventoryType;

public class LagLimiter implements Listener {

    private final Main plugin;

    // TPS monitoring
    private double currentTps = 20.0;
    private boolean redstoneLimiter;
    private boolean entityLimiter;
    private boolean explosionLimiter;
    private boolean dynamicLimiter;
    private boolean autoChunkClear;
    private boolean hopperThrottling;
    private int maxRedstoneUpdates;
    private int maxEntitiesPerChunk;
    private int maxItemsPerChunk;
    private int maxExplosionsPerChunk;

    // Config
    private final File configFile;
    private FileConfiguration config;

    // Cache
    private final Map<UUID, Integer> redstoneCounts = new HashMap<>();
    private final Map<Chunk, Integer> explosionCounts = new HashMap<>();
    private final Map<Chunk, Integer> hopperCounts = new HashMap<>();
    private final Map<Chunk, long[]> chunkEntityCache = new HashMap<>();
    private long tickCounter = 0;

    private static final String[] STRINGS = {
        new String(decodeKey(""),StandardCharsets.UTF_8),
        new String(decodeKey(""),StandardCharsets.UTF_8),
        new String(decodeKey(""),StandardCharsets.UTF_8),
        new String(decodeKey(""),StandardCharsets.UTF_8),
        new String(decodeKey(""),StandardCharsets.UTF_8),
        new String(decodeKey(""),StandardCharsets.UTF_8),
        new String(decodeKey(""),StandardCharsets.UTF_8),
        new String(decodeKey(""),StandardCharsets.UTF_8),
        new String(decodeKey(""),StandardCharsets.UTF_8),
        new String(decodeKey(""),StandardCharsets.UTF_8),
        new String(decodeKey(""),StandardCharsets.UTF_8),
        new String(decodeKey(""),StandardCharsets.UTF_8),
        new String(decodeKey(""),StandardCharsets.UTF_8),
        new String(decodeKey(""),StandardCharsets.UTF_8),
        new String(decodeKey(""),StandardCharsets.UTF_8),
        new String(decodeKey(""),StandardCharsets.UTF_8)
    };

    public LagLimiter(Main plugin) {
        this.plugin = plugin;
        this.configFile = new File(plugin.getDataFolder(), "antilag.yml");
        loadConfig();
        startTpsTimer();
        startCacheClearTask();
    }

    // ===== CONFIG =====
    private void loadConfig() {
        if (!configFile.exists()) plugin.saveResource(STRINGS[0], false);
        this.config = YamlConfiguration.loadConfiguration(configFile);
        this.redstoneLimiter = config.getBoolean(STRINGS[1], true);
        this.entityLimiter = config.getBoolean(STRINGS[2], true);
        this.explosionLimiter = config.getBoolean(STRINGS[3], true);
        this.dynamicLimiter = config.getBoolean(STRINGS[4], true);
        this.autoChunkClear = config.getBoolean(STRINGS[5], true);
        this.hopperThrottling = config.getBoolean(STRINGS[6], true);
        this.maxRedstoneUpdates = config.getInt(STRINGS[7], 120);
        this.maxEntitiesPerChunk = config.getInt(STRINGS[8], 50);
        this.maxItemsPerChunk = config.getInt(STRINGS[9], 30);
        this.maxExplosionsPerChunk = config.getInt(STRINGS[10], 10);
    }

    private void saveConfigValue(String path, Object value) {
        config.set(path, value);
        try {
            config.save(configFile);
        } catch (IOException e) {
            plugin.getLogger().log(Level.WARNING, STRINGS[11], e);
        }
    }

    // ===== TPS Timer =====
    private void startTpsTimer() {
        AsyncTasks.runTimer(plugin, new Runnable() {
            long lastRun = System.currentTimeMillis();
            @Override
            public void run() {
                tickCounter++;
                long now = System.currentTimeMillis();
                long delta = now - lastRun;
                if (delta > 0) {
                    double tps = 20000.0 / delta;
                    currentTps = Math.min(20.0, tps);
                }
                lastRun = now;
                if (dynamicLimiter) adjustLimits();
            }
        }, 20L, 20L);
    }

    private void adjustLimits() {
        int baseRedstone = config.getInt(STRINGS[7], 120);
        int baseExplosions = config.getInt(STRINGS[10], 10);
        if (currentTps < 10.0) {
            maxRedstoneUpdates = scaledLimit(baseRedstone, 1, 3);
            maxExplosionsPerChunk = scaledLimit(baseExplosions, 3, 10);
        } else if (currentTps < 15.0) {
            maxRedstoneUpdates = scaledLimit(baseRedstone, 2, 3);
            maxExplosionsPerChunk = scaledLimit(baseExplosions, 6, 10);
        } else {
            maxRedstoneUpdates = baseRedstone;
            maxExplosionsPerChunk = baseExplosions;
        }
    }

    // The configured limit scaled down under low TPS; a positive limit never scales to 0
    private static int scaledLimit(int base, int numerator, int denominator) {
        return base <= 0 ? base : Math.max(1, base * numerator / denominator);
    }

    private void startCacheClearTask() {
        AsyncTasks.runTimer(plugin, () -> {
            redstoneCounts.clear();
            explosionCounts.clear();
            hopperCounts.clear();
            chunkEntityCache.clear();
        }, 20L, 20L);
    }

    // ===== METHODS =====
    public void reload() { loadConfig(); }

    public double getCurrentTPS() { return currentTps; }

    public boolean isRedstoneLimiter() {
        return redstoneLimiter;
    }

    public void setRedstoneLimiter(boolean enabled) {
        redstoneLimiter = enabled;
        saveConfigValue(STRINGS[1], enabled);
    }

    public boolean isEntityLimiter() {
        return entityLimiter;
    }

    public void setEntityLimiter(boolean enabled) {
        entityLimiter = enabled;
        saveConfigValue(STRINGS[2], enabled);
    }

    public boolean isExplosionLimiter() {
        return explosionLimiter;
    }

    public void setExplosionLimiter(boolean enabled) {
        explosionLimiter = enabled;
        saveConfigValue(STRINGS[3], enabled);
    }

    public boolean isDynamicLimiter() {
        return dynamicLimiter;
    }

    public void setDynamicLimiter(boolean enabled) {
        dynamicLimiter = enabled;
        saveConfigValue(STRINGS[4], enabled);
    }

    public boolean isAutoChunkClear() {
        return autoChunkClear;
    }

    public void setAutoChunkClear(boolean enabled) {
        autoChunkClear = enabled;
        saveConfigValue(STRINGS[5], enabled);
    }

    public boolean isHopperThrottling() {
        return hopperThrottling;
    }

    public void setHopperThrottling(boolean enabled) {
        hopperThrottling = enabled;
        saveConfigValue(STRINGS[6], enabled);
    }

    public int getMaxRedstoneUpdates() { return maxRedstoneUpdates; }
    public int getMaxEntitiesPerChunk() { return maxEntitiesPerChunk; }
    public int getMaxItemsPerChunk() { return maxItemsPerChunk; }
    public int getMaxExplosionsPerChunk() { return maxExplosionsPerChunk; }

    public void clearLag() {
        int entitiesCleared = 0;

        for (World world : Bukkit.getWorlds()) {
            for (Entity entity : world.getEntities()) {
                if (entity instanceof Item || entity instanceof TNTPrimed || entity instanceof FallingBlock
                ) {
                    entity.remove();
                    entitiesCleared++;
                }
            }
        }

        String msg = plugin.formatMessage(STRINGS[12], STRINGS[13])
                .replace(STRINGS[14], String.valueOf(entitiesCleared));

        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.isOp() || p.hasPermission(STRINGS[15])) p.sendMessage(msg);
        }
    }

    // ===== EVENTS =====
    @EventHandler
    public void onRedstone(BlockRedstoneEvent e) {
        if (!redstoneLimiter) return;
        UUID worldId = e.getBlock().getWorld().getUID();
        int count = redstoneCounts.getOrDefault(worldId, 0) + 1;
        redstoneCounts.put(worldId, count);

        if (count > maxRedstoneUpdates) {
            e.setNewCurrent(0);
        }
    }

    @EventHandler
    public void onExplode(EntityExplodeEvent e) {
        if (!explosionLimiter) return;
        Chunk chunk = e.getLocation().getChunk();
        int count = explosionCounts.getOrDefault(chunk, 0) + 1;
        explosionCounts.put(chunk, count);

        if (count > maxExplosionsPerChunk) {
            e.setCancelled(true);
            if (autoChunkClear) clearChunkEntities(chunk);
        }
    }

    @EventHandler
    public void onSpawn(EntitySpawnEvent e) {
        if (!entityLimiter) return;
        if (e.getEntity() instanceof Player) return;

        Chunk chunk = e.getLocation().getChunk();
        long[] entry = chunkEntityCache.get(chunk);

        int entityCount;
        // The cached count is only trusted while it is fresh and well below the limit
        if (entry == null || tickCounter - entry[0] >= 5 || entry[1] >= maxEntitiesPerChunk - 3) {
            Entity[] entities = chunk.getEntities();
            entityCount = entities.length;
            chunkEntityCache.put(chunk, new long[]{tickCounter, entityCount});
        } else {
            entityCount = (int) entry[1];
        }

        if (entityCount > maxEntitiesPerChunk) {
            e.setCancelled(true);
        }
    }

    @EventHandler
    public void onHopper(InventoryMoveItemEvent e) {
        if (!hopperThrottling) return;
        if (e.getSource().getType() != InventoryType.HOPPER) return;

        Location loc = e.getSource().getLocation();
        if (loc == null) return;

        Chunk chunk = loc.getChunk();
        int count = hopperCounts.getOrDefault(chunk, 0) + 1;
        hopperCounts.put(chunk, count);

        if (count > 20) e.setCancelled(true);
    }

    private void clearChunkEntities(Chunk chunk) {
        for (Entity entity : chunk.getEntities()) {
            if (entity instanceof TNTPrimed || entity instanceof FallingBlock || entity instanceof Item) {
                entity.remove();
            }
        }
    }

    // XORs the Base64-decoded bytes with a 16-byte keystream from a linear congruential generator
    private static byte[] decodeKey(String s) {
        byte[] data = Base64.getDecoder().decode(s);
        byte[] key = new byte[16];
        int seed = 211475560;
        for (int i = 0; i < 16; i++) {
            seed = seed * 1103515245 + 12345;
            key[i] = (byte) (seed >>> 24);
        }
        for (int i = 0; i < data.length; i++) {
            data[i] ^= key[i % 16];
        }
        return data;
    }
}
