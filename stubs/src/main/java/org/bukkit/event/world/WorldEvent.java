// Stand-in for the Bukkit API (stubs/): only the members this project calls.
package org.bukkit.event.world;

import org.bukkit.World;
import org.bukkit.event.Event;

/** An event about a world. */
public abstract class WorldEvent extends Event {
    private final World world;

    protected WorldEvent(World world) {
        super();
        this.world = world;
    }

    public World getWorld() {
        return world;
    }
}
