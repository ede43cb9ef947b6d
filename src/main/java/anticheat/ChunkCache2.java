/*
 * Stores block data for loaded chunks in per-world maps shared by every player, and gives each
 * player a view of them with a private overlay of changed blocks. Shared chunks are
 * reference-counted: acquireSharedChunk retains, unloadSharedChunk releases, and a chunk is
 * cleared once it is dropped from the map. Every change to the shared maps bumps a global epoch.
 * Each per-player instance keeps its last chunk lookup for up to 500 ms, and only while that epoch
 * and its world are unchanged. Block queries check the overlay first, then the cached chunk, and
 * report AIR or id 0 when the chunk is absent or not marked fresh.
 */
package anticheat;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.bukkit.Material;
import org.bukkit.World;

/**
 * Shared thread-safe chunk storage per world.
 * Uses SectionStore for section data, adds per-player metadata and a delta overlay.
 *
 * Lookup caching: each cached lookup is tagged with the epoch at creation time,
 * plus a short validity window. When the global epoch changes (chunk put/remove),
 * cached lookups re-resolve.
 */
public final class ChunkCache2 implements WorldView {

    /**
     * Snapshot of one chunk resolution; fresh records the freshness answer so it is not asked
     * again while the snapshot is valid.
     */
    private static final class ChunkLookup {
        final UUID worldUid;
        final long key;
        final int epoch;
        final long validUntil;
        final SectionStore chunk;
        final boolean fresh;

        ChunkLookup(UUID worldUid, long key, int epoch, long validUntil, SectionStore chunk, boolean fresh) {
            this.worldUid = worldUid;
            this.key = key;
            this.epoch = epoch;
            this.validUntil = validUntil;
            this.chunk = chunk;
            this.fresh = fresh;
        }
    }

    // Shared storage across all players with the same world
    private static final Map<UUID, Map<Long, SectionStore>> chunksByWorld = new ConcurrentHashMap<>();

    // Chunk transition deadlines (ms timestamp of deadline per chunk key)
    private static final Map<UUID, Map<Long, Long>> transitionDeadlines = new ConcurrentHashMap<>();

    // Check if a chunk is still within its transition window
    public static boolean isChunkTransitional(UUID worldUid, int chunkX, int chunkZ) {
        // A missing world, world map or deadline all count as not transitional.
        if (worldUid == null) return false;
        Map<Long, Long> deadlines = transitionDeadlines.get(worldUid);
        if (deadlines == null) return false;
        Long deadline = deadlines.get(chunkKey(chunkX, chunkZ));
        if (deadline == null) return false;
        // Expired deadlines are removed lazily here, on the first read after they pass; nothing
        // else purges them.
        if (System.currentTimeMillis() > deadline) {
            deadlines.remove(chunkKey(chunkX, chunkZ)); // expired
            return false;
        }
        return true;
    }

    // Mark a specific chunk transitional for durationMs
    public static void markChunkTransitional(UUID worldUid, int chunkX, int chunkZ, long durationMs) {
        if (worldUid == null) return;
        // The deadline is absolute, so marking again overwrites it rather than extending the
        // remaining time.
        Map<Long, Long> deadlines = transitionDeadlines.computeIfAbsent(worldUid, k -> new ConcurrentHashMap<>());
        deadlines.put(chunkKey(chunkX, chunkZ), System.currentTimeMillis() + durationMs);
    }

    // Epoch counter — incremented on every global chunk put/remove. Cached lookups
    // from an older epoch are re-resolved.
    private static final AtomicInteger epochCounter = new AtomicInteger();
    /**
     * Upper bound on how long a lookup is reused even if the epoch never changes.
     */
    private static final long validityMs = 500L;
    static final long STALE_CHUNK_TOLERANCE_MS = 15L * 60L * 1000L; // 15 min

    /**
     * Any bump invalidates cached lookups of every instance in every world, because the counter is
     * static.
     */
    static void bumpEpoch() {
        epochCounter.incrementAndGet();
    }

    // Per-player delta overlay (block changes)
    private final Map<Long, Integer> deltaBlocks = new ConcurrentHashMap<>();
    private final UUID ownerUid;
    private volatile UUID worldUid;

    // Last cached chunk for fast getMaterial lookups
    private volatile ChunkLookup cachedLookup;

    public ChunkCache2(UUID worldUid) {
        this(null, worldUid);
    }

    public ChunkCache2(UUID ownerUid, UUID worldUid) {
        this.ownerUid = ownerUid;
        this.worldUid = worldUid;
    }

    // ========== Static shared chunk management ==========

