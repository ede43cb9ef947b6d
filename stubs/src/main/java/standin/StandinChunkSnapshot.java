// Stand-in server (stubs/): a copy of a chunk's blocks.
package standin;

import java.util.Map;

import org.bukkit.ChunkSnapshot;
import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

/** The flat layers plus a copy of the chunk's changed blocks taken when the snapshot was made. */
final class StandinChunkSnapshot implements ChunkSnapshot {
    private final StandinWorld world;
    private final int chunkX;
    private final int chunkZ;
    private final Map<Integer, StandinBlockData> changed;

    StandinChunkSnapshot(StandinWorld world, int chunkX, int chunkZ, Map<Integer, StandinBlockData> changed) {
        this.world = world;
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
        this.changed = changed;
    }

    @Override
    public Material getBlockType(int x, int y, int z) {
        return getBlockData(x, y, z).getMaterial();
    }

    @Override
    public BlockData getBlockData(int x, int y, int z) {
        if (x < 0 || x > 15 || z < 0 || z > 15) {
            throw new IllegalArgumentException("x and z must be 0..15 within chunk " + chunkX + "," + chunkZ);
        }
        // A y outside the world's height gives the flat base layer in this stub, unlike Bukkit's
        // snapshot, which rejects it with an IllegalArgumentException.
        StandinBlockData d = y < world.getMinHeight() || y >= world.getMaxHeight() ? null
                : changed.get(StandinWorld.local(x, y, z));
        return d != null ? d : StandinWorld.base(y);
    }

    @Override
    public boolean isSectionEmpty(int sy) {
        int y0 = world.getMinHeight() + sy * 16;
        for (int y = y0; y < y0 + 16; y++) {
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    if (!getBlockType(x, y, z).isAir()) {
                        return false;
                    }
                }
            }
        }
        return true;
    }
}
