// Stand-in for the Bukkit API (stubs/): only the members this project calls.
package org.bukkit;

/** Something with a namespaced key. */
public interface Keyed {
    NamespacedKey getKey();
}
