package anticheat;

import org.bukkit.Material;

/**
 * Read access to the blocks of one world as the player's client knows them.
 */
public interface WorldView {
    Material getMaterial(int x, int y, int z);

    /** Raw block id, 0 when there is none. */
    int getBlockId(int x, int y, int z);

    /** True when the view holds data for this cell. */
    boolean isKnown(int x, int y, int z);

    /** True when the view holds any block data at all. */
    boolean hasKnownData();

    default Material getBlockType(int x, int y, int z) {
        return getMaterial(x, y, z);
    }

    default boolean isSolid(int x, int y, int z) {
        Material m = getBlockType(x, y, z);
        return m != null && m.isSolid();
    }

    default boolean isLiquid(int x, int y, int z) {
        Material m = getBlockType(x, y, z);
        return m == Material.WATER || m == Material.LAVA;
    }

    /**
     * Fluid level, -1 when the cell holds no fluid. This view knows only the material, so a
     * fluid reads as a source (0); views that decode block states give the real level.
     */
    default int fluidLevel(int x, int y, int z) {
        return isLiquid(x, y, z) ? 0 : -1;
    }

    /** True when the cell holds lava (lava) or water (!lava). */
    default boolean isFluid(int x, int y, int z, boolean lava) {
        Material m = getBlockType(x, y, z);
        return lava ? m == Material.LAVA : m == Material.WATER;
    }

    default boolean isAir(int x, int y, int z) {
        Material m = getBlockType(x, y, z);
        return m == Material.AIR || m == Material.CAVE_AIR || m == Material.VOID_AIR;
    }
}
