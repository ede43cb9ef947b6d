package anticheat;

/**
 * Upward lift of a fluid surface: a player whose feet are in the top block of a water or lava
 * column is carried up against that fluid's gravity, in proportion to how full the block is.
 */
public final class BuoyancyCalculator {

    private BuoyancyCalculator() {
    }

    /**
     * Lift per tick at block (x, y, z). It is 0 unless that block holds the fluid and the block
     * above does not (the surface), or when the view has no data for the block.
     */
    public static double surfaceBuoyancy(LayeredBlockView world, int x, int y, int z, boolean lava, PhysicsMode physics) {
        if (world == null || !world.hasKnownData() || !world.isKnown(x, y, z)) return 0.0D;
        if (!world.isFluid(x, y, z, lava)) return 0.0D;
        if (world.isFluid(x, y + 1, z, lava)) return 0.0D;
        PhysicsMode mode = physics != null ? physics : PhysicsMode.MODERN;
        double gravity = lava ? mode.lavaGravity : mode.waterGravity;
        return gravity * fluidHeight(world.fluidLevel(x, y, z));
    }

    /**
     * Filled fraction of a fluid block: a source (level 0) fills 8/9, flowing level n fills
     * (8 - n)/9, and a falling column (level 8 and above) fills the whole block.
     */
    private static double fluidHeight(int level) {
        if (level < 0) return 0.0D;
        if (level >= 8) return 1.0D;
        return (8 - level) / 9.0D;
    }
}
