// Stand-in for the Bukkit API (stubs/): only the members this project calls.
package org.bukkit.persistence;

/** Something that carries persistent data. */
public interface PersistentDataHolder {
    PersistentDataContainer getPersistentDataContainer();
}