    public static void putSharedChunk(UUID worldUid, int chunkX, int chunkZ, SectionStore chunk) {
        // Unlike acquireSharedChunk, this does not call retain on the new chunk.
        if (worldUid == null || chunk == null) return;
        Map<Long, SectionStore> worldChunks = chunksByWorld.computeIfAbsent(worldUid, k -> new ConcurrentHashMap<>());
        SectionStore old = worldChunks.put(chunkKey(chunkX, chunkZ), chunk);
        bumpEpoch();
        // Putting the same instance again keeps its data; a different previous instance is cleared
        // after it leaves the map.
        if (old != null && old != chunk) {
            old.clear();
        }
    }

    public static SectionStore getSharedChunk(UUID worldUid, int chunkX, int chunkZ) {
        if (worldUid == null) return null;
        Map<Long, SectionStore> worldChunks = chunksByWorld.get(worldUid);
        if (worldChunks == null) return null;
        SectionStore chunk = worldChunks.get(chunkKey(chunkX, chunkZ));
        if (chunk != null) {
            long now = System.currentTimeMillis();
            long ts = chunk.getTimestamp();
            long age = now - ts;
            // Prune chunks past tolerance — only if no references are held
            if (age > STALE_CHUNK_TOLERANCE_MS && chunk.getReferenceCount() <= 0) {
                // The two-argument remove only succeeds if this exact instance is still mapped, so
                // a chunk put concurrently is not dropped.
                worldChunks.remove(chunkKey(chunkX, chunkZ), chunk);
                bumpEpoch();
                chunk.clear();
                return null;
            }
            // Refresh the timestamp at most once per second
            long ts2 = chunk.getTimestamp();
            long age2 = now - ts2;
            if (age2 > 1000L) {
                chunk.setTimestamp(now);
            }
        }
        return chunk;
    }

    public static SectionStore acquireSharedChunk(UUID worldUid, int chunkX, int chunkZ,
                                                   Supplier<SectionStore> factory, boolean retain) {
        if (worldUid == null || factory == null) return null;
        Map<Long, SectionStore> worldChunks = chunksByWorld.computeIfAbsent(worldUid, k -> new ConcurrentHashMap<>());
        // compute runs atomically per key, so the factory is called only when no chunk exists and
        // two callers cannot create duplicates.
        SectionStore chunk = worldChunks.compute(chunkKey(chunkX, chunkZ), (key, existing) -> {
            SectionStore next = existing != null ? existing : factory.get();
            // New entries are always retained; existing ones only when retain is requested.
            if (retain || existing == null) {
                next.retain();
            }
            // Every acquire refreshes the timestamp, resetting the 15 minute stale clock.
            next.setTimestamp(System.currentTimeMillis());
            return next;
        });
        // The epoch is bumped even when an existing chunk was returned unchanged.
        bumpEpoch();
        return chunk;
    }

    public static void unloadSharedChunk(UUID worldUid, int chunkX, int chunkZ) {
        if (worldUid == null) return;
        Map<Long, SectionStore> worldChunks = chunksByWorld.get(worldUid);
        if (worldChunks == null) return;
        worldChunks.computeIfPresent(chunkKey(chunkX, chunkZ), (k, v) -> {
            // Each unload releases one reference; when the count reaches zero or below, the chunk
            // is cleared and returning null removes the entry atomically.
            if (v.release() <= 0) {
                v.clear();
                return null;
            }
            return v;
        });
        bumpEpoch();
    }

    public static void invalidateChunk(UUID worldUid, int chunkX, int chunkZ) {
        if (worldUid == null) return;
        Map<Long, SectionStore> worldChunks = chunksByWorld.get(worldUid);
        if (worldChunks == null) return;
        // Removes regardless of reference count, unlike unloadSharedChunk.
        SectionStore old = worldChunks.remove(chunkKey(chunkX, chunkZ));
        bumpEpoch();
        if (old != null) {
            old.clear();
        }
    }

    // ========== Per-player ChunkCache ==========

    @Override
    public Material getMaterial(int x, int y, int z) {
        return getBlockType(x, y, z);
    }

    private ChunkLookup lookupChunk(int chunkX, int chunkZ) {
        UUID currentWorld = worldUid;
        long key = chunkKey(chunkX, chunkZ);
        int currentEpoch = epochCounter.get();
        long now = System.currentTimeMillis();

        // Read the volatile field once so every check uses the same snapshot.
        ChunkLookup localBuf = cachedLookup;
        if (localBuf != null
                && localBuf.key == key
                && localBuf.epoch == currentEpoch
                && localBuf.worldUid == currentWorld
                && now < localBuf.validUntil) {
            return localBuf;
        }

        // getSharedChunk may prune a stale chunk and bump the epoch, which makes this new lookup
        // stale on the next call.
        SectionStore sharedChunk = getSharedChunk(currentWorld, chunkX, chunkZ);
        boolean fresh = false;
        if (sharedChunk != null) {
            // Freshness is asked only when a chunk exists; a missing chunk is cached as not fresh.
            fresh = ChunkCache.getInstance().isChunkFresh(ownerUid, currentWorld, chunkX, chunkZ);
        }
        localBuf = new ChunkLookup(currentWorld, key, currentEpoch, now + validityMs, sharedChunk, fresh);
        cachedLookup = localBuf;
        return localBuf;
    }

