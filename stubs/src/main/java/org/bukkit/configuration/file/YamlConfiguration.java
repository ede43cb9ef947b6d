// Stand-in for the Bukkit API (stubs/): only the members this project calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/** A configuration in YAML, read and written with SnakeYAML. */
public class YamlConfiguration extends FileConfiguration {
    private final Map<String, Object> defaults = new LinkedHashMap<>();
    private final YamlConfigurationOptions options = new YamlConfigurationOptions(this);

    /**
     * Defaults are only stored here; get and contains never fall back to them as Bukkit's do.
     */
    public void addDefault(String path, Object value) {
        defaults.put(path, value);
    }

    public YamlConfigurationOptions options() {
        return options;
    }

    void copyDefaults() {
        for (Map.Entry<String, Object> e : defaults.entrySet()) {
            if (!contains(e.getKey())) {
                set(e.getKey(), e.getValue());
            }
        }
    }

    @Override
    public String saveToString() {
        DumperOptions o = new DumperOptions();
        o.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        String s = new Yaml(o).dump(toPlain());
        StringBuilder head = new StringBuilder();
        if (options.header() != null) {
            for (String line : options.header().split("\n")) {
                head.append("# ").append(line).append('\n');
            }
        }
        return head + ("{}\n".equals(s) ? "" : s);
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object root;
        try {
            root = new Yaml().load(contents);
        } catch (RuntimeException e) {
            throw new InvalidConfigurationException("invalid YAML", e);
        }
        map.clear();
        // A top level that is not a map leaves this empty instead of throwing
        // InvalidConfigurationException as Bukkit does.
        if (root instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) root).entrySet()) {
                set(String.valueOf(e.getKey()), e.getValue());
            }
        }
    }

    /** Loads a file; a missing or broken file gives an empty configuration. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration c = new YamlConfiguration();
        try {
            if (file.exists()) {
                c.load(file);
            }
        } catch (Exception ignored) {
        }
        return c;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration c = new YamlConfiguration();
        try {
            c.load(reader);
        } catch (Exception ignored) {
        }
        return c;
    }
}
