// Stand-in for the Bukkit API (stubs/): only the members this project calls.
package org.bukkit.event;

/** Marks a class whose @EventHandler methods receive events. */
public interface Listener {
}
