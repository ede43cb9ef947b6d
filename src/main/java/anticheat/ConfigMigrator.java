package anticheat;

import com.alpha.ghostac.Main;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public final class ConfigMigrator {
    private static final int CURRENT_SCHEMA = 9;
    private static final int MESSAGES_SCHEMA_LIMIT = 12;
    private static final int CHECKS_SCHEMA_LIMIT = 8;
    private static final int MOVEMENT_SCHEMA_LIMIT = 6;
    private static final int PUN_SCHEMA_LIMIT = 7;

    private static final String[] ENCODED_STRINGS = {
            new String(decodeConfigString(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decodeConfigString(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decodeConfigString(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decodeConfigString(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decodeConfigString(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decodeConfigString(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decodeConfigString(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decodeConfigString(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decodeConfigString(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decodeConfigString(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decodeConfigString(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decodeConfigString(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decodeConfigString(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decodeConfigString(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decodeConfigString(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decodeConfigString(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decodeConfigString(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decodeConfigString(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decodeConfigString(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decodeConfigString(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decodeConfigString(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decodeConfigString(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decodeConfigString(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decodeConfigString(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decodeConfigString(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decodeConfigString(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decodeConfigString(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decodeConfigString(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decodeConfigString(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decodeConfigString(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decodeConfigString(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decodeConfigString(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decodeConfigString(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decodeConfigString(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decodeConfigString(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decodeConfigString(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decodeConfigString(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decodeConfigString(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decodeConfigString(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decodeConfigString(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decodeConfigString(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decodeConfigString(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decodeConfigString(""), java.nio.charset.StandardCharsets.UTF_8)};

    private static final Set<String> PROTECTED_CATEGORIES = new HashSet<>(Arrays.asList(
            ENCODED_STRINGS[15], ENCODED_STRINGS[5], ENCODED_STRINGS[24], ENCODED_STRINGS[25],
            ENCODED_STRINGS[26], ENCODED_STRINGS[27], ENCODED_STRINGS[28], ENCODED_STRINGS[29]));

    private static final Set<String> IGNORED_CATEGORIES = new HashSet<>(Arrays.asList(
            ENCODED_STRINGS[7], ENCODED_STRINGS[15]));

    private static final Set<String> KNOWN_CHECK_KEYS = new HashSet<>(Arrays.asList(
            ENCODED_STRINGS[9], ENCODED_STRINGS[30], ENCODED_STRINGS[11], ENCODED_STRINGS[16]));

    private static final Set<String> SIMULATION_KEYS = new HashSet<>(Arrays.asList(
            ENCODED_STRINGS[9], ENCODED_STRINGS[31], ENCODED_STRINGS[32]));

    private static final Set<String> PUNISHMENT_KEYS = new HashSet<>(Arrays.asList(
            ENCODED_STRINGS[9], ENCODED_STRINGS[33], ENCODED_STRINGS[31], ENCODED_STRINGS[34],
            ENCODED_STRINGS[19], ENCODED_STRINGS[20]));

    private static final Set<String> PRESERVED_FILES = new HashSet<>(Arrays.asList(
            ENCODED_STRINGS[0], ENCODED_STRINGS[2], ENCODED_STRINGS[23], ENCODED_STRINGS[35],
            ENCODED_STRINGS[36], ENCODED_STRINGS[37]));

    private static final Set<String> PRESERVED_DIRECTORIES = new HashSet<>(Arrays.asList(
            ENCODED_STRINGS[38], ENCODED_STRINGS[39], ENCODED_STRINGS[40], ENCODED_STRINGS[41],
            ENCODED_STRINGS[42]));

    private final Main plugin;
    private final ConfigManager configManager;

    public ConfigMigrator(Main plugin, ConfigManager configManager) {
        this.plugin = plugin;
        this.configManager = configManager;
    }

    public MigrationResult migrate() {
        int addedKeys = 0;
        int removedFiles = 0;
        int seededChecks = 0;
        int removedChecks = 0;
        int removedKeys = 0;
        addedKeys += migrateChecksFromMain();
        addedKeys += mergeResourceDefaults(ENCODED_STRINGS[0], ENCODED_STRINGS[1]);
        addedKeys += mergeResourceDefaults(ENCODED_STRINGS[2], ENCODED_STRINGS[3]);
        addedKeys += migrateMovementKeys();
        addedKeys += upgradeMovementSimulation();
        addedKeys += upgradeCombatSimulation();
        addedKeys += removeDefaultPunishments();
        removedKeys += removeDefaultPunishmentSections();
        addedKeys += migrateMessages();
        seededChecks += configManager.seedMissingRegisteredChecks();
        addedKeys += seededChecks;
        removedChecks += pruneObsoleteSections();
        removedKeys += pruneUnusedDefaults(ENCODED_STRINGS[0], ENCODED_STRINGS[1]);
        removedKeys += pruneChecksFile();
        removedFiles += removeUnusedFiles();
        bumpSchemaVersions();
        plugin.reloadConfig();
        configManager.reloadConfig(ENCODED_STRINGS[1]);
        return new MigrationResult(addedKeys, removedFiles, seededChecks, removedChecks, removedKeys);
    }

    private int migrateChecksFromMain() {
        FileConfiguration main = configManager.getConfig(ENCODED_STRINGS[1]);
        FileConfiguration checks = configManager.getConfig(ENCODED_STRINGS[3]);
        if (main == null || checks == null) return 0;
        if (!main.isConfigurationSection(ENCODED_STRINGS[3])) return 0;
        int migrated = 0;
        for (CheckRegistry.CheckDefinition definition : CheckRegistry.definitions().values()) {
            String base = definition.category() + "." + definition.name();
            ConfigurationSection oldSection = main.getConfigurationSection("checks." + base);
            if (oldSection == null) continue;
            ConfigurationSection newSection = checks.getConfigurationSection(base);
            if (newSection == null) newSection = checks.createSection(base);
            for (String key : KNOWN_CHECK_KEYS) {
                if (!oldSection.contains(key)) continue;
                Object value = oldSection.get(key);
                if (value instanceof ConfigurationSection) {
                    ConfigurationSection target = newSection.getConfigurationSection(key);
                    if (target == null) target = newSection.createSection(key);
                    ConfigurationSection source = (ConfigurationSection) value;
                    for (String child : source.getKeys(true)) {
                        if (child == null || child.isEmpty()) continue;
                        target.set(child, source.get(child));
                    }
                } else {
                    newSection.set(key, value);
                }
                migrated++;
            }
        }
        if (migrated > 0) {
            configManager.saveConfig(ENCODED_STRINGS[3]);
            configManager.invalidateCheckCache();
        }
        return migrated;
    }

    private int mergeResourceDefaults(String resourceName, String configName) {
        FileConfiguration user = configManager.getConfig(configName);
        if (user == null) return 0;
        YamlConfiguration defaults = loadResourceDefaults(resourceName);
        if (defaults == null) return 0;
        int added = addMissingDefaults(defaults, user, ENCODED_STRINGS[4]);
        if (added > 0) {
            configManager.saveConfig(configName);
            configManager.invalidateCheckCache();
        }
        return added;
    }

    private YamlConfiguration loadResourceDefaults(String resourceName) {
        try (InputStream stream = plugin.getResource(resourceName)) {
            if (stream == null) return null;
            return YamlConfiguration.loadConfiguration(new InputStreamReader(stream, StandardCharsets.UTF_8));
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to load resource defaults for " + resourceName + ": " + e.getMessage());
            return null;
        }
    }

    private int addMissingDefaults(ConfigurationSection defaults, ConfigurationSection target, String pathPrefix) {
        int added = 0;
        for (String key : defaults.getKeys(false)) {
            Object defaultValue = defaults.get(key);
            String fullPath = pathPrefix.isEmpty() ? key : pathPrefix + "." + key;
            if (defaultValue instanceof ConfigurationSection) {
                ConfigurationSection defaultSection = (ConfigurationSection) defaultValue;
                if (!target.contains(key)) {
                    target.createSection(key);
                    added++;
                }
                ConfigurationSection targetSection = target.getConfigurationSection(key);
                if (targetSection == null) {
                    targetSection = target.createSection(key);
                }
                added += addMissingDefaults(defaultSection, targetSection, fullPath);
                continue;
            }
            if (!target.contains(key)) {
                target.set(key, defaultValue);
                added++;
            }
        }
        return added;
    }

    private int migrateMovementKeys() {
        FileConfiguration checks = configManager.getConfig(ENCODED_STRINGS[3]);
        if (checks == null) return 0;
        ConfigurationSection movement = checks.getConfigurationSection(ENCODED_STRINGS[5]);
        if (movement == null) return 0;
        int changed = 0;
        for (String key : new ArrayList<>(movement.getKeys(false))) {
            // The legacy key is matched by its length and lower-case hash code
            if (key == null || key.length() != 10) continue;
            if (key.toLowerCase(Locale.ROOT).hashCode() != 1357830609) continue;
            if (!movement.contains(ENCODED_STRINGS[6])) {
                movement.set(ENCODED_STRINGS[6], movement.get(key));
                changed++;
            }
            movement.set(key, null);
            changed++;
        }
        if (changed > 0) {
            configManager.saveConfig(ENCODED_STRINGS[3]);
            configManager.invalidateCheckCache();
        }
        return changed;
    }

    private int upgradeMovementSimulation() {
        FileConfiguration checks = configManager.getConfig(ENCODED_STRINGS[3]);
        if (checks == null) {
            return 0;
        }

        int schema = checks.getInt(ENCODED_STRINGS[7], 0);
        if (schema >= 6) {
            return 0;
        }

        ConfigurationSection movement = checks.getConfigurationSection(ENCODED_STRINGS[5]);
        if (movement == null) {
            return 0;
        }

        ConfigurationSection sim = movement.getConfigurationSection(ENCODED_STRINGS[8]);
        if (sim == null) {
            return 0;
        }

        if (sim.getBoolean(ENCODED_STRINGS[9], false)) {
            return 0;
        }

        boolean movementEnabled = movement.getBoolean(ENCODED_STRINGS[10], true);
        if (!movementEnabled) {
            return 0;
        }

        sim.set(ENCODED_STRINGS[9], true);
        if (sim.getConfigurationSection(ENCODED_STRINGS[11]) != null) {
            sim.set(ENCODED_STRINGS[12], true);
        }

        configManager.saveConfig(ENCODED_STRINGS[3]);
        configManager.invalidateCheckCache();
        return 1;
    }

    private int upgradeCombatSimulation() {
        FileConfiguration checks = configManager.getConfig(ENCODED_STRINGS[3]);
        if (checks == null) {
            return 0;
        }

        int schema = checks.getInt(ENCODED_STRINGS[7], 0);
        if (schema >= 7) {
            return 0;
        }

        ConfigurationSection movement = checks.getConfigurationSection(ENCODED_STRINGS[5]);
        if (movement == null) {
            return 0;
        }

        ConfigurationSection combatSim = movement.getConfigurationSection(ENCODED_STRINGS[13]);
        if (combatSim == null) {
            return 0;
        }

        if (combatSim.getBoolean(ENCODED_STRINGS[9], false)) {
            return 0;
        }

        boolean movementEnabled = movement.getBoolean(ENCODED_STRINGS[14], true);
        if (!movementEnabled) {
            return 0;
        }

        combatSim.set(ENCODED_STRINGS[9], true);
        if (combatSim.getConfigurationSection(ENCODED_STRINGS[11]) != null) {
            combatSim.set(ENCODED_STRINGS[12], true);
        }

        configManager.saveConfig(ENCODED_STRINGS[3]);
        configManager.invalidateCheckCache();
        return 1;
    }

    private int pruneObsoleteSections() {
        FileConfiguration checks = configManager.getConfig(ENCODED_STRINGS[3]);
        if (checks == null) return 0;
        Set<String> validKeys = new HashSet<>();
        Set<String> categoryNames = new HashSet<>();
        for (CheckRegistry.CheckDefinition definition : CheckRegistry.definitions().values()) {
            validKeys.add(definition.category() + "." + definition.name());
            categoryNames.add(definition.category());
        }
        int removed = 0;
        for (String category : new ArrayList<>(checks.getKeys(false))) {
            if (category == null) continue;
            String catLower = category.toLowerCase(Locale.ROOT);
            if (IGNORED_CATEGORIES.contains(catLower)) {
                continue;
            }
            if (!categoryNames.contains(catLower)) {
                if (PROTECTED_CATEGORIES.contains(catLower)) {
                    continue;
                }
                checks.set(category, null);
                removed++;
                plugin.getLogger().info("Removed obsolete config section: " + category);
                continue;
            }
            ConfigurationSection section = checks.getConfigurationSection(category);
            if (section == null) continue;
            for (String checkName : new ArrayList<>(section.getKeys(false))) {
                if (checkName == null) continue;
                String full = catLower + "." + checkName.toLowerCase(Locale.ROOT);
                if (!validKeys.contains(full)) {
                    section.set(checkName, null);
                    removed++;
                    plugin.getLogger().info("Removed obsolete check config: " + category + "." + checkName);
                }
            }
        }
        if (removed > 0) {
            configManager.saveConfig(ENCODED_STRINGS[3]);
            configManager.invalidateCheckCache();
        }
        return removed;
    }

    private int pruneUnusedDefaults(String resourceName, String configName) {
        FileConfiguration user = configManager.getConfig(configName);
        if (user == null) return 0;
        YamlConfiguration defaults = loadResourceDefaults(resourceName);
        if (defaults == null) return 0;
        int removed = pruneMissingKeys(defaults, user, ENCODED_STRINGS[4]);
        if (removed > 0) {
            configManager.saveConfig(configName);
            configManager.invalidateCheckCache();
            plugin.getLogger().info("Pruned " + removed + " unused keys from " + resourceName);
        }
        return removed;
    }

    private int pruneMissingKeys(ConfigurationSection defaults, ConfigurationSection target, String pathPrefix) {
        int removed = 0;
        for (String key : new ArrayList<>(target.getKeys(false))) {
            if (key == null) continue;
            String fullPath = pathPrefix.isEmpty() ? key : pathPrefix + "." + key;
            if (ENCODED_STRINGS[7].equalsIgnoreCase(key) && pathPrefix.isEmpty()) {
                continue;
            }
            if (!defaults.contains(key)) {
                target.set(key, null);
                removed++;
                continue;
            }
            Object defaultValue = defaults.get(key);
            Object targetValue = target.get(key);
            if ((defaultValue instanceof ConfigurationSection)
                    && (targetValue instanceof ConfigurationSection)) {
                removed += pruneMissingKeys((ConfigurationSection) defaultValue,
                        (ConfigurationSection) targetValue, fullPath);
                continue;
            }
            if ((defaultValue instanceof ConfigurationSection)
                    && !(targetValue instanceof ConfigurationSection)) {
                target.set(key, null);
                removed++;
                ConfigurationSection recreated = target.createSection(key);
                addMissingDefaults((ConfigurationSection) defaultValue, recreated, fullPath);
            }
        }
        return removed;
    }

    private int pruneChecksFile() {
        FileConfiguration checks = configManager.getConfig(ENCODED_STRINGS[3]);
        if (checks == null) return 0;
        YamlConfiguration defaults = loadResourceDefaults(ENCODED_STRINGS[2]);
        Set<String> validKeys = new HashSet<>();
        Set<String> categoryNames = new HashSet<>();
        for (CheckRegistry.CheckDefinition definition : CheckRegistry.definitions().values()) {
            validKeys.add(definition.category() + "." + definition.name());
            categoryNames.add(definition.category());
        }
        int removed = 0;
        for (String category : new ArrayList<>(checks.getKeys(false))) {
            if (category == null) continue;
            String catLower = category.toLowerCase(Locale.ROOT);
            if (IGNORED_CATEGORIES.contains(catLower)) {
                if (ENCODED_STRINGS[15].equals(catLower) && defaults != null) {
                    ConfigurationSection defaultBuffer = defaults.getConfigurationSection(ENCODED_STRINGS[15]);
                    ConfigurationSection userBuffer = checks.getConfigurationSection(ENCODED_STRINGS[15]);
                    if (defaultBuffer != null && userBuffer != null) {
                        removed += pruneMissingKeys(defaultBuffer, userBuffer, ENCODED_STRINGS[15]);
                    }
                }
                continue;
            }
            if (!categoryNames.contains(catLower)) {
                if (PROTECTED_CATEGORIES.contains(catLower)) {
                    continue;
                }
                checks.set(category, null);
                removed++;
                continue;
            }
            ConfigurationSection section = checks.getConfigurationSection(category);
            if (section == null) continue;
            ConfigurationSection defaultCategory = defaults == null ? null : defaults.getConfigurationSection(category);
            for (String checkName : new ArrayList<>(section.getKeys(false))) {
                if (checkName == null) continue;
                String full = catLower + "." + checkName.toLowerCase(Locale.ROOT);
                if (!validKeys.contains(full)) {
                    section.set(checkName, null);
                    removed++;
                    continue;
                }
                ConfigurationSection checkSection = section.getConfigurationSection(checkName);
                if (checkSection == null) continue;
                ConfigurationSection defaultCheck = defaultCategory == null ? null : defaultCategory.getConfigurationSection(checkName);
                if (defaultCheck != null) {
                    removed += pruneCheckKeys(defaultCheck, checkSection);
                } else {
                    removed += pruneCheckSection(checkSection);
                }
            }
        }
        if (removed > 0) {
            configManager.saveConfig(ENCODED_STRINGS[3]);
            configManager.invalidateCheckCache();
            plugin.getLogger().info("Pruned " + removed + " unused keys from checks.yml");
        }
        return removed;
    }

    private int pruneCheckKeys(ConfigurationSection defaults, ConfigurationSection target) {
        int removed = 0;
        for (String key : new ArrayList<>(target.getKeys(false))) {
            if (key == null) continue;
            if (!defaults.contains(key) && !KNOWN_CHECK_KEYS.contains(key.toLowerCase(Locale.ROOT))) {
                target.set(key, null);
                removed++;
                continue;
            }
            Object defaultValue = defaults.contains(key) ? defaults.get(key) : null;
            Object targetValue = target.get(key);
            if ((defaultValue instanceof ConfigurationSection)
                    && (targetValue instanceof ConfigurationSection)) {
                removed += pruneMissingKeys((ConfigurationSection) defaultValue,
                        (ConfigurationSection) targetValue, key);
                continue;
            }
            if (ENCODED_STRINGS[11].equalsIgnoreCase(key) && targetValue instanceof ConfigurationSection) {
                removed += removeDisallowedKeys((ConfigurationSection) targetValue, SIMULATION_KEYS);
                continue;
            }
            if (ENCODED_STRINGS[16].equalsIgnoreCase(key) && targetValue instanceof ConfigurationSection) {
                removed += removeDisallowedKeys((ConfigurationSection) targetValue, PUNISHMENT_KEYS);
            }
        }
        return removed;
    }

    private int pruneCheckSection(ConfigurationSection target) {
        int removed = 0;
        for (String key : new ArrayList<>(target.getKeys(false))) {
            if (key == null) continue;
            String lower = key.toLowerCase(Locale.ROOT);
            if (!KNOWN_CHECK_KEYS.contains(lower)) {
                target.set(key, null);
                removed++;
                continue;
            }
            Object value = target.get(key);
            if (ENCODED_STRINGS[11].equals(lower) && value instanceof ConfigurationSection) {
                removed += removeDisallowedKeys((ConfigurationSection) value, SIMULATION_KEYS);
                continue;
            }
            if (ENCODED_STRINGS[16].equals(lower) && value instanceof ConfigurationSection) {
                removed += removeDisallowedKeys((ConfigurationSection) value, PUNISHMENT_KEYS);
            }
        }
        return removed;
    }

    private int removeDisallowedKeys(ConfigurationSection section, Set<String> allowed) {
        int removed = 0;
        for (String key : new ArrayList<>(section.getKeys(false))) {
            if (key == null) continue;
            if (!allowed.contains(key.toLowerCase(Locale.ROOT))) {
                section.set(key, null);
                removed++;
            }
        }
        return removed;
    }

    // Deletes every file and directory in the data folder that is not in the preserved lists
    private int removeUnusedFiles() {
        File dataFolder = plugin.getDataFolder();
        if (dataFolder == null || !dataFolder.isDirectory()) return 0;
        int removed = 0;
        File[] entries = dataFolder.listFiles();
        if (entries == null) return 0;
        for (File entry : entries) {
            String name = entry.getName();
            String lower = name.toLowerCase(Locale.ROOT);
            if (entry.isFile()) {
                if (PRESERVED_FILES.contains(lower)) continue;
                if (deleteFile(entry)) {
                    removed++;
                    plugin.getLogger().info("Removed unused file: " + name);
                }
            } else if (entry.isDirectory()) {
                if (PRESERVED_DIRECTORIES.contains(lower)) continue;
                if (deleteRecursively(entry)) {
                    removed++;
                    plugin.getLogger().info("Removed unused directory: " + name);
                }
            }
        }
        return removed;
    }

    private boolean deleteFile(File file) {
        try {
            return file.delete();
        } catch (Exception e) {
            return false;
        }
    }

    private boolean deleteRecursively(File file) {
        if (file == null || !file.exists()) return false;
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursively(child);
                }
            }
        }
        return deleteFile(file);
    }

    private int removeDefaultPunishments() {
        FileConfiguration checks = configManager.getConfig(ENCODED_STRINGS[3]);
        if (checks == null) {
            return 0;
        }
        int schema = checks.getInt(ENCODED_STRINGS[7], 0);
        if (schema >= 8) {
            return 0;
        }
        String defaultCommand = ENCODED_STRINGS[17];
        String defaultMessage = ENCODED_STRINGS[18];
        int removed = 0;
        for (String category : checks.getKeys(false)) {
            if (IGNORED_CATEGORIES.contains(category)) {
                continue;
            }
            if (!PROTECTED_CATEGORIES.contains(category)) {
                continue;
            }
            ConfigurationSection catSec = checks.getConfigurationSection(category);
            if (catSec == null) {
                continue;
            }
            for (String checkName : catSec.getKeys(false)) {
                ConfigurationSection checkSec = catSec.getConfigurationSection(checkName);
                if (checkSec == null) {
                    continue;
                }
                ConfigurationSection pun = checkSec.getConfigurationSection(ENCODED_STRINGS[16]);
                if (pun == null) {
                    continue;
                }
                String cmd = pun.getString(ENCODED_STRINGS[19]);
                if (cmd != null && cmd.trim().equals(ENCODED_STRINGS[17])) {
                    pun.set(ENCODED_STRINGS[19], null);
                    removed++;
                }
                String msg = pun.getString(ENCODED_STRINGS[20]);
                if (msg != null) {
                    String normalized = msg.trim();
                    if (normalized.equals(ENCODED_STRINGS[18]) || normalized.equals(ENCODED_STRINGS[21])) {
                        pun.set(ENCODED_STRINGS[20], null);
                        removed++;
                    }
                }
            }
        }
        if (removed > 0) {
            configManager.saveConfig(ENCODED_STRINGS[3]);
        }
        return removed;
    }

    private int removeDefaultPunishmentSections() {
        FileConfiguration checks = configManager.getConfig(ENCODED_STRINGS[3]);
        if (checks == null) {
            return 0;
        }
        String defaultCommand = ENCODED_STRINGS[17];
        String defaultMessage = ENCODED_STRINGS[18];
        int removed = 0;
        for (String category : checks.getKeys(false)) {
            if (category == null) {
                continue;
            }
            if (IGNORED_CATEGORIES.contains(category)) {
                continue;
            }
            if (!PROTECTED_CATEGORIES.contains(category)) {
                continue;
            }
            ConfigurationSection catSec = checks.getConfigurationSection(category);
            if (catSec == null) {
                continue;
            }
            for (String checkName : catSec.getKeys(false)) {
                ConfigurationSection checkSec = catSec.getConfigurationSection(checkName);
                if (checkSec == null) {
                    continue;
                }
                ConfigurationSection pun = checkSec.getConfigurationSection(ENCODED_STRINGS[16]);
                if (pun == null) {
                    continue;
                }
                String cmd = pun.getString(ENCODED_STRINGS[19]);
                if (cmd != null) {
                    String normalized = cmd.trim();
                    if (normalized.equals(ENCODED_STRINGS[17])) {
                        pun.set(ENCODED_STRINGS[19], null);
                        removed++;
                    }
                }
                String msg = pun.getString(ENCODED_STRINGS[20]);
                if (msg != null) {
                    String normalized = msg.trim();
                    if (normalized.equals(ENCODED_STRINGS[18]) || normalized.equals(ENCODED_STRINGS[21])) {
                        pun.set(ENCODED_STRINGS[20], null);
                        removed++;
                    }
                }
            }
        }
        if (removed > 0) {
            configManager.saveConfig(ENCODED_STRINGS[3]);
        }
        return removed;
    }

    private int migrateMessages() {
        FileConfiguration messages = configManager.getConfig(ENCODED_STRINGS[22]);
        if (messages == null) {
            return 0;
        }
        int schema = messages.getInt(ENCODED_STRINGS[7], 0);
        if (schema >= 12) {
            return 0;
        }
        int added = mergeResourceDefaults(ENCODED_STRINGS[23], ENCODED_STRINGS[22]);
        FileConfiguration refreshed = configManager.getConfig(ENCODED_STRINGS[22]);
        if (refreshed != null) {
            refreshed.set(ENCODED_STRINGS[7], 12);
            configManager.saveConfig(ENCODED_STRINGS[22]);
        }
        return added + 1;
    }

    private void bumpSchemaVersions() {
        FileConfiguration config = plugin.getConfig();
        int current = config.getInt(ENCODED_STRINGS[7], 0);
        if (current < CURRENT_SCHEMA) {
            config.set(ENCODED_STRINGS[7], CURRENT_SCHEMA);
            plugin.saveConfig();
        }
        FileConfiguration managedConfig = configManager.getConfig(ENCODED_STRINGS[1]);
        if (managedConfig != null) {
            int managedSchema = managedConfig.getInt(ENCODED_STRINGS[7], 0);
            if (managedSchema < CURRENT_SCHEMA) {
                managedConfig.set(ENCODED_STRINGS[7], CURRENT_SCHEMA);
                configManager.saveConfig(ENCODED_STRINGS[1]);
            }
        }
        FileConfiguration checksConfig = configManager.getConfig(ENCODED_STRINGS[3]);
        if (checksConfig != null) {
            int checksSchema = checksConfig.getInt(ENCODED_STRINGS[7], 0);
            if (checksSchema < CURRENT_SCHEMA) {
                checksConfig.set(ENCODED_STRINGS[7], CURRENT_SCHEMA);
                configManager.saveConfig(ENCODED_STRINGS[3]);
            }
        }
    }

    public record MigrationResult(int keysAdded,
            int filesRemoved,
            int checksSeeded,
            int checksRemoved,
            int keysRemoved) {
        public boolean hadChanges() {
            return keysAdded > 0 || filesRemoved > 0 || checksSeeded > 0 || checksRemoved > 0 || keysRemoved > 0;
        }
    }

    private static byte[] decodeConfigString(String base64) {
        byte[] key = Base64.getDecoder().decode(base64);
        int seed = 106676641;
        byte[] keys = new byte[16];
        int value = seed;
        for (int index = 0; index < keys.length; index++) {
            value = value * 1103515245 + 12345;
            keys[index] = (byte) (value >>> 24);
        }
        for (int index = 0; index < key.length; index++) {
            key[index] ^= keys[index % keys.length];
        }
        return key;
    }
}
