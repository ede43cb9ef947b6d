package anticheat;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.World;

/**
 * Classifies the climbable block at a position (ladder, vine, scaffolding or none) and gives the
 * upward climbing speed that goes with it.
 */
public final class BlockResolver {

    /** What the block at the feet lets a player climb. */
    public enum BlockResolution {
        NONE,
        LADDER,
        VINE,
        SCAFFOLDING
    }

    private BlockResolver() {
    }

    /**
     * Resolves the block that holds the feet at loc. The cached view is read first; when it has
     * no data for that block and liveFallback is set, the live world of loc is read instead.
     */
    public static BlockResolution resolve(LayeredBlockView world, Location loc, boolean liveFallback) {
        if (loc == null) return BlockResolution.NONE;
        int x = (int) Math.floor(loc.getX());
        int y = (int) Math.floor(loc.getY());
        int z = (int) Math.floor(loc.getZ());
        Material type = null;
        if (world != null && world.isKnown(x, y, z)) {
            type = world.getBlockType(x, y, z);
        } else if (liveFallback) {
            World live = loc.getWorld();
            if (live != null) {
                type = live.getBlockAt(x, y, z).getType();
            }
        }
        return classify(type);
    }

    /**
     * Upward speed while climbing the given kind of block; no climbable block gives 0.
     */
    public static double upSpeed(BlockResolution resolution, PhysicsMode physics) {
        if (resolution == null || resolution == BlockResolution.NONE) return 0.0D;
        PhysicsMode mode = physics != null ? physics : PhysicsMode.MODERN;
        return mode.climbUpSpeed(resolution == BlockResolution.SCAFFOLDING, resolution == BlockResolution.VINE);
    }

    /** Maps a material to its climbable kind; climbables that are neither vine nor scaffolding climb like a ladder. */
    static BlockResolution classify(Material type) {
        if (type == null || type.isAir()) return BlockResolution.NONE;
        if (type == Material.SCAFFOLDING) return BlockResolution.SCAFFOLDING;
        if (type == Material.VINE
                || type == Material.TWISTING_VINES || type == Material.TWISTING_VINES_PLANT
                || type == Material.WEEPING_VINES || type == Material.WEEPING_VINES_PLANT
                || type == Material.CAVE_VINES || type == Material.CAVE_VINES_PLANT) {
            return BlockResolution.VINE;
        }
        if (type == Material.LADDER || Tag.CLIMBABLE.isTagged(type)) return BlockResolution.LADDER;
        return BlockResolution.NONE;
    }
}
