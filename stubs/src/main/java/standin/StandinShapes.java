// Stand-in server (stubs/): the collision and outline shapes of blocks.
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.VoxelShape;

/** Block shapes as boxes relative to the block's corner, in sixteenths like the game's models. */
final class StandinShapes {
    private static final List<BoundingBox> FULL = List.of(px(0, 0, 0, 16, 16, 16));

    private StandinShapes() {
    }

    private static BoundingBox px(double x1, double y1, double z1, double x2, double y2, double z2) {
        return new BoundingBox(x1 / 16, y1 / 16, z1 / 16, x2 / 16, y2 / 16, z2 / 16);
    }

    /** The boxes that stop movement; empty for blocks entities pass through. */
    static List<BoundingBox> collision(StandinBlockData data) {
        Material m = data.getMaterial();
        switch (m) {
            case STONE_SLAB:
            case OAK_SLAB:
                return slab(data.property("type"));
            case STONE_STAIRS:
            case OAK_STAIRS:
                return stairs(data.property("facing"), data.property("half"));
            case LADDER:
                return ladder(data.property("facing"));
            case SNOW: {
                int layers = Integer.parseInt(data.property("layers"));
                return layers <= 1 ? List.of() : List.of(px(0, 0, 0, 16, (layers - 1) * 2, 16));
            }
            case CHEST:
            case TRAPPED_CHEST:
            case ENDER_CHEST:
                return List.of(px(1, 0, 1, 15, 14, 15));
            case SOUL_SAND:
                return List.of(px(0, 0, 0, 16, 14, 16));
            case HONEY_BLOCK:
                return List.of(px(1, 0, 1, 15, 15, 15));
            case LILY_PAD:
                return List.of(px(1, 0, 1, 15, 1.5, 15));
            // The bites property is ignored here, so a cake with bites taken out keeps the full 1
            // to 15 width; in the game the box narrows with each bite.
            case CAKE:
                return List.of(px(1, 0, 1, 15, 8, 15));
            case PLAYER_HEAD:
                return List.of(px(4, 0, 4, 12, 8, 12));
            case RED_BED:
                return List.of(px(0, 0, 0, 16, 9, 16));
            // The pane, fence and wall cases give only the center post and ignore the connection
            // properties, unlike the game, where these blocks also get arms toward each side they
            // connect to.
            case GRAY_STAINED_GLASS_PANE:
                return List.of(px(7, 0, 7, 9, 16, 9));
            case OAK_FENCE:
                return List.of(px(6, 0, 6, 10, 24, 10));
            case COBBLESTONE_WALL:
                return List.of(px(4, 0, 4, 12, 24, 12));
            case OAK_FENCE_GATE:
                return gate(data.property("facing"), data.property("open"));
            case OAK_TRAPDOOR:
                return trapdoor(data.property("facing"), data.property("half"), data.property("open"));
            // The facing property is ignored, so every anvil gets the shape of one facing north or
            // south; in the game an anvil facing east or west has its box turned a quarter.
            case ANVIL:
                return List.of(px(0, 0, 3, 16, 16, 13));
            case SCAFFOLDING:
                return List.of(px(0, 14, 0, 16, 16, 16));
            default:
                return m.isSolid() ? FULL : List.of();
        }
    }

    /** The outline a player can aim at: the collision shape, or for blocks without one their visible extent. */
    static List<BoundingBox> outline(StandinBlockData data) {
        List<BoundingBox> c = collision(data);
        if (!c.isEmpty()) {
            return c;
        }
        switch (data.getMaterial()) {
            case SNOW:
                return List.of(px(0, 0, 0, 16, 2, 16));
            case RAIL:
            case POWERED_RAIL:
                return List.of(data.property("shape").startsWith("ascending") ? px(0, 0, 0, 16, 8, 16)
                        : px(0, 0, 0, 16, 2, 16));
            case SWEET_BERRY_BUSH:
            case KELP:
            case KELP_PLANT:
            case FERN:
            case LARGE_FERN:
            case SEAGRASS:
            case TALL_SEAGRASS:
                return List.of(px(2, 0, 2, 14, 13, 14));
            case TORCH:
            case REDSTONE_TORCH:
                return List.of(px(6, 0, 6, 10, 10, 10));
            case OAK_SIGN:
                return List.of(px(4, 0, 4, 12, 16, 12));
            case CAVE_VINES:
            case CAVE_VINES_PLANT:
            case TWISTING_VINES:
            case TWISTING_VINES_PLANT:
            case WEEPING_VINES:
            case WEEPING_VINES_PLANT:
                return List.of(px(1, 0, 1, 15, 16, 15));
            case VINE:
            case COBWEB:
            case POWDER_SNOW:
            case SCAFFOLDING:
                return FULL;
            default:
                return List.of();
        }
    }

    private static List<BoundingBox> slab(String type) {
        switch (type) {
            case "top":
                return List.of(px(0, 8, 0, 16, 16, 16));
            case "double":
                return FULL;
            default:
                return List.of(px(0, 0, 0, 16, 8, 16));
        }
    }

    /** Half a block, plus a quarter on the side the stairs face, on the other half. */
    private static List<BoundingBox> stairs(String facing, String half) {
        boolean top = "top".equals(half);
        BoundingBox base = top ? px(0, 8, 0, 16, 16, 16) : px(0, 0, 0, 16, 8, 16);
        double y1 = top ? 0 : 8;
        double y2 = top ? 8 : 16;
        BoundingBox step;
        switch (facing) {
            case "east":
                step = px(8, y1, 0, 16, y2, 16);
                break;
            case "south":
                step = px(0, y1, 8, 16, y2, 16);
                break;
            case "west":
                step = px(0, y1, 0, 8, y2, 16);
                break;
            default:
                step = px(0, y1, 0, 16, y2, 8);
        }
        return List.of(base, step);
    }

    /** A closed gate is a 1.5 high bar across the block; an open one lets everything through. */
    private static List<BoundingBox> gate(String facing, String open) {
        if ("true".equals(open)) {
            return List.of();
        }
        return "east".equals(facing) || "west".equals(facing) ? List.of(px(6, 0, 0, 10, 24, 16))
                : List.of(px(0, 0, 6, 16, 24, 10));
    }

    /** A closed trapdoor is a plate at the bottom or top; an open one stands against the side it faces away from. */
    private static List<BoundingBox> trapdoor(String facing, String half, String open) {
        if (!"true".equals(open)) {
            return List.of("top".equals(half) ? px(0, 13, 0, 16, 16, 16) : px(0, 0, 0, 16, 3, 16));
        }
        return ladder(facing);
    }

    /** A ladder hangs on the block behind it, opposite the way it faces. */
    private static List<BoundingBox> ladder(String facing) {
        switch (facing) {
            case "south":
                return List.of(px(0, 0, 0, 16, 16, 3));
            case "east":
                return List.of(px(0, 0, 0, 3, 16, 16));
            case "west":
                return List.of(px(13, 0, 0, 16, 16, 16));
            default:
                return List.of(px(0, 0, 13, 16, 16, 16));
        }
    }

    /** A VoxelShape over a list of relative boxes; each call gives copies. */
    static final class Shape implements VoxelShape {
        private final List<BoundingBox> boxes;

        Shape(List<BoundingBox> boxes) {
            this.boxes = boxes;
        }

        @Override
        public Collection<BoundingBox> getBoundingBoxes() {
            List<BoundingBox> out = new ArrayList<>();
            for (BoundingBox b : boxes) {
                out.add(b.clone());
            }
            return Collections.unmodifiableList(out);
        }
    }
}
