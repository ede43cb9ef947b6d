/*
 * Wraps Bukkit entity lookups so callers get an empty collection, null or false instead of an
 * exception. Each nearby search first asks AsyncTasks.isOwnedByCurrentRegion whether the player or
 * location may be read here, and returns empty when it may not. anyNearby and copyNearby build on
 * nearby(Player, ...).
 */
package anticheat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public final class EntityFinder {
    private EntityFinder() {
    }

    /**
     * Any Throwable, errors included, is caught and reported as false.
     */
    public static boolean isPrimaryThread() {
        try {
            return Bukkit.isPrimaryThread();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Radii are half-extents of the box around the player; a null player, a failed region check or
     * any throwable gives an empty list.
     */
    public static Collection<Entity> nearby(Player player, double rx, double ry, double rz) {
        if (player == null || !AsyncTasks.isOwnedByCurrentRegion(player)) {
            return Collections.emptyList();
        }
        try {
            return player.getNearbyEntities(rx, ry, rz);
        } catch (Throwable ignored) {
            return Collections.emptyList();
        }
    }

    public static Collection<Entity> nearby(Location location, double rx, double ry, double rz) {
        // The world is checked first so a worldless location never reaches AsyncTasks or
        // getNearbyEntities.
        if (location == null || location.getWorld() == null) {
            return Collections.emptyList();
        }
        if (!AsyncTasks.isOwnedByCurrentRegion(location)) {
            return Collections.emptyList();
        }
        try {
            return location.getWorld().getNearbyEntities(location, rx, ry, rz);
        } catch (Throwable ignored) {
            return Collections.emptyList();
        }
    }

    public static boolean anyNearby(Player player, double rx, double ry, double rz) {
        Collection<Entity> entities = nearby(player, rx, ry, rz);
        return entities != null && !entities.isEmpty();
    }

    // Searches online players first, then entities within 8 blocks of the viewer.
    public static Entity byId(Player viewer, int entityId) {
        if (viewer == null) {
            return null;
        }
        if (viewer.getEntityId() == entityId) {
            return viewer;
        }
        try {
            for (Object object : Bukkit.getOnlinePlayers()) {
                Player candidate = (Player) object;
                if (candidate.getEntityId() == entityId) {
                    return candidate;
                }
            }
        } catch (Throwable ignored) {
        }
        // Only the nearby scan is gated by the region check; the player list search above is not.
        if (!AsyncTasks.isOwnedByCurrentRegion(viewer)) {
            return null;
        }
        try {
            // A radius of 8 on each axis gives a cube 16 blocks wide, so an entity 9 blocks away
            // on x is not found.
            for (Entity entity : viewer.getNearbyEntities(8.0D, 8.0D, 8.0D)) {
                if (entity.getEntityId() == entityId) {
                    return entity;
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    public static List<Entity> copyNearby(Player player, double rx, double ry, double rz) {
        Collection<Entity> entities = nearby(player, rx, ry, rz);
        if (entities == null || entities.isEmpty()) {
            return Collections.emptyList();
        }
        // Copies into a mutable ArrayList the caller can change without touching the returned
        // collection.
        return new ArrayList<Entity>(entities);
    }
}
