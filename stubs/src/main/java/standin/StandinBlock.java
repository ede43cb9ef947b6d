// Stand-in server (stubs/): a block position of the flat world.
package standin;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.VoxelShape;

/** A live view of one position: it reads the world's block map on each call. */
final class StandinBlock implements Block {
    private final StandinWorld world;
    private final int x;
    private final int y;
    private final int z;

    StandinBlock(StandinWorld world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    StandinBlockData data() {
        return world.dataAt(x, y, z);
    }

    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getY() {
        return y;
    }

    @Override
    public int getZ() {
        return z;
    }

    @Override
    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    @Override
    public Material getType() {
        return data().getMaterial();
    }

    @Override
    public BlockData getBlockData() {
        return data();
    }

    @Override
    public Block getRelative(BlockFace face) {
        return world.getBlockAt(x + face.getModX(), y + face.getModY(), z + face.getModZ());
    }

    @Override
    public boolean isLiquid() {
        Material m = getType();
        return m == Material.WATER || m == Material.LAVA;
    }

    @Override
    public boolean isPassable() {
        return StandinShapes.collision(data()).isEmpty();
    }

    @Override
    public BoundingBox getBoundingBox() {
        List<BoundingBox> boxes = StandinShapes.outline(data());
        if (boxes.isEmpty()) {
            // A block with no outline gives a zero-size box at this block's corner in this stub,
            // unlike Bukkit, which returns an empty box at the world origin.
            return new BoundingBox(x, y, z, x, y, z);
        }
        BoundingBox out = boxes.get(0).clone();
        for (BoundingBox b : boxes) {
            out.union(b);
        }
        return out.shift(x, y, z);
    }

    @Override
    public VoxelShape getCollisionShape() {
        return new StandinShapes.Shape(StandinShapes.collision(data()));
    }

    @Override
    public byte getLightLevel() {
        return (byte) world.lightAt(x, y, z);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandinBlock && ((StandinBlock) o).world == world && ((StandinBlock) o).x == x
                && ((StandinBlock) o).y == y && ((StandinBlock) o).z == z;
    }

    @Override
    public int hashCode() {
        return ((x * 31 + y) * 31 + z) * 31 + world.hashCode();
    }

    @Override
    public String toString() {
        return "StandinBlock{" + world.getName() + "," + x + "," + y + "," + z + "," + data() + "}";
    }
}
