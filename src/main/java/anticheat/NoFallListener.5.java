/*
 * Measures how far a position sits above the nearest collidable surface beneath it. measureGap
 * samples the position at each horizontal offset in directionOffsets and keeps the smallest result
 * of findSolidBelow. findSolidBelow steps downward, reading block types from the player's world
 * cache when it reports known data and from the live world otherwise. isCollidable decides which
 * materials count as ground, and getBlockTop turns the block that was hit into a surface height,
 * preferring the cache's collision box over per-material heights.
 */
package anticheat;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;

/**
 * Holds no per-player state: every per-player lookup comes through the PlayerData argument, and
 * the only field is the static offset table.
 */
public class NoFallListener implements Listener {

    // Horizontal (x, z) offsets sampled around the player's position.
    private static final double[][] directionOffsets;

    /**
     * Calculates the smallest vertical gap between the given position and the
     * solid ground below it, sampled at every offset in {@code directionOffsets}.
     *
     * @param player The player whose world is searched.
     * @param data Player data holding the optional world cache.
     * @param originX Starting X-coordinate.
     * @param originY Starting Y-coordinate.
     * @param originZ Starting Z-coordinate.
     * @return Shortest distance to a solid block, 0 if touching one.
     */
    private double measureGap(Player player, PlayerData data, double originX, double originY, double originZ) {
        World originWorld = player.getWorld();
        // Without a world nothing can be sampled, so a fixed constant is returned instead of a
        // measured distance.
        if (originWorld == null) {
            return Double.longBitsToDouble(0x730d20a099f56f8bL ^ 0x3355e0a099f56f8bL);
        }

        // The starting value is the upper bound of the result, because Math.min can only lower it.
        double groundGap = Double.longBitsToDouble(0x958c6876ae06bec1L ^ 0xd5d4a876ae06bec1L);

        for (double[] offset : directionOffsets) {
            groundGap = Math.min(groundGap, findSolidBelow(data, originWorld, originX + offset[0], originY, originZ + offset[1]));
            // findSolidBelow clamps its results at zero, so once one offset touches ground the
            // minimum cannot fall any further and the remaining offsets are skipped.
            if (groundGap <= 0.0) {
                return 0.0;
            }
        }
        return groundGap;
    }

    private double findSolidBelow(PlayerData data, World originWorld, double originX, double originY, double originZ) {
        // Math.floor maps negative coordinates to the correct block: -0.5 floors to -1, where a
        // plain cast would give 0.
        int blockX = (int) Math.floor(originX);
        int blockZ = (int) Math.floor(originZ);

        // Takes 41 samples, each a fixed step lower than the last, and step 0 checks the block
        // that contains originY itself.
        for (int step = 0; step <= 40; step++) {
            double checkY = originY - step * Double.longBitsToDouble(0xacbc551339ed15abL ^ 0x9315cc8aa0748c31L);
            int blockY = (int) Math.floor(checkY);

            Material type;
            // The cache is used only when it exists and reports known data, and the live world is
            // read otherwise.
            if (data.getWorldCache() != null && data.getWorldCache().hasKnownData()) {
                WorldCache worldCache = data.getWorldCache();
                type = worldCache.getBlockType(blockX, blockY, blockZ);
            } else {
                type = originWorld.getBlockAt(blockX, blockY, blockZ).getType();
            }

            if (isCollidable(type)) {
                // Clamped at zero so that an origin level with or below the block top reports
                // contact. For example, origin 65.0 above a full block at blockY 63 (top 64.0)
                // gives a gap of 1.0.
                return Math.max(0.0, originY - getBlockTop(data, type, blockX, blockY, blockZ));
            }
        }
        // No collidable block found within the search range
        return Double.longBitsToDouble(0x8cd290254e8e325eL ^ 0xcc8a50254e8e325eL);
    }

