// Stand-in for the Bukkit API (stubs/): only the members this project calls.
package org.bukkit;

/** How a ray trace treats fluids: NEVER passes through them. */
public enum FluidCollisionMode {
    NEVER
}
