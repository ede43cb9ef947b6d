// Stand-in for the Bukkit API (stubs/): only the members this project calls.
package org.bukkit;

/** Something that can carry a custom name. */
public interface Nameable {
    void setCustomName(String name);
}
