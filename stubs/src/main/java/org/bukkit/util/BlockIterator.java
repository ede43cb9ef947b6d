// Stand-in for the Bukkit API (stubs/): only the members this project calls.
package org.bukkit.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.bukkit.World;
import org.bukkit.block.Block;

/**
 * The blocks a ray passes through, in order, starting with the block that holds the start point.
 * The ray starts at start raised by yOffset; maxDistance 0 means no limit other than the world's height and its
 * loaded chunks.
 */
public class BlockIterator implements Iterator<Block> {
    private final World world;
    private final double maxDistance;
    private final int[] pos = new int[3];
    private final int[] step = new int[3];
    private final double[] tMax = new double[3];
    private final double[] tDelta = new double[3];
    private final boolean still;
    private double entered;
    private boolean done;

    public BlockIterator(World world, Vector start, Vector direction, double yOffset, int maxDistance) {
        this.world = world;
        this.maxDistance = maxDistance;
        double[] s = {start.getX(), start.getY() + yOffset, start.getZ()};
        still = direction.lengthSquared() == 0;
        Vector d = still ? new Vector() : direction.clone().normalize();
        double[] dir = {d.getX(), d.getY(), d.getZ()};
        for (int axis = 0; axis < 3; axis++) {
            pos[axis] = (int) Math.floor(s[axis]);
            if (dir[axis] > 0) {
                step[axis] = 1;
                tDelta[axis] = 1 / dir[axis];
                tMax[axis] = (pos[axis] + 1 - s[axis]) / dir[axis];
            } else if (dir[axis] < 0) {
                step[axis] = -1;
                tDelta[axis] = -1 / dir[axis];
                tMax[axis] = (s[axis] - pos[axis]) / -dir[axis];
            } else {
                tMax[axis] = Double.POSITIVE_INFINITY;
                tDelta[axis] = Double.POSITIVE_INFINITY;
            }
        }
    }

    @Override
    public boolean hasNext() {
        if (done) {
            return false;
        }
        if (maxDistance > 0) {
            return entered <= maxDistance;
        }
        return pos[1] >= world.getMinHeight() && pos[1] < world.getMaxHeight()
                && world.isChunkLoaded(pos[0] >> 4, pos[2] >> 4);
    }

    @Override
    public Block next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        Block b = world.getBlockAt(pos[0], pos[1], pos[2]);
        if (still) {
            done = true;
            return b;
        }
        int axis = tMax[0] < tMax[1] ? (tMax[0] < tMax[2] ? 0 : 2) : (tMax[1] < tMax[2] ? 1 : 2);
        entered = tMax[axis];
        pos[axis] += step[axis];
        tMax[axis] += tDelta[axis];
        return b;
    }
}
