// Stand-in for the Bukkit API (stubs/): only the members this project calls.
package org.bukkit.plugin;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/** What plugin.yml says. */
public final class PluginDescriptionFile {
    private final Map<String, Object> yaml;

    public PluginDescriptionFile(Map<String, Object> yaml) {
        this.yaml = yaml;
    }

    /**
     * A missing key gives the text "null" here, while Bukkit rejects a plugin.yml that lacks name,
     * version or main.
     */
    public String getName() {
        return String.valueOf(yaml.get("name"));
    }

    public String getVersion() {
        return String.valueOf(yaml.get("version"));
    }

    public String getMain() {
        return String.valueOf(yaml.get("main"));
    }

    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getCommands() {
        Object c = yaml.get("commands");
        return c instanceof Map ? (Map<String, Map<String, Object>>) c : Collections.emptyMap();
    }

    /** Each declared permission's default: "op", "not op", "true" or "false". */
    @SuppressWarnings("unchecked")
    public Map<String, String> getPermissionDefaults() {
        Map<String, String> out = new java.util.LinkedHashMap<>();
        Object p = yaml.get("permissions");
        if (p instanceof Map) {
            for (Map.Entry<String, Object> e : ((Map<String, Object>) p).entrySet()) {
                Object def = e.getValue() instanceof Map ? ((Map<String, Object>) e.getValue()).get("default") : null;
                out.put(e.getKey(), def == null ? "op" : String.valueOf(def).toLowerCase());
            }
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    public List<String> getAuthors() {
        Object a = yaml.get("authors");
        return a instanceof List ? (List<String>) a : Collections.emptyList();
    }
}