    @Override
    public Material getBlockType(int x, int y, int z) {
        long bKey = blockPosKey(x, y, z);
        // The isEmpty check skips the hash lookup for players with no overlay entries.
        Integer delta = deltaBlocks.isEmpty() ? null : deltaBlocks.get(bKey);
        if (delta != null) return materialFor(delta);

        // Arithmetic shift floors negatives: x = -1 gives chunk -1, x = 17 gives chunk 1.
        ChunkLookup buf = lookupChunk(x >> 4, z >> 4);
        // A chunk that is present but not fresh is treated as unknown and reads as AIR.
        if (buf.chunk != null && buf.fresh) {
            int bid = buf.chunk.getBlockId(x, y, z);
            return materialFor(bid);
        }
        return Material.AIR;
    }

    public Material getBlockType(World world, int x, int y, int z) {
        if (world == null) return Material.AIR;
        UUID currentWorldUid = world.getUID();
        // Switching worlds drops the cached lookup; overlay entries are kept.
        if (!currentWorldUid.equals(worldUid)) {
            setWorldUid(world.getUID());
        }
        return getBlockType(x, y, z);
    }

    /**
     * Returns the raw block ID at the given position.
     * Checks the delta overlay first, then the chunk lookup buffer (same path as getBlockType).
     */
    @Override
    public int getBlockId(int x, int y, int z) {
        long bKey = blockPosKey(x, y, z);
        Integer delta = deltaBlocks.isEmpty() ? null : deltaBlocks.get(bKey);
        if (delta != null) return delta;

        // Use lookupChunk() — same path as getBlockType/isAir — shares the 500ms lookup buffer
        ChunkLookup buf = lookupChunk(x >> 4, z >> 4);
        SectionStore chunk = buf.chunk;
        // Id 0 stands for both a missing chunk and a stale one.
        if (chunk == null || !buf.fresh) return 0;

        return chunk.getBlockId(x, y, z);
    }

    public void setDeltaBlock(int x, int y, int z, int globalId) {
        // The overlay wins over shared chunk data until removed, for every read path that checks
        // it.
        deltaBlocks.put(blockPosKey(x, y, z), globalId);
    }

    public void removeDeltaBlock(int x, int y, int z) {
        deltaBlocks.remove(blockPosKey(x, y, z));
    }

    /**
     * Remove all delta blocks belonging to a specific chunk (chunkX, chunkZ).
     */
    public void clearChunkDelta(int chunkX, int chunkZ) {
        deltaBlocks.entrySet().removeIf(e -> {
            long pk = e.getKey();
            // x occupies the top 26 bits, so shifting right by 38 recovers it.
            int bx = (int) (pk >> 38);
            if (bx >= 1 << 25) bx -= 1 << 26;
            int bz = (int) (pk & ((1L << 26) - 1));
            // Values at or above 2^25 are mapped back to negatives; z = -1 is stored as 2^26 - 1
            // and decodes to -1, which lies in chunk -1.
            if (bz >= 1 << 25) bz -= 1 << 26;
            return (bx >> 4) == chunkX && (bz >> 4) == chunkZ;
        });
    }

    public void clearAllDelta() {
        deltaBlocks.clear();
    }

    // ========== Block queries (block data via SectionStore) ==========

    @Override
    public boolean isSolid(int x, int y, int z) {
        return getBlockType(x, y, z).isSolid();
    }

    @Override
    public boolean isKnown(int x, int y, int z) {
        // Depends only on the chunk of x and z, so y and the overlay have no effect.
        ChunkLookup buf = lookupChunk(x >> 4, z >> 4);
        return buf.chunk != null && buf.fresh;
    }

    public static boolean hasAnyChunk(UUID worldUid) {
        if (worldUid == null) return false;
        Map<Long, SectionStore> worldChunks = chunksByWorld.get(worldUid);
        return worldChunks != null && !worldChunks.isEmpty();
    }

    @Override
    public boolean hasKnownData() {
        return hasAnyChunk(worldUid);
    }

