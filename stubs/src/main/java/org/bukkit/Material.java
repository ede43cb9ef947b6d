// Stand-in for the Bukkit API (stubs/): only the members this project calls.
package org.bukkit;

import java.util.Locale;

/**
 * Block and item types: the ones the project names, and the blocks and items the stand-in world and console use.
 * Each constant carries its flags and its hardness (-1 for blocks that can't be broken).
 */
public enum Material implements Keyed {
    AIR(F.BLOCK | F.AIR | F.TRANSPARENT, 0f),
    CAVE_AIR(F.BLOCK | F.AIR | F.TRANSPARENT, 0f),
    VOID_AIR(F.BLOCK | F.AIR | F.TRANSPARENT, 0f),
    STONE(F.BLOCK | F.SOLID | F.OCCLUDING, 1.5f),
    GRASS_BLOCK(F.BLOCK | F.SOLID | F.OCCLUDING, 0.6f),
    DIRT(F.BLOCK | F.SOLID | F.OCCLUDING, 0.5f),
    COBBLESTONE(F.BLOCK | F.SOLID | F.OCCLUDING, 2f),
    BEDROCK(F.BLOCK | F.SOLID | F.OCCLUDING, -1f),
    SAND(F.BLOCK | F.SOLID | F.OCCLUDING, 0.5f),
    GRAVEL(F.BLOCK | F.SOLID | F.OCCLUDING, 0.6f),
    OAK_PLANKS(F.BLOCK | F.SOLID | F.OCCLUDING, 2f),
    OAK_LOG(F.BLOCK | F.SOLID | F.OCCLUDING, 2f),
    OAK_LEAVES(F.BLOCK | F.SOLID, 0.2f),
    WHITE_WOOL(F.BLOCK | F.SOLID | F.OCCLUDING, 0.8f),
    GLASS(F.BLOCK | F.SOLID, 0.3f),
    GRAY_STAINED_GLASS_PANE(F.BLOCK | F.SOLID, 0.3f),
    RED_STAINED_GLASS_PANE(F.BLOCK | F.SOLID, 0.3f),
    LIME_STAINED_GLASS_PANE(F.BLOCK | F.SOLID, 0.3f),
    ICE(F.BLOCK | F.SOLID, 0.5f),
    PACKED_ICE(F.BLOCK | F.SOLID | F.OCCLUDING, 0.5f),
    BLUE_ICE(F.BLOCK | F.SOLID | F.OCCLUDING, 2.8f),
    OBSIDIAN(F.BLOCK | F.SOLID | F.OCCLUDING, 50f),
    ANCIENT_DEBRIS(F.BLOCK | F.SOLID | F.OCCLUDING, 30f),
    COAL_ORE(F.BLOCK | F.SOLID | F.OCCLUDING, 3f),
    COPPER_ORE(F.BLOCK | F.SOLID | F.OCCLUDING, 3f),
    IRON_ORE(F.BLOCK | F.SOLID | F.OCCLUDING, 3f),
    GOLD_ORE(F.BLOCK | F.SOLID | F.OCCLUDING, 3f),
    REDSTONE_ORE(F.BLOCK | F.SOLID | F.OCCLUDING, 3f),
    LAPIS_ORE(F.BLOCK | F.SOLID | F.OCCLUDING, 3f),
    DIAMOND_ORE(F.BLOCK | F.SOLID | F.OCCLUDING, 3f),
    EMERALD_ORE(F.BLOCK | F.SOLID | F.OCCLUDING, 3f),
    DEEPSLATE_COAL_ORE(F.BLOCK | F.SOLID | F.OCCLUDING, 4.5f),
    DEEPSLATE_COPPER_ORE(F.BLOCK | F.SOLID | F.OCCLUDING, 4.5f),
    DEEPSLATE_IRON_ORE(F.BLOCK | F.SOLID | F.OCCLUDING, 4.5f),
    DEEPSLATE_GOLD_ORE(F.BLOCK | F.SOLID | F.OCCLUDING, 4.5f),
    DEEPSLATE_REDSTONE_ORE(F.BLOCK | F.SOLID | F.OCCLUDING, 4.5f),
    DEEPSLATE_LAPIS_ORE(F.BLOCK | F.SOLID | F.OCCLUDING, 4.5f),
    DEEPSLATE_DIAMOND_ORE(F.BLOCK | F.SOLID | F.OCCLUDING, 4.5f),
    DEEPSLATE_EMERALD_ORE(F.BLOCK | F.SOLID | F.OCCLUDING, 4.5f),
    NETHER_GOLD_ORE(F.BLOCK | F.SOLID | F.OCCLUDING, 3f),
    NETHER_QUARTZ_ORE(F.BLOCK | F.SOLID | F.OCCLUDING, 3f),
    GLOWSTONE(F.BLOCK | F.SOLID | F.OCCLUDING, 0.3f),
    MAGMA_BLOCK(F.BLOCK | F.SOLID | F.OCCLUDING, 0.5f),
    SOUL_SAND(F.BLOCK | F.SOLID, 0.5f),
    SOUL_SOIL(F.BLOCK | F.SOLID | F.OCCLUDING, 0.5f),
    HAY_BLOCK(F.BLOCK | F.SOLID | F.OCCLUDING, 0.5f),
    HONEY_BLOCK(F.BLOCK | F.SOLID, 0f),
    SLIME_BLOCK(F.BLOCK | F.SOLID, 0f),
    BARRIER(F.BLOCK | F.SOLID, -1f),
    COMMAND_BLOCK(F.BLOCK | F.SOLID | F.OCCLUDING, -1f),
    RESPAWN_ANCHOR(F.BLOCK | F.SOLID | F.OCCLUDING, 50f),
    CRAFTING_TABLE(F.BLOCK | F.SOLID | F.OCCLUDING, 2.5f),
    NOTE_BLOCK(F.BLOCK | F.SOLID | F.OCCLUDING, 0.8f),
    BELL(F.BLOCK | F.SOLID, 5f),
    COMPARATOR(F.BLOCK | F.SOLID, 0f),
    OAK_DOOR(F.BLOCK | F.SOLID, 3f),
    FURNACE(F.BLOCK | F.SOLID | F.OCCLUDING, 3.5f),
    BLAST_FURNACE(F.BLOCK | F.SOLID | F.OCCLUDING, 3.5f),
    SMOKER(F.BLOCK | F.SOLID | F.OCCLUDING, 3.5f),
    DISPENSER(F.BLOCK | F.SOLID | F.OCCLUDING, 3.5f),
    DROPPER(F.BLOCK | F.SOLID | F.OCCLUDING, 3.5f),
    BARREL(F.BLOCK | F.SOLID | F.OCCLUDING, 2.5f),
    CHEST(F.BLOCK | F.SOLID, 2.5f),
    TRAPPED_CHEST(F.BLOCK | F.SOLID, 2.5f),
    ENDER_CHEST(F.BLOCK | F.SOLID, 22.5f),
    SHULKER_BOX(F.BLOCK | F.SOLID, 2f),
    HOPPER(F.BLOCK | F.SOLID, 3f),
    ANVIL(F.BLOCK | F.SOLID, 5f),
    TNT(F.BLOCK | F.SOLID | F.OCCLUDING, 0f),
    STONE_SLAB(F.BLOCK | F.SOLID, 2f),
    OAK_SLAB(F.BLOCK | F.SOLID, 2f),
    STONE_STAIRS(F.BLOCK | F.SOLID, 1.5f),
    OAK_STAIRS(F.BLOCK | F.SOLID, 2f),
    OAK_FENCE(F.BLOCK | F.SOLID, 2f),
    OAK_FENCE_GATE(F.BLOCK | F.SOLID, 2f),
    OAK_TRAPDOOR(F.BLOCK | F.SOLID, 3f),
    COBBLESTONE_WALL(F.BLOCK | F.SOLID, 2f),
    CAKE(F.BLOCK | F.SOLID, 0.5f),
    PLAYER_HEAD(F.BLOCK | F.SOLID, 1f),
    RED_BED(F.BLOCK | F.SOLID, 0.2f),
    OAK_SIGN(F.BLOCK, 1f),
    LADDER(F.BLOCK | F.TRANSPARENT, 0.4f),
    VINE(F.BLOCK | F.TRANSPARENT, 0.2f),
    SCAFFOLDING(F.BLOCK, 0f),
    TWISTING_VINES(F.BLOCK | F.TRANSPARENT, 0f),
    TWISTING_VINES_PLANT(F.BLOCK | F.TRANSPARENT, 0f),
    WEEPING_VINES(F.BLOCK | F.TRANSPARENT, 0f),
    WEEPING_VINES_PLANT(F.BLOCK | F.TRANSPARENT, 0f),
    CAVE_VINES(F.BLOCK | F.TRANSPARENT, 0f),
    CAVE_VINES_PLANT(F.BLOCK | F.TRANSPARENT, 0f),
    COBWEB(F.BLOCK, 4f),
    POWDER_SNOW(F.BLOCK, 0.25f),
    SNOW(F.BLOCK | F.TRANSPARENT, 0.1f),
    LILY_PAD(F.BLOCK | F.TRANSPARENT, 0f),
    FERN(F.BLOCK | F.TRANSPARENT, 0f),
    LARGE_FERN(F.BLOCK | F.TRANSPARENT, 0f),
    SEAGRASS(F.BLOCK | F.TRANSPARENT, 0f),
    TALL_SEAGRASS(F.BLOCK | F.TRANSPARENT, 0f),
    KELP(F.BLOCK, 0f),
    KELP_PLANT(F.BLOCK, 0f),
    SWEET_BERRY_BUSH(F.BLOCK | F.TRANSPARENT, 0f),
    RAIL(F.BLOCK | F.TRANSPARENT, 0.7f),
    POWERED_RAIL(F.BLOCK | F.TRANSPARENT, 0.7f),
    TORCH(F.BLOCK | F.TRANSPARENT, 0f),
    REDSTONE_TORCH(F.BLOCK | F.TRANSPARENT, 0f),
    WATER(F.BLOCK, 100f),
    LAVA(F.BLOCK, 100f),
    BUBBLE_COLUMN(F.BLOCK, 0f),
    APPLE(F.EDIBLE, 0f),
    BAKED_POTATO(F.EDIBLE, 0f),
    BEEF(F.EDIBLE, 0f),
    BEETROOT(F.EDIBLE, 0f),
    BEETROOT_SOUP(F.EDIBLE, 0f),
    BREAD(F.EDIBLE, 0f),
    CARROT(F.EDIBLE, 0f),
    CHICKEN(F.EDIBLE, 0f),
    CHORUS_FRUIT(F.EDIBLE, 0f),
    COD(F.EDIBLE, 0f),
    COOKED_BEEF(F.EDIBLE, 0f),
    COOKED_CHICKEN(F.EDIBLE, 0f),
    COOKED_COD(F.EDIBLE, 0f),
    COOKED_MUTTON(F.EDIBLE, 0f),
    COOKED_PORKCHOP(F.EDIBLE, 0f),
    COOKED_RABBIT(F.EDIBLE, 0f),
    COOKED_SALMON(F.EDIBLE, 0f),
    COOKIE(F.EDIBLE, 0f),
    DRIED_KELP(F.EDIBLE, 0f),
    ENCHANTED_GOLDEN_APPLE(F.EDIBLE, 0f),
    GLOW_BERRIES(F.EDIBLE, 0f),
    GOLDEN_APPLE(F.EDIBLE, 0f),
    GOLDEN_CARROT(F.EDIBLE, 0f),
    HONEY_BOTTLE(F.EDIBLE, 0f),
    MELON_SLICE(F.EDIBLE, 0f),
    MUSHROOM_STEW(F.EDIBLE, 0f),
    MUTTON(F.EDIBLE, 0f),
    POISONOUS_POTATO(F.EDIBLE, 0f),
    PORKCHOP(F.EDIBLE, 0f),
    POTATO(F.EDIBLE, 0f),
    PUFFERFISH(F.EDIBLE, 0f),
    PUMPKIN_PIE(F.EDIBLE, 0f),
    RABBIT(F.EDIBLE, 0f),
    RABBIT_STEW(F.EDIBLE, 0f),
    ROTTEN_FLESH(F.EDIBLE, 0f),
    SALMON(F.EDIBLE, 0f),
    SPIDER_EYE(F.EDIBLE, 0f),
    SUSPICIOUS_STEW(F.EDIBLE, 0f),
    SWEET_BERRIES(F.EDIBLE, 0f),
    TROPICAL_FISH(F.EDIBLE, 0f),
    MILK_BUCKET(0, 0f),
    POTION(0, 0f),
    OMINOUS_BOTTLE(0, 0f),
    ARROW(0, 0f),
    BOW(0, 0f),
    CROSSBOW(0, 0f),
    TRIDENT(0, 0f),
    SHIELD(0, 0f),
    CLOCK(0, 0f),
    REDSTONE(0, 0f),
    ENDER_EYE(0, 0f),
    LIME_DYE(0, 0f),
    GRAY_DYE(0, 0f),
    PAPER(0, 0f),
    COMPASS(0, 0f),
    SADDLE(0, 0f),
    CARROT_ON_A_STICK(0, 0f),
    WARPED_FUNGUS_ON_A_STICK(0, 0f),
    BOOK(0, 0f),
    ELYTRA(0, 0f),
    END_CRYSTAL(0, 0f),
    FIREWORK_ROCKET(0, 0f),
    ENDER_PEARL(0, 0f),
    SNOWBALL(0, 0f),
    GLOWSTONE_DUST(0, 0f),
    MAGMA_CREAM(0, 0f),
    SLIME_BALL(0, 0f),
    TOTEM_OF_UNDYING(0, 0f),
    WATER_BUCKET(0, 0f),
    LAVA_BUCKET(0, 0f),
    WRITABLE_BOOK(0, 0f),
    WRITTEN_BOOK(0, 0f),
    OAK_BOAT(0, 0f),
    WOODEN_PICKAXE(0, 0f),
    STONE_PICKAXE(0, 0f),
    IRON_PICKAXE(0, 0f),
    DIAMOND_PICKAXE(0, 0f),
    NETHERITE_PICKAXE(0, 0f),
    DIAMOND_AXE(0, 0f),
    NETHERITE_AXE(0, 0f),
    DIAMOND_SHOVEL(0, 0f),
    DIAMOND_HOE(0, 0f),
    IRON_SWORD(0, 0f),
    DIAMOND_SWORD(0, 0f),
    MACE(0, 0f),
    LEATHER_BOOTS(0, 0f),
    IRON_BOOTS(0, 0f),
    DIAMOND_HELMET(0, 0f),
    DIAMOND_CHESTPLATE(0, 0f),
    DIAMOND_LEGGINGS(0, 0f),
    DIAMOND_BOOTS(0, 0f),
    PISTON_HEAD(F.BLOCK | F.SOLID, 1.5f);

