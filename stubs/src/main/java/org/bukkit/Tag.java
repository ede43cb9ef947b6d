// Stand-in for the Bukkit API (stubs/): only the members this project calls.
package org.bukkit;

import static org.bukkit.Material.*;

/** A named group of things, such as the blocks a tool mines fast or the blocks that can be climbed. */
public interface Tag<T extends Keyed> extends Keyed {
    Tag<Material> CLIMBABLE = new MaterialTag("climbable", LADDER, VINE, SCAFFOLDING, TWISTING_VINES,
            TWISTING_VINES_PLANT, WEEPING_VINES, WEEPING_VINES_PLANT, CAVE_VINES, CAVE_VINES_PLANT);
    /**
     * This stub lists only red beds, and the tags below hold a few blocks each; the game's beds
     * tag holds all sixteen colours, so isTagged gives false for any other bed here.
     */
    Tag<Material> BEDS = new MaterialTag("beds", RED_BED);
    Tag<Material> STAIRS = new MaterialTag("stairs", STONE_STAIRS, OAK_STAIRS);
    Tag<Material> SLABS = new MaterialTag("slabs", STONE_SLAB, OAK_SLAB);
    Tag<Material> FENCES = new MaterialTag("fences", OAK_FENCE);
    Tag<Material> WALLS = new MaterialTag("walls", COBBLESTONE_WALL);
    Tag<Material> FENCE_GATES = new MaterialTag("fence_gates", OAK_FENCE_GATE);
    Tag<Material> TRAPDOORS = new MaterialTag("trapdoors", OAK_TRAPDOOR);
    Tag<Material> LEAVES = new MaterialTag("leaves", OAK_LEAVES);
    Tag<Material> WOOL = new MaterialTag("wool", WHITE_WOOL);
    Tag<Material> MINEABLE_AXE = new MaterialTag("mineable/axe", OAK_PLANKS, OAK_LOG, OAK_SLAB, OAK_STAIRS,
            OAK_FENCE, OAK_FENCE_GATE, OAK_TRAPDOOR, OAK_SIGN, CRAFTING_TABLE, CHEST, TRAPPED_CHEST, BARREL, LADDER, VINE);
    Tag<Material> MINEABLE_HOE = new MaterialTag("mineable/hoe", OAK_LEAVES, HAY_BLOCK);
    Tag<Material> MINEABLE_PICKAXE = new MaterialTag("mineable/pickaxe", STONE, COBBLESTONE, STONE_SLAB,
            STONE_STAIRS, COBBLESTONE_WALL, RAIL, POWERED_RAIL, OBSIDIAN, ANCIENT_DEBRIS, COAL_ORE, COPPER_ORE, IRON_ORE, GOLD_ORE, REDSTONE_ORE, LAPIS_ORE,
            DIAMOND_ORE, EMERALD_ORE, DEEPSLATE_COAL_ORE, DEEPSLATE_COPPER_ORE, DEEPSLATE_IRON_ORE,
            DEEPSLATE_GOLD_ORE, DEEPSLATE_REDSTONE_ORE, DEEPSLATE_LAPIS_ORE, DEEPSLATE_DIAMOND_ORE,
            DEEPSLATE_EMERALD_ORE, NETHER_GOLD_ORE, NETHER_QUARTZ_ORE, FURNACE, BLAST_FURNACE, SMOKER, DISPENSER,
            DROPPER, ENDER_CHEST, RESPAWN_ANCHOR, MAGMA_BLOCK, ICE, PACKED_ICE, BLUE_ICE, ANVIL, HOPPER, SHULKER_BOX);
    Tag<Material> MINEABLE_SHOVEL = new MaterialTag("mineable/shovel", DIRT, GRASS_BLOCK, SAND, GRAVEL, SNOW,
            SOUL_SAND, SOUL_SOIL, POWDER_SNOW);

    /** Whether the thing belongs to this group. */
    boolean isTagged(T item);
}
