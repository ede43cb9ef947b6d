/*
 * Answers every block, fluid, collision and knowledge query by delegating to a per-owner
 * ChunkCache2 layer. The two write methods, updateBlock and removeChunk, change that layer first
 * and then forward the same change to the shared ChunkCache registry, keyed by owner and world
 * UID. The world UID is held both here and in the layer, and setWorldUid keeps the two in step.
 */
package anticheat;

import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.World;

/**
 * WorldView que lee de la capa por propietario (ChunkCache2) y notifica los
 * cambios de bloques y chunks tambien al registro compartido ChunkCache.
 */
public final class LayeredBlockView implements WorldView {
    /**
     * Volatile, so a UID replaced by setWorldUid on one thread is seen by readers on other
     * threads.
     */
    private volatile java.util.UUID worldUid;
    private final java.util.UUID ownerUid;
    private final ChunkCache registry;
    private final ChunkCache2 layeredWorld;

    /**
     * Leaves the owner null, so the layer and every registry update or removal made through this
     * view get a null owner.
     */
    public LayeredBlockView(java.util.UUID worldUid) {
        this(null, worldUid);
    }

    public LayeredBlockView(java.util.UUID ownerUid, java.util.UUID worldUid) {
        this.ownerUid = ownerUid;
        this.worldUid = worldUid;
        // The shared registry instance is fetched once here, so all later writes go to that same
        // instance.
        this.registry = ChunkCache.getInstance();
        this.layeredWorld = new ChunkCache2(ownerUid, worldUid);
    }

    public ChunkCache2 getLayeredWorld() { return layeredWorld; }

    @Override public Material getMaterial(int x, int y, int z) { return getBlockType(x, y, z); }

    @Override 
    public Material getBlockType(int x, int y, int z) {
        return layeredWorld.getBlockType(x, y, z);
    }

    public Material getBlockType(World world, int x, int y, int z) {
        // A null world yields AIR and leaves the stored UID unchanged.
        if (world == null) return Material.AIR;
        java.util.UUID w = world.getUID();
        // Si el mundo cambio, se actualiza el UID antes de consultar
        if (!w.equals(worldUid)) {
            setWorldUid(world.getUID());
        }
        return layeredWorld.getBlockType(world, x, y, z);  // Delegar a ChunkCache2
    }

    @Override public boolean isSolid(int x, int y, int z) {
        return layeredWorld.isSolid(x, y, z);
    }
    @Override public boolean isKnown(int x, int y, int z) { return layeredWorld.isKnown(x, y, z); }
    @Override public boolean hasKnownData() { return layeredWorld.hasKnownData(); }
    public boolean isKnownRegion(int minX, int minZ, int maxX, int maxZ) {
        return layeredWorld.isKnownRegion(minX, minZ, maxX, maxZ);
    }
    public boolean isKnownMovement(int fromX, int fromZ, int toX, int toZ) {
        return layeredWorld.isKnownMovement(fromX, fromZ, toX, toZ);
    }
    @Override
    public boolean isLiquid(int x, int y, int z) {
        return layeredWorld.isLiquid(x, y, z);
    }
    @Override
    public int fluidLevel(int x, int y, int z) {
        return layeredWorld.fluidLevel(x, y, z);
    }
    @Override
    public boolean isFluid(int x, int y, int z, boolean lava) {
        return layeredWorld.isFluid(x, y, z, lava);
    }
    @Override
    public boolean isAir(int x, int y, int z) {
        return layeredWorld.isAir(x, y, z);
    }

    @Override
    public int getBlockId(int x, int y, int z) {
        return layeredWorld.getBlockId(x, y, z);
    }
    public double[] getCollisionBox(int x, int y, int z) {
        return layeredWorld.getCollisionBox(x, y, z);
    }
    public java.util.UUID getWorldUid() { return worldUid; }
    public void tickPlayerRegion(int pcx, int pcy, int pcz) {
    }
    /**
     * Updates the field and the layer together, so later reads and registry writes use the same
     * world.
     */
    public void setWorldUid(java.util.UUID worldUid) {
        this.worldUid = worldUid;
        layeredWorld.setWorldUid(worldUid);
    }
    public java.util.UUID getOwnerUid() { return ownerUid; }

    /**
     * The owner's layer is updated before the registry, which receives the world UID current at
     * the time of the call.
     */
    public void updateBlock(int x, int y, int z, int globalId) {
    	layeredWorld.setDeltaBlock(x, y, z, globalId);
    	registry.updateBlock(ownerUid, worldUid, x, y, z, globalId);
    }
    /**
     * Takes chunk coordinates rather than block coordinates, and clears the layer's delta for that
     * chunk before the registry drops it.
     */
    public void removeChunk(int cx, int cz) {
    	layeredWorld.clearChunkDelta(cx, cz);
    	registry.removeChunk(ownerUid, worldUid, cx, cz); 
    }

    public double regionKnownRatio(int cx, int cy, int cz, int chunkRadius) {
        return layeredWorld.regionKnownRatio(cx, cy, cz, chunkRadius);
    }

    public boolean isGhostRisk(int x, int y, int z) {
        return layeredWorld.isGhostRisk(x, y, z);
    }
}
