// Stand-in for the Bukkit API (stubs/): only the members this project calls.
package org.bukkit.plugin;

/** Priority of a registered service. */
public enum ServicePriority {
    Lowest, Low, Normal, High, Highest
}