    /** Flag bits of the constants. */
    private static final class F {
        static final int BLOCK = 1;
        static final int SOLID = 2;
        static final int OCCLUDING = 4;
        static final int AIR = 8;
        static final int TRANSPARENT = 16;
        static final int EDIBLE = 32;
    }

    private final int flags;
    private final float hardness;
    private final NamespacedKey key;

    Material(int flags, float hardness) {
        this.flags = flags;
        this.hardness = hardness;
        this.key = NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    /** Whether this type can be placed as a block. */
    public boolean isBlock() {
        return (flags & F.BLOCK) != 0;
    }

    /** Whether this block stops movement (air, plants and fluids don't). */
    public boolean isSolid() {
        return (flags & F.SOLID) != 0;
    }

    /** Whether this is a full opaque cube that hides what is behind it. */
    public boolean isOccluding() {
        return (flags & F.OCCLUDING) != 0;
    }

    public boolean isAir() {
        return (flags & F.AIR) != 0;
    }

    /** Whether light and sight pass this block as if it were air (air, plants, torches, vines, ladders, snow). */
    public boolean isTransparent() {
        return (flags & F.TRANSPARENT) != 0;
    }

    public boolean isEdible() {
        return (flags & F.EDIBLE) != 0;
    }

    /** How long the block takes to break; -1 for unbreakable blocks, 0 for items. */
    public float getHardness() {
        // Items give their stored 0 here, whereas Bukkit throws IllegalArgumentException when
        // getHardness is called on a material that is not a block.
        return hardness;
    }

    /** The material of that exact constant name, or null. */
    public static Material getMaterial(String name) {
        // Only the constants listed in this stub exist, so the name of any other Bukkit material
        // gives null here, where Bukkit would return that material.
        try {
            return valueOf(name);
        } catch (IllegalArgumentException | NullPointerException e) {
            return null;
        }
    }

    /** The material for a name as a user types it: any case, spaces or dashes for underscores, minecraft: prefix. */
    public static Material matchMaterial(String name) {
        // A null name gives null in this stub, whereas Bukkit throws IllegalArgumentException.
        if (name == null) {
            return null;
        }
        // This stub trims the name, strips the prefix in any case and turns dashes into
        // underscores. Bukkit strips only a lowercase minecraft: prefix, turns runs of whitespace
        // into underscores and deletes other non-word characters, so "oak-planks" finds OAK_PLANKS
        // here but nothing in Bukkit, and " stone" finds STONE here but not in Bukkit.
        String n = name.trim().toUpperCase(Locale.ROOT);
        if (n.startsWith("MINECRAFT:")) {
            n = n.substring("MINECRAFT:".length());
        }
        return getMaterial(n.replaceAll("[\\s-]+", "_"));
    }
}
