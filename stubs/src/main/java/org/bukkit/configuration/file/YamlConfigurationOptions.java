// Stand-in for the Bukkit API (stubs/): only the members this project calls.
package org.bukkit.configuration.file;

/** Options of a YAML configuration: its header, and whether defaults are copied into its values. */
public final class YamlConfigurationOptions {
    private final YamlConfiguration owner;
    private String header;

    YamlConfigurationOptions(YamlConfiguration owner) {
        this.owner = owner;
    }

    public YamlConfigurationOptions header(String header) {
        this.header = header;
        return this;
    }

    String header() {
        return header;
    }

    /** With true, every default that has no value yet becomes a value, so that it is saved. */
    public YamlConfigurationOptions copyDefaults(boolean copy) {
        if (copy) {
            owner.copyDefaults();
        }
        return this;
    }
}
