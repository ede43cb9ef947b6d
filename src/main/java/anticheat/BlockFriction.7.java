package anticheat;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;

/**
 * Server-side block collision and friction helpers.
 */
public class BlockFriction {

    /** Slipperiness of the block the player is standing on. */
    public static double getBlockSlipperiness(Material block) {
        // A null material falls back to 0.6 instead of failing.
        if (block == null) return 0.6;
        return Acceleration.slipperinessFor(block.name());
    }

    /**
     * Both tolerances widen the searched region and the ground-contact check; volatile makes
     * updates visible to every thread.
     */
    public static volatile double horizontalEpsilon;
    public static volatile double verticalEpsilon;

    /** Whether the player rests on a supporting surface. */
    public static boolean isOnGround(WorldCache world, double x, double y, double z) {
        World liveWorld = world != null ? Bukkit.getWorld(world.getWorldUid()) : null;
        // Positions outside the world border count as grounded, so no blocks are scanned for them.
        if (isOutsideWorldBorder(liveWorld, x, z)) return true;

        double minX = x - Double.longBitsToDouble(0x340af4bdd4dfec1cL ^ 0xbd9c78ee7ecdf2fL) - horizontalEpsilon;
        double maxX = x + Double.longBitsToDouble(0x1f2b8eaabb34d528L ^ 0x20f8bd998807e61bL) + horizontalEpsilon;
        double minZ = z - Double.longBitsToDouble(0x9f794098d8abc4ceL ^ 0xa0aa73abeb98f7fdL) - horizontalEpsilon;
        double maxZ = z + Double.longBitsToDouble(0x66716c93b3e9856eL ^ 0x59a25fa080dab65dL) + horizontalEpsilon;

        // Math.floor rather than a plain cast keeps negative coordinates in the right block: -0.3
        // floors to -1, while (int) gives 0.
        int bMinX = (int) Math.floor(minX), bMaxX = (int) Math.floor(maxX);
        int bMinY = (int) Math.floor(y - Double.longBitsToDouble(0x1c4ba4be7980417L ^ 0x3e7d23d27e019d8dL) - verticalEpsilon);
        int bMaxY = (int) Math.floor(y + Double.longBitsToDouble(0xbb6763dba353fd77L ^ 0x84cefa423aca64edL) + verticalEpsilon);
        int bMinZ = (int) Math.floor(minZ), bMaxZ = (int) Math.floor(maxZ);

        for (int bx = bMinX; bx <= bMaxX; bx++) {
            for (int by = bMinY; by <= bMaxY; by++) {
                for (int bz = bMinZ; bz <= bMaxZ; bz++) {
                    int packed = world.getBlockId(bx, by, bz);
                    Material type = world.getBlockType(bx, by, bz);
                    // Blocks are skipped only when neither the material nor the packed id reports
                    // a collision.
                    if (!isBlockingMaterial(type) && !BlockShapes.hasCollision(packed)) continue;
                    if (BlockShapes.shape(packed) == 7
                            || BlockShapes.shape(packed) == 12) continue;
                    // Positive packed ids use their own shape boxes; anything else falls back to
                    // one box built from the material.
                    double[][] boxes = packed > 0
                            ? BlockShapes.collisionBoxes(packed, bx, by, bz)
                            : new double[][] { collisionBoxesFor(type, bx, by, bz) };
                    for (double[] box : boxes) {
                        // Only count boxes whose top lies at the player's feet as ground.
                        double boxTop = box[4];
                        // Box layout is min x, y, z then max x, y, z, so index 4 is the top.
                        if (y >= boxTop - verticalEpsilon && y <= boxTop + verticalEpsilon) {
                            // Bounds are inclusive, so merely touching an edge counts as support.
                            if (maxX >= box[0] && minX <= box[3] && maxZ >= box[2] && minZ <= box[5]) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    public static boolean isPathClear(World world, double startX, double startY, double startZ,
                                       double endX, double endY, double endZ, double height) {
        double dx = endX - startX, dy = endY - startY, dz = endZ - startZ;
        double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (distance < Double.longBitsToDouble(0xa3a4f7c1fa4a5a9aL ^ 0x9c1d6e5863d3c300L)) return true;

        // Adding 1 guarantees at least one interval, and the inclusive loop samples both
        // endpoints.
        int steps = (int) (distance / Double.longBitsToDouble(0xc955e33a4ca90dfaL ^ 0xf685e33a4ca90dfaL)) + 1;
        int hSteps = (int) (height / Double.longBitsToDouble(0xbed0f856ed24139bL ^ 0x810c349a21e8df56L)) + 1;

        for (int i = 0; i <= steps; i++) {
            double t = steps == 0 ? 0 : (double) i / steps;
            double px = startX + dx * t, py = startY + dy * t, pz = startZ + dz * t;
            for (int j = 0; j <= hSteps; j++) {
                double ht = hSteps == 0 ? 0 : (double) j / hSteps;
                Block block = world.getBlockAt((int) Math.floor(px),
                        (int) Math.floor(py + height * ht), (int) Math.floor(pz));
                if (hasCollision(block)) return false;
            }
        }
        return true;
    }

}
