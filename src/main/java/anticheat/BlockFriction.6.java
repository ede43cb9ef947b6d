package anticheat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Slab;
import org.bukkit.block.data.type.Stairs;
import org.bukkit.util.BoundingBox;

public class BlockFriction {

    /**
     * Read fresh on every call so tolerance changes from another thread apply at once; they widen
     * the horizontal box and the top-face tolerance.
     */
    public static volatile double horizontalEpsilon;
    public static volatile double verticalEpsilon;

    // True when a box 0.3 wide on each side of (x, z) stands within verticalEpsilon of some block's top face.
    public static boolean isOnGround(World world, double x, double y, double z) {
        // Positions outside the world border count as grounded without scanning any blocks.
        if (BlockFriction.isOutsideWorldBorder(world, x, z)) return true;
        double minX = x - 0.3 - horizontalEpsilon;
        double maxX = x + 0.3 + horizontalEpsilon;
        double minZ = z - 0.3 - horizontalEpsilon;
        double maxZ = z + 0.3 + horizontalEpsilon;
        // Math.floor, not a cast alone, so negative coordinates round down, e.g. -0.2 gives block
        // -1.
        int bMinX = (int) Math.floor(minX);
        int bMaxX = (int) Math.floor(maxX);
        // With y = 64.0 and zero epsilon this scans blocks 63 to 64: the one underfoot and partial
        // blocks at foot level.
        int bMinY = (int) Math.floor(y - 0.1 - verticalEpsilon);
        int bMaxY = (int) Math.floor(y + 0.05 + verticalEpsilon);
        int bMinZ = (int) Math.floor(minZ);
        int bMaxZ = (int) Math.floor(maxZ);
        for (int bx = bMinX; bx <= bMaxX; bx++) {
            for (int by = bMinY; by <= bMaxY; by++) {
                for (int bz = bMinZ; bz <= bMaxZ; bz++) {
                    Block block = world.getBlockAt(bx, by, bz);
                    if (!BlockFriction.hasCollision(block)) continue;
                    for (BoundingBox bb : BlockFriction.getCollisionBoxes(block)) {
                        double bbTop = bb.getMaxY();
                        // A top more than epsilon above the feet is one the player is inside or
                        // below, not standing on.
                        if (y < bbTop - verticalEpsilon) continue;
                        if (y <= bbTop + verticalEpsilon
                                && maxX >= bb.getMinX() && minX <= bb.getMaxX()
                                && maxZ >= bb.getMinZ() && minZ <= bb.getMaxZ()) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    private static List<BoundingBox> getCollisionBoxes(Block block) {
        try {
            // Copied so the caller owns the list; an empty shape falls back to approximate bounds.
            List<BoundingBox> boxes = new ArrayList<>(block.getCollisionShape().getBoundingBoxes());
            if (!boxes.isEmpty()) {
                return boxes;
            }
        }
        catch (Throwable throwable) {
            // fall back to the approximated block bounds
        }
        return Collections.singletonList(BlockFriction.getBlockBounds(block));
    }

    private static BoundingBox getBlockBounds(Block block) {
        int bx = block.getX();
        int by = block.getY();
        int bz = block.getZ();
        try {
            BlockData blockData = block.getBlockData();
            if (blockData instanceof Slab) {
                Slab slab = (Slab)blockData;
                if (slab.getType() == Slab.Type.TOP) {
                    return new BoundingBox((double)bx, (double)by + 0.5, (double)bz, (double)bx + 1.0, (double)by + 1.0, (double)bz + 1.0);
                }
                if (slab.getType() == Slab.Type.DOUBLE) {
                    return new BoundingBox((double)bx, (double)by, (double)bz, (double)bx + 1.0, (double)by + 1.0, (double)bz + 1.0);
                }
                return new BoundingBox((double)bx, (double)by, (double)bz, (double)bx + 1.0, (double)by + 0.5, (double)bz + 1.0);
            }
            // Stairs are approximated as a full cube, so their top is by + 1.
            if (blockData instanceof Stairs) {
                return new BoundingBox((double)bx, (double)by, (double)bz, (double)bx + 1.0, (double)by + 1.0, (double)bz + 1.0);
            }
        }
        catch (Throwable e) {
        }
        Material type = block.getType();
        // The six values follow BoundingBox order: minX, minY, minZ, maxX, maxY, maxZ.
        double[] box = BlockFriction.collisionBoxesFor(type, bx, by, bz);
        return new BoundingBox(box[0], box[1], box[2], box[3], box[4], box[5]);
    }

}
