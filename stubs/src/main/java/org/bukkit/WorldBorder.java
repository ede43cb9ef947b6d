// Stand-in for the Bukkit API (stubs/): only the members this project calls.
package org.bukkit;

/** A world's border: a square of the given side length around its center. */
public interface WorldBorder {
    Location getCenter();

    double getSize();
}
