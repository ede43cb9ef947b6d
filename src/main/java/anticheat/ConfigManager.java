package anticheat;

import com.alpha.ghostac.Main;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class ConfigManager {

    private final Main plugin;
    private final Map<String, FileConfiguration> configs = new HashMap<>();
    private final Map<String, File> configFiles = new HashMap<>();

    // Hot-path enabled lookup cache, keyed by enabledCacheKey(category, check).
    // Invalidated whenever check-relevant settings change.
    private final Map<String, Boolean> enabledCache = new ConcurrentHashMap<>();

    // The runtime mode is resolved from the config at most once per second;
    // getRuntimeMode() is a thin cache read on the hot path.
    private static final long MODE_CACHE_MILLIS = 1000L;
    private volatile String cachedMode = "FULL";
    private volatile long cachedModeTime = 0L;

    // Generation counter for config/check changes. Bumped by every save/reload/
    // invalidation path so cached results can tell when they must be refreshed.
    private volatile long configGeneration = 0L;

    public long getConfigGeneration() { return configGeneration; }

    private final Map<String, long[]> diskStamps    = new ConcurrentHashMap<>();
    private final Map<String, long[]> pendingStamps = new ConcurrentHashMap<>();
    private final Map<String, long[]> rejectedStamps = new ConcurrentHashMap<>();

    // Per-category cache of enabled-cache keys. Built once, read lock-free. Bounded.
    private static final int MAX_KEY_CACHE_SIZE = 4096;
    private static final Map<String, Map<String, String>> keyCache =
            new ConcurrentHashMap<>();
    private static final AtomicInteger keyCacheSize =
            new AtomicInteger();
    private static final String[] strings = {
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8), new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8), new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8), new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8), new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8), new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8), new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8), new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8), new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8), new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8), new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8), new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8), new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8), new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8), new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8)
    };

    // Drops the enabled and runtime-mode caches and bumps the config generation
    // so dependent caches refresh lazily.
    private void invalidateCaches() {
        enabledCache.clear();
        cachedModeTime = 0L;
        configGeneration++;
    }

    public ConfigManager(Main plugin) {
        this.plugin = plugin;
        loadDefaultConfigs();
    }

    private void loadDefaultConfigs() {
        loadConfigFile(strings[0]);
        loadConfigFile(strings[1]);
        loadConfigFile(strings[2]);
        loadConfigFile(strings[3]);
        migratePunishmentSettings();
    }

    private void migratePunishmentSettings() {
        FileConfiguration mainCfg    = plugin.getConfig();
        FileConfiguration punishCfg  = configs.get(strings[4]);

        if (mainCfg == null || punishCfg == null) return;
        if (!mainCfg.contains(strings[5]) && !mainCfg.contains(strings[6])) return;

        String[] keys = {
                strings[7], strings[8], strings[9],
                strings[10], strings[11], strings[12],
                strings[13], strings[14]
        };
        boolean moved = false;
        for (String key : keys) {
            String src = "punishment." + key;
            if (mainCfg.contains(src) && !punishCfg.contains(key)) {
                punishCfg.set(key, mainCfg.get(src));
                moved = true;
            }
        }
        if (mainCfg.contains(strings[15]) && !punishCfg.contains(strings[16])) {
            punishCfg.set(strings[16], mainCfg.get(strings[15]));
            moved = true;
        }

        if (moved) {
            saveConfig(strings[4]);
            plugin.getLogger().info(strings[17]);
        }
        mainCfg.set(strings[5], null);
        plugin.saveConfig();
    }

    private void loadConfigFile(String fileName) {
        File configFile = new File(plugin.getDataFolder(), fileName);
        if (!configFile.exists()) {
            try {
                plugin.saveResource(fileName, false);
            } catch (IllegalArgumentException e) {
                // Fallback: create empty file if resource is missing from jar
                try {
                    configFile.getParentFile().mkdirs();
                    configFile.createNewFile();
                } catch (IOException ignored) {}
            }
        }

        FileConfiguration config = YamlConfiguration.loadConfiguration(configFile);
        String s = fileName.replace(strings[18], strings[19]);
        configs.put(s, config);
        configFiles.put(s, configFile);
        // Record the disk stamp so refreshChecksFromDisk() only ever
        // reacts to a genuine external edit, never startup loads.
        recordStamp(s, configFile);
    }

    /**
     * Disk stamp of a config file: {lastModified, length}.
     */
    private static long[] fileStamp(File file) {
        return new long[] {file.lastModified(), file.length()};
    }

    /** Record an authoritative stamp for {@code name} and clear any candidate. */
    private void recordStamp(String name, File file) {
        diskStamps.put(name, fileStamp(file));
        pendingStamps.remove(name);
    }

    /**
     * Pick up changes made directly to the checks config on disk. Saves made by
     * this class update the recorded stamps and are ignored, so this only acts
     * on an external edit. A changed stamp must be observed on two consecutive
     * calls before the file is re-read; a file that fails to parse is ignored
     * and the last valid settings stay in use.
     *
     * @return true when the file was reloaded
     */
    public boolean refreshChecksFromDisk() {
        return reloadIfChanged(strings[20]);
    }

    private boolean reloadIfChanged(String name) {
        File file = configFiles.get(name);
        if (file == null || !file.isFile()) return false;

        long[] now = fileStamp(file);
        long[] known = diskStamps.get(name);
        if (known != null && Arrays.equals(known, now)) {
            pendingStamps.remove(name);
            return false; // in-memory config already matches the disk copy
        }

        // A changed stamp must be seen twice in a row before it is acted on.
        long[] pending = pendingStamps.get(name);
        if (pending == null || !Arrays.equals(pending, now)) {
            pendingStamps.put(name, now);
            return false;
        }

        long[] rejected = rejectedStamps.get(name);
        if (rejected != null && Arrays.equals(rejected, now)) {
            return false;
        }

        YamlConfiguration fresh = new YamlConfiguration();
        try {
            fresh.load(file);
        } catch (Exception e) {
            // An invalid edit is not applied; remember its stamp so it is not
            // retried until the file changes again.
            rejectedStamps.put(name, now);
            plugin.getLogger().warning("Ignoring invalid " + name + ".yml edit, keeping the last valid settings: " + e.getMessage());
            return false;
        }

        rejectedStamps.remove(name);
        configs.put(name, fresh);
        recordStamp(name, file);
        invalidateCaches(); // lagback/punishment/thresholds may have changed
        return true;
    }

    public FileConfiguration getConfig(String name) {
        return configs.get(name);
    }

    public void reloadConfig(String name) {
        File file = configFiles.get(name);
        if (file != null) {
            FileConfiguration config = YamlConfiguration.loadConfiguration(file);
            configs.put(name, config);
            recordStamp(name, file);
            invalidateCaches();
        }
    }

    public void reloadAllConfigs() {
        for (String configName : configs.keySet()) {
            reloadConfig(configName);
        }
        plugin.reloadConfig();
        invalidateCaches();
    }

    public void saveConfig(String name) {
        File file = configFiles.get(name);
        FileConfiguration config = configs.get(name);
        if (file != null && config != null) {
            // Bump the generation before the disk write starts, so results
            // cached under the previous generation are refreshed.
            configGeneration++;
            try {
                config.save(file);
            } catch (IOException e) {
                plugin.getLogger().warning("Failed to save config " + name + ": " + e.getMessage());
            }
            // Only our own save happened; adopt its stamp as authoritative
            // so the watcher never re-reads plugin writes as external edits.
            recordStamp(name, file);
        }
    }

    /**
     * Add default settings for every registered check that the checks config
     * doesn't yet contain.
     *
     * @return how many checks were newly added
     */
    public int seedMissingRegisteredChecks() {
        FileConfiguration config = getConfig(strings[20]);
        if (config == null) return 0;
        int added = 0;
        for (var entry : CheckRegistry.definitions().values()) {
            var definition = entry;
            String path = definition.category() + "." + definition.name();
            if (config.contains(path)) continue;
            config.set(path + ".enabled", true);
            config.set(path + ".threshold", strings[21]);
            config.set(path + ".lagback.enabled", false);
            config.set(path + ".lagback.vl", 4);
            config.set(path + ".lagback.cancel-event", false);
            config.set(path + ".punishment.enabled", false);
            config.set(path + ".punishment.type", strings[22]);
            config.set(path + ".punishment.vl", 8);
            config.set(path + ".punishment.duration", strings[23]);
            added++;
        }
        if (added > 0) {
            saveConfig(strings[20]);
            invalidateCaches();
        }
        return added;
    }

    public boolean isBedrockOnlyMode() {
        return strings[24].equals(getRuntimeMode());
    }

    public void setRuntimeMode(String mode) {
        if (mode == null || mode.isBlank()) mode = strings[25];
        String resolved = mode.trim().toUpperCase(Locale.ROOT);
        if (!strings[25].equals(resolved) && !strings[24].equals(resolved) && !strings[26].equals(resolved) && !strings[27].equals(resolved) && !strings[28].equals(resolved) && !strings[29].equals(resolved) && !strings[30].equals(resolved) && !strings[31].equals(resolved) && !strings[32].equals(resolved)) {
            resolved = strings[25];
        }
        if (strings[26].equals(resolved) || strings[27].equals(resolved)) {
            resolved = strings[24];
        }
        if (strings[29].equals(resolved)) {
            resolved = strings[28];
        }
        if (strings[31].equals(resolved) || strings[32].equals(resolved)) {
            resolved = strings[30];
        }
        plugin.getConfig().set(strings[33], resolved);
        plugin.saveConfig();
        invalidateCaches();
    }

    public void setRuntimeManualOverride(boolean value) {
        plugin.getConfig().set(strings[34], value);
        plugin.saveConfig();
    }

    public boolean isRuntimeManualOverride() {
        return plugin.getConfig().getBoolean(strings[34], false);
    }

    public String getRuntimeMode() {
        long now = System.currentTimeMillis();
        if (now - cachedModeTime < MODE_CACHE_MILLIS) return cachedMode;
        String resolved = resolveRuntimeMode();
        cachedMode = resolved;
        cachedModeTime = now;
        return resolved;
    }

    private String resolveRuntimeMode() {
        String mode = plugin.getConfig().getString(strings[33], strings[25]);
        if (mode == null) return strings[25];
        mode = mode.trim().toUpperCase(Locale.ROOT);
        if (strings[26].equals(mode) || strings[27].equals(mode)) return strings[24];
        if (strings[29].equals(mode)) return strings[28];
        if (strings[31].equals(mode) || strings[32].equals(mode)) return strings[30];
        if (strings[24].equals(mode) || strings[28].equals(mode) || strings[30].equals(mode)) return mode;
        return strings[25];
    }

    public boolean isBedrockCombatMode() {
        return strings[28].equals(getRuntimeMode());
    }

    public boolean isAutomaticMode() {
        return strings[30].equals(getRuntimeMode());
    }

    /**
     * Lower-cased key under which the enabled state of a check is cached.
     */
    public static String enabledCacheKey(String category, String checkName) {
        String cat = category == null ? strings[19] : category.toLowerCase(Locale.ROOT);
        String check = checkName == null ? strings[19] : checkName.toLowerCase(Locale.ROOT);
        return cat + "." + check;
    }

    /**
     * Memoised enabledCacheKey lookup; at most MAX_KEY_CACHE_SIZE keys are stored.
     */
    private static String cacheKeyFor(String category, String checkName) {
        if (category == null || checkName == null) return enabledCacheKey(category, checkName);
        Map<String, String> byCheck = keyCache.get(category);
        if (byCheck != null) {
            String cached = byCheck.get(checkName);
            if (cached != null) return cached;
        }
        String key = enabledCacheKey(category, checkName);
        if (keyCacheSize.get() < MAX_KEY_CACHE_SIZE) {
            if (byCheck == null) byCheck = keyCache.computeIfAbsent(category, k -> new ConcurrentHashMap<>());
            if (byCheck.putIfAbsent(checkName, key) == null) {
                keyCacheSize.incrementAndGet();
            }
        }
        return key;
    }

    /**
     * Hot-path enabled lookup cached in enabledCache; invalidated on any
     * config reload that could change check enablement.
     */
    public boolean isCheckEnabled(String category, String checkName) {
        return isCheckEnabled(category, checkName, cacheKeyFor(category, checkName));
    }

    /**
     * Overload taking a precomputed enabled-cache key. The category/name are
     * still used on a cache miss, to read the config keys.
     */
    public boolean isCheckEnabled(String category, String checkName, String cacheKey) {
        if (!isAnticheatEnabled()) return false;
        if (plugin.isTpsPauseActive()) return false;
        if (isBedrockOnlyMode()) {
            String cat = category == null ? strings[19] : category.toLowerCase(Locale.ROOT);
            if (!strings[35].equals(cat)) return false;
        } else if (isBedrockCombatMode()) {
            String cat = category == null ? strings[19] : category.toLowerCase(Locale.ROOT);
            if (!(strings[35].equals(cat) || strings[36].equals(cat))) return false;
        } else if (isAutomaticMode()) {
            String cat = category == null ? strings[19] : category.toLowerCase(Locale.ROOT);
            if (strings[37].equals(cat)) return false;
            if (!(strings[36].equals(cat)
                    || strings[35].equals(cat)
                    || strings[38].equals(cat)
                    || strings[39].equals(cat)
                    || strings[40].equals(cat)
                    || strings[41].equals(cat))) return false;
        }
        Boolean known = enabledCache.get(cacheKey);
        if (known != null) return known;
        return enabledCache.computeIfAbsent(cacheKey, ignored -> readCheckEnabled(category, checkName)).booleanValue();
    }

    /**
     * Returns the first category, starting with the preferred one, under which
     * the check has a configured section; otherwise the preferred category.
     */
    public String resolveCheckCategory(String preferredCategory, String checkName) {
        String preferred = preferredCategory == null ? strings[37] : preferredCategory.toLowerCase(Locale.ROOT);
        String normalizedCheck = checkName == null ? strings[42] : checkName.toLowerCase(Locale.ROOT);
        String[] categories = {preferred, strings[37], strings[36], strings[41], strings[38], strings[39], strings[35], strings[40]};
        for (String category : categories) {
            if (hasCheckInConfig(category, normalizedCheck)) return category;
        }
        return preferred;
    }

    private boolean hasCheckInConfig(String category, String checkName) {
        FileConfiguration checks = getConfig(strings[20]);
        if (checks != null && checks.contains(category + "." + checkName)) return true;
        return plugin.getConfig().contains("checks." + category + "." + checkName);
    }

    public boolean isCheckConfiguredEnabled(String category, String checkName) {
        return readCheckEnabled(category, checkName);
    }

    /** Direct config read of the enabled state, bypassing the cache. */
    private boolean readCheckEnabled(String category, String checkName) {
        FileConfiguration checksConfig = getConfig(strings[20]);
        String checksPath = category + "." + checkName + ".enabled";
        if (checksConfig != null && checksConfig.contains(checksPath)) {
            return checksConfig.getBoolean(checksPath, true);
        }

        String mainPath = "checks." + category + "." + checkName + ".enabled";
        FileConfiguration mainConfig = plugin.getConfig();
        if (mainConfig.contains(mainPath)) {
            return mainConfig.getBoolean(mainPath, true);
        }

        if (category.equalsIgnoreCase(strings[37]) && checkName.equalsIgnoreCase(strings[43])) {
            return false;
        }
        return true;
    }

    public boolean isAnticheatEnabled() {
        return plugin.isAnticheatEnabled();
    }

    public int getViolationThreshold(String category, String check) {
        FileConfiguration checksConfig = getConfig(strings[20]);
        String checksPath = category + "." + check + ".threshold";
        if (checksConfig != null && checksConfig.isInt(checksPath)) {
            return checksConfig.getInt(checksPath, 5);
        }
        if (checksConfig != null && checksConfig.isString(checksPath)) {
            try {
                return Integer.parseInt(checksConfig.getString(checksPath).trim());
            } catch (NumberFormatException ignored) {
            }
        }

        String mainPath = "checks." + category + "." + check + ".threshold";
        FileConfiguration mainConfig = plugin.getConfig();
        if (mainConfig.isInt(mainPath)) {
            return mainConfig.getInt(mainPath, 5);
        }

        return 5;
    }

    public long getPunishmentDuration(String category, String check) {
        FileConfiguration checksConfig = getConfig(strings[20]);
        String checksPath = category + "." + check + ".punishment.duration";
        if (checksConfig != null && checksConfig.contains(checksPath)) {
            return parseDuration(checksConfig.getString(checksPath, strings[44]), 3600000L);
        }

        String legacyChecksPath = category + "." + check + ".duration";
        if (checksConfig != null && checksConfig.contains(legacyChecksPath)) {
            return checksConfig.getLong(legacyChecksPath, 3600000L);
        }

        String s = "checks." + category + "." + check + ".punishment.duration";
        String mainNested = s;
        FileConfiguration mainConfig = plugin.getConfig();
        if (mainConfig.contains(mainNested)) {
            return parseDuration(mainConfig.getString(mainNested, strings[44]), 3600000L);
        }

        String mainPath = "checks." + category + "." + check + ".punishment_duration_hours";
        long hours = plugin.getConfig().getLong(mainPath, -1L);
        if (hours >= 0L) {
            return hours * 3600000L;
        }

        return 3600000L;
    }

    public String getPunishmentType(String category, String check) {
        FileConfiguration checksConfig = getConfig(strings[20]);
        String checksPath = category + "." + check + ".punishment.type";
        if (checksConfig != null && checksConfig.contains(checksPath)) {
            return checksConfig.getString(checksPath, strings[45]);
        }

        String s = category + "." + check + ".punishment";
        String legacyChecksPath = s;
        if (checksConfig != null && checksConfig.isString(legacyChecksPath)) {
            return checksConfig.getString(legacyChecksPath, strings[45]);
        }

        String mainNested = "checks." + category + "." + check + ".punishment.type";
        if (plugin.getConfig().contains(mainNested)) {
            return plugin.getConfig().getString(mainNested, strings[45]);
        }

        return plugin.getConfig().getString("checks." + category + "." + check + ".punishment_type", strings[45]);
    }

    /**
     * Lagback policy: off while rollback is disabled; otherwise the checks
     * config <category>.<check> entry, then the main config checks.* entry,
     * else enabled.
     */
    public boolean isLagbackEnabled(String category, String check) {
        if (!plugin.isRollbackEnabled()) return false;
        FileConfiguration checksConfig = getConfig(strings[20]);
        String checksPath = category + "." + check + ".lagback.enabled";
        if (checksConfig != null && checksConfig.contains(checksPath)) {
            return checksConfig.getBoolean(checksPath, false);
        }
        String mainPath = "checks." + category + "." + check + ".lagback.enabled";
        if (plugin.getConfig().contains(mainPath)) {
            return plugin.getConfig().getBoolean(mainPath, false);
        }
        return true;
    }

    public boolean isLagbackStoredEnabled(String category, String check) {
        FileConfiguration checksConfig = getConfig(strings[20]);
        String checksPath = category + "." + check + ".lagback.enabled";
        if (checksConfig != null && checksConfig.contains(checksPath)) {
            return checksConfig.getBoolean(checksPath, false);
        }
        String mainPath = "checks." + category + "." + check + ".lagback.enabled";
        if (plugin.getConfig().contains(mainPath)) {
            return plugin.getConfig().getBoolean(mainPath, false);
        }
        return true;
    }

    public void setLagbackEnabled(String category, String check, boolean enabled) {
        FileConfiguration checksConfig = getConfig(strings[20]);
        if (checksConfig == null) return;
        String checksPath = category + "." + check + ".lagback.enabled";
        checksConfig.set(checksPath, enabled);
        saveConfig(strings[20]);
        invalidateCheckCache();
    }

    public int getLagbackVl(String category, String check) {
        FileConfiguration checksConfig = getConfig(strings[20]);
        String checksPath = category + "." + check + ".lagback.vl";
        if (checksConfig != null && checksConfig.contains(checksPath)) {
            return Math.max(1, checksConfig.getInt(checksPath, 6));
        }
        String mainPath = "checks." + category + "." + check + ".lagback.vl";
        if (plugin.getConfig().contains(mainPath)) {
            return Math.max(1, plugin.getConfig().getInt(mainPath, 6));
        }
        return Math.max(1, plugin.getConfig().getInt("rollback.min_vl_" + category, 6));
    }

    public boolean isLagbackEventCancelEnabled(String category, String check) {
        FileConfiguration checksConfig = getConfig(strings[20]);
        String checksPath = category + "." + check + ".lagback.cancel-event";
        if (checksConfig != null && checksConfig.contains(checksPath)) {
            return checksConfig.getBoolean(checksPath, true);
        }
        String mainPath = "checks." + category + "." + check + ".lagback.cancel-event";
        if (plugin.getConfig().contains(mainPath)) {
            return plugin.getConfig().getBoolean(mainPath, true);
        }
        return true;
    }

    private long parseDuration(String value, long fallback) {
        if (value == null || value.trim().isEmpty()) return fallback;
        String v = value.trim().toLowerCase(Locale.ROOT);
        if (v.equals(strings[46]) || v.equals(strings[47])) return 0L;
        try {
            if (v.endsWith(strings[48])) return Long.parseLong(v.substring(0, v.length() - 1).trim()) * 86400000L;
            if (v.endsWith(strings[49])) return Long.parseLong(v.substring(0, v.length() - 1).trim()) * 3600000L;
            if (v.endsWith(strings[50])) return Long.parseLong(v.substring(0, v.length() - 1).trim()) * 60000L;
            if (v.endsWith(strings[51])) return Long.parseLong(v.substring(0, v.length() - 1).trim()) * 1000L;
            return Long.parseLong(v);
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    public void setCheckEnabled(String category, String check, boolean enabled) {
        FileConfiguration checksConfig = getConfig(strings[20]);
        if (checksConfig == null) return;
        String path = category + "." + check + ".enabled";
        checksConfig.set(path, enabled);
        saveConfig(strings[20]);
        // Update the enabled cache in place -- the value is now known exactly,
        // so the cached entry stays correct without a group-wide clear.
        enabledCache.put(category.toLowerCase(Locale.ROOT) + "." + check.toLowerCase(Locale.ROOT), enabled);
    }

    /** Clears the check caches and bumps the config generation. */
    public void invalidateCheckCache() {
        invalidateCaches();
    }

    public void setViolationThreshold(String category, String check, int threshold) {
        FileConfiguration checksConfig = getConfig(strings[20]);
        if (checksConfig == null) return;
        String path = category + "." + check + ".threshold";
        checksConfig.set(path, threshold);
        saveConfig(strings[20]);
        invalidateCheckCache();
    }

    public void setPunishmentType(String category, String check, String type) {
        FileConfiguration checksConfig = getConfig(strings[20]);
        checksConfig.set(category + "." + check + ".punishment.type", type);
        saveConfig(strings[20]);
    }

    public boolean isDebugMode() {
        return plugin.getConfig().getBoolean(strings[52], false);
    }

    public int getMaxAlertsPerSecond() {
        return plugin.getConfig().getInt(strings[53], 5);
    }

    public boolean isSoundEnabled() {
        return plugin.getConfig().getBoolean(strings[54], true);
    }

    public String getAlertSound() {
        return plugin.getConfig().getString(strings[55], strings[56]);
    }

    public float getAlertVolume() {
        return (float) plugin.getConfig().getDouble(strings[57], 1.0);
    }

    public float getAlertPitch() {
        return (float) plugin.getConfig().getDouble(strings[58], 1.0);
    }

    // XORs the Base64-decoded bytes with a 16-byte keystream from a fixed LCG.
    private static byte[] decode(String encoded) {
        byte[] data = Base64.getDecoder().decode(encoded);
        int length = data.length;
        byte[] keystream = new byte[16];
        int seed = -2130822862;
        for (int index = 0; index < 16; index++) {
            seed = seed * 1103515245 + 12345;
            keystream[index] = (byte) (seed >>> 24);
        }
        for (int index = 0; index < length; index++) {
            data[index] = (byte) (data[index] ^ keystream[index % 16]);
        }
        return data;
    }
}
