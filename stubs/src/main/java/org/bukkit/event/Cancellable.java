// Stand-in for the Bukkit API (stubs/): only the members this project calls.
package org.bukkit.event;

/** An event that can be cancelled. */
public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}
