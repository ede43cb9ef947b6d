package anticheat;

import org.bukkit.Material;

public class BlockFriction {
    /**
     * Returns true as soon as the box overlaps any solid block box. Scan order does not change the
     * result.
     */
    public static boolean collides(WorldCache world, double x, double y, double z, double height) {
        // The player box - 0.6 wide, 'height' tall - positioned with its feet at y.
        double minX = x - 0.3;
        double maxX = x + 0.3;
        double minY = y;
        double maxY = y + height;
        double minZ = z - 0.3;
        double maxZ = z + 0.3;

        // Math.floor, not an int cast, so negative coordinates map to the right block. For x =
        // -0.2, minX = -0.5 floors to -1, while a cast would give 0.
        int bMinX = (int) Math.floor(minX);
        int bMaxX = (int) Math.floor(maxX);
        int bMinY = (int) Math.floor(minY);
        int bMaxY = (int) Math.floor(maxY);
        int bMinZ = (int) Math.floor(minZ);
        int bMaxZ = (int) Math.floor(maxZ);

        // Only blocks that have an actual collision shape can stop a player.
        for (int bx = bMinX; bx <= bMaxX; bx++) {
            for (int by = bMinY; by <= bMaxY; by++) {
                for (int bz = bMinZ; bz <= bMaxZ; bz++) {
                    int stateId = world.getBlockId(bx, by, bz);
                    Material type;
                    // Assigning type inside the condition is what makes it definitely assigned at
                    // the boxCollides call. It runs whenever stateId > 0.
                    if (stateId <= 0 || (!isBlockingMaterial(type = world.getBlockType(bx, by, bz)) && !BlockShapes.hasCollision(stateId))) {
                        continue;
                    }
                    // Shapes 7 and 12 never block movement here.
                    if (BlockShapes.shape(stateId) == 7
                            || BlockShapes.shape(stateId) == 12) {
                        continue;
                    }

                    if (boxCollides(stateId, type, bx, by, bz, minX, minY, minZ, maxX, maxY, maxZ)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static boolean boxCollides(int stateId, Material type, int bx, int by, int bz,
                                       double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        double[][] boxes = stateId > 0
                ? BlockShapes.collisionBoxes(stateId, bx, by, bz)
                : new double[][] { collisionBoxesFor(type, bx, by, bz) };

        for (double[] box : boxes) {
            double blockMinX = box[0];
            double blockMaxX = box[3];
            // The 1.0E-7 margin makes touching faces count as no overlap. For x = 10.7, maxX =
            // 11.0 reaches block column 11, but that box starts at 11.0, so it is skipped.
            if (maxX <= blockMinX + 1.0E-7 || minX >= blockMaxX - 1.0E-7) {
                continue;
            }

            double blockMinY = box[1];
            double blockMaxY = box[4];
            if (maxY <= blockMinY + 1.0E-7 || minY >= blockMaxY - 1.0E-7) {
                continue;
            }

            double blockMinZ = box[2];
            double blockMaxZ = box[5];
            if (maxZ <= blockMinZ + 1.0E-7 || minZ >= blockMaxZ - 1.0E-7) {
                continue;
            }
            return true;
        }
        return false;
    }

    private static double[] collisionBoxesFor(Material type, int bx, int by, int bz) {
        int stateId = BlockShapes.fromStateText(type, null);
        return BlockShapes.collisionBox(stateId, bx, by, bz);
    }
}
