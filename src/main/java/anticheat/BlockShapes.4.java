package anticheat;
import java.util.ArrayList;
import java.util.List;

/**
 * All boxes are axis-aligned and built from the block's minimum corner plus fractions in
 * sixteenths, so 3.0 / 16.0 means 0.1875 of a block.
 */
public final class BlockShapes {

    /**
     * Decodes a packed block state into its collision boxes in world space, each as
     * {minX, minY, minZ, maxX, maxY, maxZ}.
     */
    public static double[][] collisionBoxes(int packed, int bx, int by, int bz) {
        int shape = shape(packed);
        // Shape 36 returns from here before any other test. The plate is 2/16 thick, and the four
        // 2/16-square corner posts start on top of it at by + 2/16, so the five boxes never
        // overlap.
        if (shape == 36) { // floor plate with four corner posts
            List<double[]> list = new ArrayList<>(2);
            list.add(new double[]{bx, by, bz, bx + 1.0, by + 2.0 / 16.0, bz + 1.0});
            list.add(new double[]{bx + 0.0, by + 2.0 / 16.0, bz + 0.0, bx + 2.0 / 16.0, by + 1.0, bz + 2.0 / 16.0});
            list.add(new double[]{bx + 14.0 / 16.0, by + 2.0 / 16.0, bz + 0.0, bx + 1.0, by + 1.0, bz + 2.0 / 16.0});
            list.add(new double[]{bx + 0.0, by + 2.0 / 16.0, bz + 14.0 / 16.0, bx + 2.0 / 16.0, by + 1.0, bz + 1.0});
            list.add(new double[]{bx + 14.0 / 16.0, by + 2.0 / 16.0, bz + 14.0 / 16.0, bx + 1.0, by + 1.0,
                    bz + 1.0});
            return list.toArray(new double[0][]);
        }
        // Shapes 8, 16 and 38 skip this whole branch and are built by the connected-shapes code at
        // the end of the method.
        if (shape != 8 && shape != 16 && shape != 38) {
            // The center cube spans 3/16 to 13/16 on every axis. Each arm fills the 3/16 gap
            // between the cube and one face, so extra 0x3F gives seven boxes. Bit 1 reaches low z,
            // 2 high x, 4 high z, 8 low x, 0x10 the top and 0x20 the bottom.
            if (shape == 33) { // center cube with an arm toward each set face bit
                int extra = extra(packed);
                List<double[]> list = new ArrayList<>(7);
                list.add(new double[]{bx + 3.0 / 16.0, by + 3.0 / 16.0, bz + 3.0 / 16.0,
                        bx + 13.0 / 16.0, by + 13.0 / 16.0, bz + 13.0 / 16.0});
                if ((extra & 1) != 0) {
                    list.add(new double[]{bx + 3.0 / 16.0, by + 3.0 / 16.0, bz,
                            bx + 13.0 / 16.0, by + 13.0 / 16.0, bz + 3.0 / 16.0});
                }
                if ((extra & 2) != 0) {
                    list.add(new double[]{bx + 13.0 / 16.0, by + 3.0 / 16.0, bz + 3.0 / 16.0, bx + 1.0,
                            by + 13.0 / 16.0, bz + 13.0 / 16.0});
                }
                if ((extra & 4) != 0) {
                    list.add(new double[]{bx + 3.0 / 16.0, by + 3.0 / 16.0, bz + 13.0 / 16.0,
                            bx + 13.0 / 16.0, by + 13.0 / 16.0, bz + 1.0});
                }
                if ((extra & 8) != 0) {
                    list.add(new double[]{bx, by + 3.0 / 16.0, bz + 3.0 / 16.0,
                            bx + 3.0 / 16.0, by + 13.0 / 16.0, bz + 13.0 / 16.0});
                }
                if ((extra & 0x10) != 0) {
                    list.add(new double[]{bx + 3.0 / 16.0, by + 13.0 / 16.0, bz + 3.0 / 16.0,
                            bx + 13.0 / 16.0, by + 1.0, bz + 13.0 / 16.0});
                }
                if ((extra & 0x20) != 0) {
                    list.add(new double[]{bx + 3.0 / 16.0, by, bz + 3.0 / 16.0,
                            bx + 13.0 / 16.0, by + 3.0 / 16.0, bz + 13.0 / 16.0});
                }
                return list.toArray(new double[0][]);
            }
            if (shape == 9) { // half-block base plus a quarter-block rise on the facing side
                int extra = extra(packed);
                // Bit 4 moves the base to the upper half and puts the rise in the lower half.
                boolean top = (extra & 4) != 0;
                // Two bits give facings 0 to 3, so the default case handles facing 0 only.
                int facing = extra & 3;
                double[] base = top
                        ? new double[]{bx, by + 0.5, bz, bx + 1.0, by + 1.0, bz + 1.0}
                        : new double[]{bx, by, bz, bx + 1.0, by + 0.5, bz + 1.0};
                double[] step;
                // Facing 0 puts the rise on the high x half, 1 on low x, 2 on high z and 3 on low
                // z. For example, bit 4 clear with facing 1 gives a base at y 0 to 0.5 and a rise
                // at x 0 to 0.5, y 0.5 to 1.
                switch (facing) {
                    case 1:
                        step = top ? new double[]{bx, by, bz, bx + 0.5, by + 0.5, bz + 1.0}
                                : new double[]{bx, by + 0.5, bz, bx + 0.5, by + 1.0, bz + 1.0};
                        break;
                    case 2:
                        step = top ? new double[]{bx, by, bz + 0.5, bx + 1.0, by + 0.5, bz + 1.0}
                                : new double[]{bx, by + 0.5, bz + 0.5, bx + 1.0, by + 1.0, bz + 1.0};
                        break;
                    case 3:
                        step = top ? new double[]{bx, by, bz, bx + 1.0, by + 0.5, bz + 0.5}
                                : new double[]{bx, by + 0.5, bz, bx + 1.0, by + 1.0, bz + 0.5};
                        break;
                    default:
                        step = top ? new double[]{bx + 0.5, by, bz, bx + 1.0, by + 0.5, bz + 1.0}
                                : new double[]{bx + 0.5, by + 0.5, bz, bx + 1.0, by + 1.0, bz + 1.0};
                        break;
                }
                double[] rise = step;
                return new double[][]{base, rise};
            }
            if (shape == 36) {
                return new double[][]{{bx, by, bz, bx + 1.0, by + 2.0 / 16.0, bz + 1.0},
                        {bx + 0.0, by, bz + 0.0, bx + 2.0 / 16.0, by + 1.0, bz + 2.0 / 16.0},
                        {bx + 14.0 / 16.0, by, bz + 0.0, bx + 1.0, by + 1.0, bz + 2.0 / 16.0},
                        {bx + 0.0, by, bz + 14.0 / 16.0, bx + 2.0 / 16.0, by + 1.0, bz + 1.0},
                        {bx + 14.0 / 16.0, by, bz + 14.0 / 16.0, bx + 1.0, by + 1.0, bz + 1.0}};
            }
            if (shape == 39) { // 3/16 thick panel, bit 0x10 means open
                int extra = extra(packed);
                boolean open = (extra & 0x10) != 0;
                // Face is three bits, 0 to 7. Only 2, 3 and 4 have their own case, and every other
                // value takes the default.
                int face = extra & 7;
                // When closed, face 2 puts the panel against low z, 3 against high z, 4 against
                // low x, and any other value against high x.
                if (!open) {
                    double[][] boxes;
                    switch (face) {
                        case 2:
                            boxes = new double[][]{{bx, by, bz, bx + 1.0, by + 1.0, bz + 3.0 / 16.0}};
                            break;
                        case 3:
                            boxes = new double[][]{{bx, by, bz + 13.0 / 16.0, bx + 1.0, by + 1.0, bz + 1.0}};
                            break;
                        case 4:
                            boxes = new double[][]{{bx, by, bz, bx + 3.0 / 16.0, by + 1.0, bz + 1.0}};
                            break;
                        default:
                            boxes = new double[][]{{bx + 13.0 / 16.0, by, bz, bx + 1.0, by + 1.0, bz + 1.0}};
                            break;
                    }
                    return boxes;
                }
                // When open, the panel turns a quarter: face 2 lies against low x, 3 against high
                // x, 4 against low z, and any other value against high z.
                double[][] boxes;
                switch (face) {
                    case 2:
                        boxes = new double[][]{{bx, by, bz, bx + 3.0 / 16.0, by + 1.0, bz + 1.0}};
                        break;
                    case 3:
                        boxes = new double[][]{{bx + 13.0 / 16.0, by, bz, bx + 1.0, by + 1.0, bz + 1.0}};
                        break;
                    case 4:
                        boxes = new double[][]{{bx, by, bz, bx + 1.0, by + 1.0, bz + 3.0 / 16.0}};
                        break;
                    default:
                        boxes = new double[][]{{bx, by, bz + 13.0 / 16.0, bx + 1.0, by + 1.0, bz + 1.0}};
                        break;
                }
                return boxes;
            }
            if (shape == 38) {
                int extra = extra(packed);
                List<double[]> list = new ArrayList<>(4);
                if (extra == 0) {
                    list.add(new double[]{bx + 7.0 / 16.0, by, bz + 7.0 / 16.0,
                            bx + 9.0 / 16.0, by + 1.0, bz + 9.0 / 16.0});
                } else {
                    if ((extra & 2) != 0) {
                        list.add(new double[]{bx + 7.0 / 16.0, by, bz, bx + 9.0 / 16.0, by + 1.0, bz + 0.5});
                    }
                    if ((extra & 4) != 0) {
                        list.add(new double[]{bx + 7.0 / 16.0, by, bz + 0.5, bx + 9.0 / 16.0, by + 1.0, bz + 1.0});
                    }
                    if ((extra & 8) != 0) {
                        list.add(new double[]{bx + 0.5, by, bz + 7.0 / 16.0, bx + 1.0, by + 1.0, bz + 9.0 / 16.0});
                    }
                    if ((extra & 0x10) != 0) {
                        list.add(new double[]{bx, by, bz + 7.0 / 16.0, bx + 0.5, by + 1.0, bz + 9.0 / 16.0});
                    }
                }
                return list.toArray(new double[0][]);
            }
            if (shape == 8) {
                int extra = extra(packed);
                double[] post = {bx + 6.0 / 16.0, by, bz + 6.0 / 16.0, bx + 10.0 / 16.0, by + 1.5, bz + 10.0 / 16.0};
                if (extra == 0) {
                    return new double[][]{post};
                }
                List<double[]> list = new ArrayList<>(5);
                list.add(post);
                if ((extra & 2) != 0) {
                    list.add(new double[]{bx + 6.0 / 16.0, by, bz, bx + 10.0 / 16.0, by + 1.5, bz + 6.0 / 16.0});
                }
                if ((extra & 4) != 0) {
                    list.add(new double[]{bx + 6.0 / 16.0, by, bz + 10.0 / 16.0, bx + 10.0 / 16.0, by + 1.5, bz + 1.0});
                }
                if ((extra & 8) != 0) {
                    list.add(new double[]{bx + 10.0 / 16.0, by, bz + 6.0 / 16.0, bx + 1.0, by + 1.5,
                            bz + 10.0 / 16.0});
                }
                if ((extra & 0x10) != 0) {
                    list.add(new double[]{bx, by, bz + 6.0 / 16.0, bx + 6.0 / 16.0, by + 1.5, bz + 10.0 / 16.0});
                }
                return list.toArray(new double[0][]);
            }
            if (shape == 16) {
                int extra = extra(packed);
                boolean up = (extra & 1) != 0 || extra == 0;
                double top = up ? by + 1.5 : by + 13.0 / 16.0;
                double[] center = {bx + 4.0 / 16.0, by, bz + 4.0 / 16.0, bx + 12.0 / 16.0, top, bz + 12.0 / 16.0};
                if (extra == 0) {
                    return new double[][]{center};
                }
                List<double[]> list = new ArrayList<>(5);
                list.add(center);
                if ((extra & 2) != 0) {
                    list.add(new double[]{bx + 4.0 / 16.0, by, bz, bx + 12.0 / 16.0, by + 1.5, bz + 4.0 / 16.0});
                }
                if ((extra & 4) != 0) {
                    list.add(new double[]{bx + 4.0 / 16.0, by, bz + 12.0 / 16.0, bx + 12.0 / 16.0, by + 1.5, bz + 1.0});
                }
                if ((extra & 8) != 0) {
                    list.add(new double[]{bx + 12.0 / 16.0, by, bz + 4.0 / 16.0, bx + 1.0, by + 1.5,
                            bz + 12.0 / 16.0});
                }
                if ((extra & 0x10) != 0) {
                    list.add(new double[]{bx, by, bz + 4.0 / 16.0, bx + 4.0 / 16.0, by + 1.5, bz + 12.0 / 16.0});
                }
                return list.toArray(new double[0][]);
            }
            // Any shape not matched above gets the single box from collisionBox.
            return new double[][]{collisionBox(packed, bx, by, bz)};
        }
        // Connected shapes: a post plus one arm per connected side.
        int extra = extra(packed);
        // Bit 1 is read only for shape 16. Bits 2, 4, 8 and 0x10 select arms toward low z, high z,
        // high x and low x.
        boolean up = (extra & 1) != 0;
        boolean north = (extra & 2) != 0;
        boolean south = (extra & 4) != 0;
        boolean east = (extra & 8) != 0;
        boolean west = (extra & 0x10) != 0;
        // Shape 8 always has its post. Shape 16 has it when bit 1 is set or no side is connected.
        // Shape 38 has it only when no side is connected, so a connected 38 is just its arms.
        boolean center = shape == 16 ? up || !north && !east && !south && !west : true;
        if (shape == 38) {
            center = !north && !east && !south && !west;
        }
        List<double[]> bars = new ArrayList<>(5);
        // Shape 8 parts are 4/16 wide and 1.5 high, half a block taller than the cell at by.
        if (shape == 8) {
            if (center) bars.add(new double[]{bx + 6.0 / 16.0, by, bz + 6.0 / 16.0, bx + 10.0 / 16.0, by + 1.5, bz + 10.0 / 16.0});
            if (north) bars.add(new double[]{bx + 6.0 / 16.0, by, bz, bx + 10.0 / 16.0, by + 1.5, bz + 6.0 / 16.0});
            if (south) bars.add(new double[]{bx + 6.0 / 16.0, by, bz + 10.0 / 16.0, bx + 10.0 / 16.0, by + 1.5, bz + 1.0});
            if (west) bars.add(new double[]{bx, by, bz + 6.0 / 16.0, bx + 6.0 / 16.0, by + 1.5, bz + 10.0 / 16.0});
            if (east) bars.add(new double[]{bx + 10.0 / 16.0, by, bz + 6.0 / 16.0, bx + 1.0, by + 1.5, bz + 10.0 / 16.0});
        } else if (shape == 16) {
            if (center) bars.add(new double[]{bx + 4.0 / 16.0, by, bz + 4.0 / 16.0, bx + 12.0 / 16.0, by + 1.5, bz + 12.0 / 16.0});
            if (north) bars.add(new double[]{bx + 4.0 / 16.0, by, bz, bx + 12.0 / 16.0, by + 1.5, bz + 4.0 / 16.0});
            if (south) bars.add(new double[]{bx + 4.0 / 16.0, by, bz + 12.0 / 16.0, bx + 12.0 / 16.0, by + 1.5, bz + 1.0});
            if (west) bars.add(new double[]{bx, by, bz + 4.0 / 16.0, bx + 4.0 / 16.0, by + 1.5, bz + 12.0 / 16.0});
            if (east) bars.add(new double[]{bx + 12.0 / 16.0, by, bz + 4.0 / 16.0, bx + 1.0, by + 1.5, bz + 12.0 / 16.0});
        } else {
            if (center) bars.add(new double[]{bx + 7.0 / 16.0, by, bz + 7.0 / 16.0, bx + 9.0 / 16.0, by + 1.0, bz + 9.0 / 16.0});
            if (north) bars.add(new double[]{bx + 7.0 / 16.0, by, bz, bx + 9.0 / 16.0, by + 1.0, bz + 7.0 / 16.0});
            if (south) bars.add(new double[]{bx + 7.0 / 16.0, by, bz + 9.0 / 16.0, bx + 9.0 / 16.0, by + 1.0, bz + 1.0});
            if (west) bars.add(new double[]{bx, by, bz + 7.0 / 16.0, bx + 7.0 / 16.0, by + 1.0, bz + 9.0 / 16.0});
            if (east) bars.add(new double[]{bx + 9.0 / 16.0, by, bz + 7.0 / 16.0, bx + 1.0, by + 1.0, bz + 9.0 / 16.0});
        }
        if (bars.isEmpty()) bars.add(collisionBox(packed, bx, by, bz));
        return bars.toArray(new double[0][]);
    }
}