    /**
     * Determines whether a material is a collidable block. Air, water, lava and
     * barrier are never collidable; materials not matched by name fall back to
     * {@link Material#isSolid()}.
     *
     * @param type The material
     * @return true if the material has a collision box, false otherwise.
     */
    private boolean isCollidable(Material type) {
        // The exclusions run before the checks that return true, so a name that contains both an
        // excluded fragment and an included one is treated as not collidable.
        if (type == Material.AIR || type == Material.WATER
                || type == Material.LAVA || type == Material.BARRIER) {
            return false;
        }
        String typeName = type.name();
        if (typeName.contains(encodedMessages[31])) {
            return false;
        }
        if (typeName.contains(encodedMessages[32]) || type == Material.COBWEB) {
            return false;
        }
        if (type == Material.SNOW || type == Material.LILY_PAD || type == Material.SCAFFOLDING) {
            return true;
        }
        if (typeName.contains(encodedMessages[30])) {
            return true;
        }
        return type.isSolid();
    }

    /**
     * Gets the real collision top of a block, preferring the world cache's
     * collision box when available.
     *
     * @param data Player data holding the optional world cache.
     * @param type The block type
     * @param blockX Block X position
     * @param blockY Block Y position
     * @param blockZ Block Z position
     * @return The Y-coordinate of the block's top surface
     */
    private double getBlockTop(PlayerData data, Material type, int blockX, int blockY, int blockZ) {
        // Unlike findSolidBelow, this method tolerates a null data argument and then uses the
        // material heights.
        if (data != null && data.getWorldCache() != null && data.getWorldCache().hasKnownData()) {
            WorldCache worldCache = data.getWorldCache();
            double[] collisionBox = worldCache.getCollisionBox(blockX, blockY, blockZ);
            // The cached box is used only if it has at least five entries and its index-4 value
            // lies above blockY plus a fixed threshold.
            if (collisionBox != null && collisionBox.length >= 5
                    && collisionBox[4] > blockY + Double.longBitsToDouble(0x65c9f699031340a6L ^ 0x5a4d8c7844bd54ddL)) {
                return collisionBox[4];
            }
        }
        return getBlockTopHeight(type, blockY);
    }

    private double getBlockTopHeight(Material type, int blockY) {
        String typeName = type.name();
        // A NaN from knownPartialTop means there is no known height, so the name-based checks
        // below decide instead.
        double partial = BlockSupport.knownPartialTop(type);
        if (!Double.isNaN(partial)) {
            return blockY + partial;
        }

        // The first branch that matches wins, so the order of these checks sets the height for
        // names that match several fragments.
        if (typeName.contains(encodedMessages[33])
                || typeName.endsWith(encodedMessages[34])
                || typeName.contains(encodedMessages[35])) {
            return blockY + Double.longBitsToDouble(0xe55ecd6e9ebbd4bbL ^ 0xdaa6cd6e9ebbd4bbL);
        }

        if (typeName.contains(encodedMessages[30])
                || type == Material.SNOW
                || type == Material.LILY_PAD) {
            return blockY + Double.longBitsToDouble(0xabfe7b6316bce72eL ^ 0x943e7b6316bce72eL);
        }

        if (typeName.contains(encodedMessages[24])
                || typeName.contains(encodedMessages[23])) {
            return blockY + Double.longBitsToDouble(0x98b7a75ea8066981L ^ 0xa759a75ea8066981L);
        }

        if (type == Material.SOUL_SAND
                || type == Material.HONEY_BLOCK
                || typeName.contains(encodedMessages[29])) {
            return blockY + Double.longBitsToDouble(0x8480de9a16578b65L ^ 0xbb6cde9a16578b65L);
        }

        if (matchesNameSuffix(type)) {
            return blockY + Double.longBitsToDouble(0x6cc1eb47eb47b105L ^ 0x5323eb47eb47b105L);
        }

        // Any other material is treated as full height: blockY 63 gives a top of 64.0.
        return blockY + 1.0;
    }
}
