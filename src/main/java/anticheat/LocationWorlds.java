/*
 * Reports true only when both locations are non-null and have equal, non-null worlds.
 */
package anticheat;

import org.bukkit.Location;

public final class LocationWorlds {
    private LocationWorlds() {
    }

    public static boolean sameWorld(Location a, Location b) {
        if (a == null || b == null || a.getWorld() == null) {
            return false;
        }
        return b.getWorld() != null && a.getWorld().equals(b.getWorld());
    }
}
