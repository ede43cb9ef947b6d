// Stand-in server (stubs/): a chunk of the flat world.
package standin;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Chunk;
import org.bukkit.ChunkSnapshot;
import org.bukkit.World;
import org.bukkit.entity.Entity;

/** A 16x16 column of the world, addressed by chunk coordinates. */
final class StandinChunk implements Chunk {
    private final StandinWorld world;
    private final int x;
    private final int z;

    StandinChunk(StandinWorld world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getZ() {
        return z;
    }

    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public Entity[] getEntities() {
        List<Entity> out = new ArrayList<>();
        for (Entity e : world.getEntities()) {
            if (e.getLocation().getBlockX() >> 4 == x && e.getLocation().getBlockZ() >> 4 == z) {
                out.add(e);
            }
        }
        return out.toArray(new Entity[0]);
    }

    @Override
    public ChunkSnapshot getChunkSnapshot(boolean includeMaxBlockY, boolean includeBiome, boolean includeBiomeTempRain) {
        // All three flags are ignored, so this snapshot holds blocks only, whereas the server's
        // snapshot also carries height maps and biomes when asked for them.
        return new StandinChunkSnapshot(world, x, z, world.chunkBlocks(x, z));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandinChunk && ((StandinChunk) o).world == world && ((StandinChunk) o).x == x
                && ((StandinChunk) o).z == z;
    }

    @Override
    public int hashCode() {
        return (x * 31 + z) * 31 + world.hashCode();
    }

    @Override
    public String toString() {
        return "StandinChunk{" + world.getName() + "," + x + "," + z + "}";
    }
}
