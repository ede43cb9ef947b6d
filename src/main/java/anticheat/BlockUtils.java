package anticheat;

import org.bukkit.Location;
import org.bukkit.Material;

/** Small block-type questions asked by the movement listeners. */
public final class BlockUtils {

    private BlockUtils() {
    }

    /**
     * Blocks that always hold fluid: water and lava themselves, bubble columns, and the water
     * plants that only exist waterlogged.
     */
    public static boolean isLiquid(Material material) {
        return material == Material.WATER || material == Material.LAVA
                || material == Material.BUBBLE_COLUMN
                || material == Material.KELP || material == Material.KELP_PLANT
                || material == Material.SEAGRASS || material == Material.TALL_SEAGRASS;
    }

    /** A cobweb fills the block at this location, read through the shared block cache. */
    public static boolean isCobwebAt(Location location) {
        if (location == null || location.getWorld() == null) {
            return false;
        }
        return MaterialCache.getInstance().getBlock(location) == Material.COBWEB;
    }
}
