// Stand-in for the Bukkit API (stubs/): only the members this project calls.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/** A world. */
public interface World {
    String getName();

    UUID getUID();

    /** The lowest block y of the world. */
    int getMinHeight();

    /** One above the highest block y of the world. */
    int getMaxHeight();

    Block getBlockAt(int x, int y, int z);

    /** The y of the highest block in the column that stops movement or holds a fluid. */
    int getHighestBlockYAt(int x, int z);

    /** The chunk, loading it if it is not loaded. */
    Chunk getChunkAt(int x, int z);

    boolean isChunkLoaded(int x, int z);

    List<Player> getPlayers();

    /** All entities in the world, players included. */
    List<Entity> getEntities();

    /** The entities whose boxes reach into the box of half-sizes x, y, z around the location. */
    Collection<Entity> getNearbyEntities(Location location, double x, double y, double z);

    Entity spawnEntity(Location location, EntityType type);

    /**
     * The first block whose shape the ray from start along direction hits within maxDistance, or null.
     * ignorePassableBlocks skips blocks without collision (plants, torches); otherwise their outline counts.
     */
    RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance,
                                  FluidCollisionMode fluidCollisionMode, boolean ignorePassableBlocks);

    WorldBorder getWorldBorder();

    /** The rule's value as text, or null for a name that is no game rule. */
    String getGameRuleValue(String rule);

    <T> T getGameRuleValue(GameRule<T> rule);
}