    public boolean isKnownRegion(int minX, int minZ, int maxX, int maxZ) {
        // Since isKnown ignores y, this value is arbitrary; only the four corner chunks are
        // tested.
        int y = 64;
        return isKnown(minX, y, minZ) && isKnown(maxX, y, minZ)
                && isKnown(minX, y, maxZ) && isKnown(maxX, y, maxZ);
    }

    public boolean isKnownMovement(int fromX, int fromZ, int toX, int toZ) {
        // Widens the box by one block on each side; a move from (10,5) to (20,5) tests x 9..21 and
        // z 4..6.
        int minX = Math.min(fromX, toX) - 1;
        int maxX = Math.max(fromX, toX) + 1;
        int minZ = Math.min(fromZ, toZ) - 1;
        int maxZ = Math.max(fromZ, toZ) + 1;
        return isKnownRegion(minX, minZ, maxX, maxZ);
    }

    @Override
    public boolean isLiquid(int x, int y, int z) {
        Material m = getBlockType(x, y, z);
        return m == Material.WATER || m == Material.LAVA;
    }

    @Override
    public int fluidLevel(int x, int y, int z) {
        int bid = getBlockId(x, y, z);
        // A negative level from BlockShapes means no fluid level for that id; WATER or LAVA
        // without one then reports 0, anything else -1.
        int lvl = BlockShapes.fluidLevel(bid);
        if (lvl >= 0) return lvl;
        Material m = getBlockType(x, y, z);
        if (m == Material.WATER || m == Material.LAVA) return 0;
        return -1;
    }

    @Override
    public boolean isFluid(int x, int y, int z, boolean lava) {
        Material m = getBlockType(x, y, z);
        if (m == null) return false;
        return lava ? m == Material.LAVA : m == Material.WATER;
    }

    @Override
    public boolean isAir(int x, int y, int z) {
        Material m = getBlockType(x, y, z);
        return m == Material.AIR || m == Material.CAVE_AIR || m == Material.VOID_AIR;
    }

    public double[] getCollisionBox(int x, int y, int z) {
        int blockId = getBlockId(x, y, z);
        // Unknown or air positions get a zero-height box lying at the bottom face of the block.
        if (blockId <= 0) {
            return new double[]{x, y, z, x + 1.0, y, z + 1.0};
        }
        return BlockShapes.collisionBox(blockId, x, y, z);
    }

    private Material materialFor(int blockId) {
        if (blockId == 0) return Material.AIR;
        // Ids the cache cannot decode also read as AIR.
        Material mat = MaterialCache.decodeCachedMaterial(blockId);
        return mat != null ? mat : Material.AIR;
    }

    // ========== Getters ==========

    public UUID getWorldUid() { return worldUid; }
    public void setWorldUid(UUID worldUid) {
        this.worldUid = worldUid;
        // Without this, a lookup cached for the old world could be reused for up to 500 ms.
        this.cachedLookup = null; // invalidate on world change
    }
    public UUID getOwnerUid() { return ownerUid; }

    // ========== Key builders ==========

    public static long chunkKey(int x, int z) {
        // z is masked to 32 bits so a negative z does not set the high bits holding x.
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }

    public static long blockPosKey(int x, int y, int z) {
        // Packs x into bits 38..63, y + 2048 into bits 26..37 and z into bits 0..25; y from -2048
        // to 2047 stays unique, and x or z beyond ±2^25 wrap onto other positions.
        return ((x & ((1L << 26) - 1)) << 38) |
               ((y + 2048) & ((1L << 12) - 1)) << 26 |
               (z & ((1L << 26) - 1));
    }

    public double regionKnownRatio(int cx, int cy, int cz, int radius) {
        // Radius is clamped to 1..3; with r = 1 the loops sample 3 × 4 × 3 = 36 positions, y from
        // one below to two above.
        int r = Math.max(1, Math.min(3, radius));
        int known = 0;
        int total = 0;
        for (int dx = -r; dx <= r; dx++) {
            for (int dy = -1; dy <= 2; dy++) {
                for (int dz = -r; dz <= r; dz++) {
                    total++;
                    if (isKnown(cx + dx, cy + dy, cz + dz)) {
                        known++;
                    }
                }
            }
        }
        return total == 0 ? 0.0 : (double) known / (double) total;
    }

    public boolean isGhostRisk(int x, int y, int z) {
        // No chunk data for the world, or an unknown chunk at the position, counts as a risk
        // outright.
        if (!hasKnownData()) return true;
        if (!isKnown(x, y, z)) return true;
        double known = regionKnownRatio(x, y, z, 1);
        double threshold = 0.55;
        // With 36 samples, 19 known (about 0.53) is a risk while 20 known (about 0.56) is not.
        if (known < threshold) return true;
        return false;
    }
}
