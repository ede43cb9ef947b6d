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

    @SuppressWarnings("unchecked")
    public List<String> getAuthors() {
        Object a = yaml.get("authors");
        return a instanceof List ? (List<String>) a : Collections.emptyList();
    }
}
