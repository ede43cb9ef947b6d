// Stand-in for the Bukkit API (stubs/): only the members this project calls.
package org.bukkit.block.data;

/** A rail, with the way its track runs. */
public interface Rail extends BlockData {
    /** The way a rail's track runs: straight, rising toward a side, or curved. */
    enum Shape {
        NORTH_SOUTH, EAST_WEST, ASCENDING_EAST, ASCENDING_WEST, ASCENDING_NORTH, ASCENDING_SOUTH, SOUTH_EAST,
        SOUTH_WEST, NORTH_WEST, NORTH_EAST
    }

    Shape getShape();
}
