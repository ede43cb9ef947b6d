/*
 * Tracks which chunks each viewer has cached per world, while the block data itself lives in
 * ChunkCache2's shared stores, which are keyed only by world and chunk. addChunk records the chunk
 * key under its owner, hands ChunkCache2 a deep copy of the sections and stamps the chunk.
 * removeChunk, clearOwner and releaseOtherWorlds undo this and call unloadSharedChunk for the keys
 * they drop from an owner's set. Block reads and writes go through the shared store and ignore the
 * owner, while freshness and ownership checks use the per-owner stamps. snapshotRadiusAsync fills
 * the cache by taking Bukkit snapshots on the calling thread and converting them to SectionStore
 * on an async task that ends in addChunk.
 */
package anticheat;

import com.alpha.ghostac.Main;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.ChunkSnapshot;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class ChunkCache {
    // Owner used when no specific viewer is given.
    private static final UUID NIL_OWNER = new UUID(0L, 0L);
    /**
     * Eager singleton: all state lives in the instance maps, which callers reach from the main
     * thread and from async tasks alike, hence the concurrent maps throughout.
     */
    private static final ChunkCache INSTANCE = new ChunkCache();

    /**
     * Owner, then world UID, then packed chunk keys. Membership here decides whether a removal
     * unloads the shared chunk, and addChunk tells acquireSharedChunk whether the key was new to
     * this owner.
     */
    private final Map<UUID, Map<UUID, Set<Long>>> chunksByOwner = new ConcurrentHashMap<>();
    /**
     * Owner, then world UID, then packed chunk key, then stamp; backs isChunkFresh,
     * chunkStampMillis and hasOwnerChunk.
     */
    private final Map<UUID, Map<UUID, Map<Long, ChunkStamp>>> stampsByOwner = new ConcurrentHashMap<>();
    /**
     * Time of each player's last accepted backfill, used by requestBackfill to allow at most one
     * per 1000 ms.
     */
    private final Map<UUID, Long> lastBackfillMillis = new ConcurrentHashMap<>();

    /**
     * The timestamp is volatile because isChunkFresh rewrites it in place from whichever thread
     * calls it, without replacing the map entry.
     */
    private static final class ChunkStamp {
        volatile long timestamp;

        ChunkStamp(long timestamp) {
            this.timestamp = timestamp;
        }
    }

    /**
     * Carries what snapshotRadiusAsync gathers on the calling thread, so the async task works only
     * from the Bukkit snapshot and these copied values.
     */
    private static final class PendingChunk {
        private final UUID owner;
        private final UUID worldId;
        private final int chunkPosX;
        private final int chunkPosZ;
        private final ChunkSnapshot snapshotData;
        private final int minHeight;
        private final int maxHeight;

        private PendingChunk(UUID owner,
                             UUID worldUid,
                             int chunkX,
                             int chunkZ,
                             ChunkSnapshot bukkitSnapshot,
                             int minY,
                             int maxY) {
            this.owner = owner;
            this.worldId = worldUid;
            this.chunkPosX = chunkX;
            this.chunkPosZ = chunkZ;
            this.snapshotData = bukkitSnapshot;
            this.minHeight = minY;
            this.maxHeight = maxY;
        }

        public UUID owner() {
            return owner;
        }

        public UUID worldUid() {
            return worldId;
        }

        public int chunkX() {
            return chunkPosX;
        }

        public int chunkZ() {
            return chunkPosZ;
        }

        public ChunkSnapshot bukkitSnapshot() {
            return snapshotData;
        }

        public int minY() {
            return minHeight;
        }

        public int maxY() {
            return maxHeight;
        }
    }

    public static ChunkCache getInstance() {
        return INSTANCE;
    }

    /**
     * Files the chunk under NIL_OWNER.
     */
    public void addChunk(UUID worldUid, int x, int z, SectionStore bukkitSnapshot) {
        addChunk(NIL_OWNER, worldUid, x, z, bukkitSnapshot);
    }

    public void addChunk(UUID owner, UUID worldUid, int x, int z, SectionStore bukkitSnapshot) {
        if (worldUid == null) {
            return;
        }
        if (bukkitSnapshot == null) {
            return;
        }
        // A null owner maps to NIL_OWNER here and in the other per-owner lookups, so null callers
        // and the owner-less overloads share one entry.
        UUID resolvedOwner = (owner == null) ? NIL_OWNER : owner;
        long chunkKey = packChunkKey(x, z);
        // One-element array because the lambda cannot assign a local; it ends up false when this
        // owner already had the key, as with a repeat add of the same chunk.
        boolean[] added = new boolean[1];
        chunksByOwner.compute(resolvedOwner, (key, worlds) -> {
            Map<UUID, Set<Long>> map = (worlds == null) ? new ConcurrentHashMap<>() : worlds;
            map.compute(worldUid, (wid, keys) -> {
                Set<Long> set = (keys == null) ? ConcurrentHashMap.newKeySet() : keys;
                added[0] = set.add(chunkKey);
                return set;
            });
            return map;
        });
        ChunkCache2.getSharedChunk(worldUid, x, z);
        // The supplier copies each of the 64 section arrays, so later writes into the caller's
        // SectionStore do not reach the shared one; whether the supplier runs is decided by
        // ChunkCache2.
        ChunkCache2.acquireSharedChunk(worldUid, x, z, () -> {
            SectionStore fast = new SectionStore();
            for (int i = 0; i < 64; i++) {
                int[] sec = bukkitSnapshot.getSections()[i];
                if (sec != null) {
                    int[] copy = new int[sec.length];
                    System.arraycopy(sec, 0, copy, 0, sec.length);
                    fast.getSections()[i] = copy;
                }
            }
            return fast;
        }, added[0]);
        stampsByOwner.compute(resolvedOwner, (key, worlds) -> {
            Map<UUID, Map<Long, ChunkStamp>> map = (worlds == null) ? new ConcurrentHashMap<>() : worlds;
            map.compute(worldUid, (wid, stamps) -> {
                Map<Long, ChunkStamp> m = (stamps == null) ? new ConcurrentHashMap<>() : stamps;
                // The stamp takes the snapshot's own timestamp rather than the current time, and
                // put replaces any earlier stamp for the chunk.
                m.put(chunkKey, new ChunkStamp(bukkitSnapshot.getTimestamp()));
                return m;
            });
            return map;
        });
        ChunkCache2.bumpEpoch();
    }

    /**
     * Repeats the removal for every owner in chunksByOwner, NIL_OWNER included when present; the
     * key set view of a ConcurrentHashMap tolerates removals during the loop.
     */
    public void removeChunk(UUID worldUid, int x, int z) {
        for (UUID owner : chunksByOwner.keySet()) {
            removeChunk(owner, worldUid, x, z);
        }
    }

    public void removeChunk(UUID owner, UUID worldUid, int x, int z) {
        if (worldUid == null) {
            return;
        }
        UUID resolvedOwner = (owner == null) ? NIL_OWNER : owner;
        Map<UUID, Set<Long>> worldMap = chunksByOwner.get(resolvedOwner);
        if (worldMap != null) {
            Set<Long> set = worldMap.get(worldUid);
            // Set.remove returns true only for the call that actually drops the key, so repeated
            // removals for one owner unload the shared chunk once.
            if (set != null && set.remove(packChunkKey(x, z))) {
                ChunkCache2.unloadSharedChunk(worldUid, x, z);
                if (set.isEmpty()) {
                    // Removes the world entry only if it is still empty inside the compute, so a
                    // key added concurrently after the isEmpty check keeps its set.
                    worldMap.computeIfPresent(worldUid, (wid, keys) -> keys.isEmpty() ? null : keys);
                }
            }
            if (worldMap.isEmpty()) {
                chunksByOwner.computeIfPresent(resolvedOwner, (key, worlds) -> worlds.isEmpty() ? null : worlds);
            }
        }

        Map<UUID, Map<Long, ChunkStamp>> stampWorlds = stampsByOwner.get(resolvedOwner);
        if (stampWorlds == null) {
            return;
        }
        Map<Long, ChunkStamp> stamps = stampWorlds.get(worldUid);
        if (stamps != null) {
            // The stamp is removed even when the key set had no entry, and bumpEpoch runs whenever
            // this world has a stamp map, whether or not a stamp was present.
            stamps.remove(Long.valueOf(packChunkKey(x, z)));
            ChunkCache2.bumpEpoch();
            if (stamps.isEmpty()) {
                stampWorlds.computeIfPresent(worldUid, (wid, s) -> s.isEmpty() ? null : s);
            }
        }
        if (stampWorlds.isEmpty()) {
            stampsByOwner.computeIfPresent(resolvedOwner, (key, worlds) -> worlds.isEmpty() ? null : worlds);
        }
    }

    /**
     * Sliding window: a stamp counts as fresh until 900000 ms (15 minutes) pass without a
     * successful check. A stamp at 0 checked at 5000 is moved to 5000 and true is returned; a
     * stamp at 0 first checked at 900001 stays stale, and the stale entry is left in the map.
     */
    public boolean isChunkFresh(UUID owner, UUID worldUid, int chunkX, int chunkZ) {
        if (worldUid == null) {
            return false;
        }
        UUID resolvedOwner = (owner == null) ? NIL_OWNER : owner;
        Map<UUID, Map<Long, ChunkStamp>> worldMap = stampsByOwner.get(resolvedOwner);
        if (worldMap == null) {
            return false;
        }
        Map<Long, ChunkStamp> chunkMap = worldMap.get(worldUid);
        if (chunkMap == null) {
            return false;
        }
        ChunkStamp stampValue = chunkMap.get(packChunkKey(chunkX, chunkZ));
        if (stampValue == null) {
            return false;
        }
        long timestamp = stampValue.timestamp;
        long now = System.currentTimeMillis();
        if (now - timestamp > 900000L) {
            return false;
        }
        // Writes only when the stamp is over 1000 ms old, so frequent checks do not rewrite it
        // each time; a stamp at 10000 checked at 10800 stays 10000.
        if (now - timestamp > 1000L) {
            stampValue.timestamp = now;
        }
        return true;
    }

    /**
     * Returns -1 when any level of the lookup is missing, otherwise the raw stamp without the
     * freshness rule or any refresh.
     */
    long chunkStampMillis(UUID owner, UUID worldUid, int chunkX, int chunkZ) {
        if (worldUid == null) {
            return -1L;
        }
        UUID resolvedOwner = (owner == null) ? NIL_OWNER : owner;
        Map<UUID, Map<Long, ChunkStamp>> worldMap = stampsByOwner.get(resolvedOwner);
        if (worldMap == null) {
            return -1L;
        }
        Map<Long, ChunkStamp> chunkMap = worldMap.get(worldUid);
        if (chunkMap == null) {
            return -1L;
        }
        ChunkStamp stamp = chunkMap.get(packChunkKey(chunkX, chunkZ));
        return stamp == null ? -1L : stamp.timestamp;
    }

    public SectionStore getChunk(UUID worldUid, int x, int z) {
        return getChunk(NIL_OWNER, worldUid, x, z);
    }

    /**
     * The owner is ignored: reads the shared store and rebuilds it into a new SectionStore holding
     * only its nonzero values, addressed by absolute block coordinates, so writes to the result go
     * to that new store.
     */
    @Deprecated
    public SectionStore getChunk(UUID owner, UUID worldUid, int x, int z) {
        SectionStore shared = ChunkCache2.getSharedChunk(worldUid, x, z);
        if (shared == null) {
            return null;
        }
        SectionStore snap = new SectionStore();
        for (int s = 0; s < 64; s++) {
            int[] sec = shared.getSections()[s];
            if (sec == null) {
                continue;
            }
            for (int idx = 0; idx < sec.length; idx++) {
                int val = sec[idx];
                if (val != 0) {
                    // Section index layout: x in bits 8-11, z in bits 4-7, y in bits 0-3.
                    int bx = (idx >> 8) & 0xF;
                    int bz = (idx >> 4) & 0xF;
                    // Section 32 holds y 0 to 15, so section s covers (s - 32) * 16 upward. For s
                    // = 31 and a low nibble of 5, (-1 << 4) | 5 gives y = -11, inside the range
                    // -16 to -1.
                    int by = (s - 32) << 4 | (idx & 0xF);
                    int absX = (x << 4) + bx;
                    int absZ = (z << 4) + bz;
                    snap.setBlock(absX, by, absZ, val);
                }
            }
        }
        return snap;
    }

    public void updateBlock(UUID worldUid, int x, int y, int z, int globalId) {
        updateBlock(NIL_OWNER, worldUid, x, y, z, globalId);
    }

    /**
     * Takes absolute block coordinates; the arithmetic shift floors, so x = -1 falls in chunk -1.
     * The owner is ignored, nothing happens when the chunk is not cached, and each write refreshes
     * the shared store's timestamp.
     */
    public void updateBlock(UUID owner, UUID worldUid, int x, int y, int z, int globalId) {
        SectionStore shared = ChunkCache2.getSharedChunk(worldUid, x >> 4, z >> 4);
        if (shared == null) {
            return;
        }
        shared.setBlock(x, y, z, globalId);
        shared.setTimestamp(System.currentTimeMillis());
    }

    public int getBlockId(UUID worldUid, int x, int y, int z) {
        UUID owner = NIL_OWNER;
        return getBlockId(owner, worldUid, x, y, z);
    }

    /**
     * An uncached chunk yields 0, the same value getChunk skips as empty, so callers cannot tell
     * the two apart.
     */
    public int getBlockId(UUID owner, UUID worldUid, int x, int y, int z) {
        SectionStore chunk = ChunkCache2.getSharedChunk(worldUid, x >> 4, z >> 4);
        return chunk == null ? 0 : chunk.getBlockId(x, y, z);
    }

    /**
     * The owner is ignored; true whenever any viewer's add left a shared store for this chunk.
     */
    public boolean hasKnownChunk(UUID owner, UUID worldUid, int chunkX, int chunkZ) {
        return ChunkCache2.getSharedChunk(worldUid, chunkX, chunkZ) != null;
    }

    /**
     * Checks the stamp map rather than chunksByOwner; snapshotRadiusAsync uses it to skip chunks
     * this owner already has.
     */
    public boolean hasOwnerChunk(UUID owner, UUID worldUid, int chunkX, int chunkZ) {
        if (worldUid == null) {
            return false;
        }
        UUID resolvedOwner = (owner == null) ? NIL_OWNER : owner;
        Map<UUID, Map<Long, ChunkStamp>> worldMap = stampsByOwner.get(resolvedOwner);
        if (worldMap == null) {
            return false;
        }
        Map<Long, ChunkStamp> chunkMap = worldMap.get(worldUid);
        return chunkMap != null && chunkMap.containsKey(packChunkKey(chunkX, chunkZ));
    }

    /**
     * Throttled per player: with a request accepted at 10000, one at 10500 is dropped and one at
     * 11000 goes through. The time is recorded before snapshotting, so a request that queues
     * nothing still counts.
     */
    public void requestBackfill(Player player, int radiusChunks) {
        if (player == null) {
            return;
        }
        UUID owner = player.getUniqueId();
        long now = System.currentTimeMillis();
        Long previous = lastBackfillMillis.get(owner);
        if (previous != null && now - previous.longValue() < 1000L) {
            return;
        }
        lastBackfillMillis.put(owner, now);
        snapshotRadius(player, radiusChunks);
    }

    public boolean hasKnownData(UUID owner, UUID worldUid) {
        return hasAnyChunk(owner, worldUid);
    }

    /**
     * The owner is ignored; the answer covers any cached chunk in the world.
     */
    public boolean hasAnyChunk(UUID owner, UUID worldUid) {
        return ChunkCache2.hasAnyChunk(worldUid);
    }

    /**
     * Drops the owner's backfill time, stamps and key sets, unloads the shared chunk for each key
     * it held, then has ConnectionRegistry and BlockMutationStore clean up the same owner.
     */
    public void clearOwner(UUID owner) {
        if (owner == null) {
            return;
        }
        lastBackfillMillis.remove(owner);
        stampsByOwner.remove(owner);
        ChunkCache2.bumpEpoch();
        Map<UUID, Set<Long>> worldMap = chunksByOwner.remove(owner);
        if (worldMap != null) {
            Iterator<Map.Entry<UUID, Set<Long>>> iterator = worldMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<UUID, Set<Long>> entry = iterator.next();
                UUID wid = entry.getKey();
                for (long key : entry.getValue()) {
                    // Unpacks the key: the high 32 bits give chunk x and the int cast of the low
                    // 32 bits gives chunk z, as written by packChunkKey.
                    ChunkCache2.unloadSharedChunk(wid, (int) (key >> 32), (int) key);
                }
            }
        }
        ConnectionRegistry.getInstance().cleanup(owner);
        BlockMutationStore.getInstance().cleanup(owner);
    }

    public void releaseOtherWorlds(UUID viewerId, UUID keepWorldUid) {
        if (viewerId == null || keepWorldUid == null) {
            return;
        }
        Map<UUID, Set<Long>> worldMap = chunksByOwner.get(viewerId);
        if (worldMap != null) {
            // Iterates a copy of the world IDs because entries are removed from worldMap inside
            // the loop.
            for (UUID wid : new ArrayList<>(worldMap.keySet())) {
                if (keepWorldUid.equals(wid)) {
                    continue;
                }
                Set<Long> keys = worldMap.remove(wid);
                if (keys == null) {
                    continue;
                }
                for (long key : new ArrayList<>(keys)) {
                    // Unloads only when this call removed the key, so a concurrent removeChunk on
                    // the same key cannot unload it a second time.
                    if (keys.remove(key)) {
                        ChunkCache2.unloadSharedChunk(wid, (int) (key >> 32), (int) key);
                    }
                }
            }
            if (worldMap.isEmpty()) {
                // The entry is dropped only if it is still empty, so a world map that addChunk
                // fills concurrently is kept.
                chunksByOwner.computeIfPresent(viewerId, (key, worlds) -> worlds.isEmpty() ? null : worlds);
            }
        }
        Map<UUID, Map<Long, ChunkStamp>> stampWorlds = stampsByOwner.get(viewerId);
        if (stampWorlds != null) {
            // Drops the stamp maps of every world except the kept one in one pass.
            stampWorlds.keySet().removeIf(wid -> !keepWorldUid.equals(wid));
            if (stampWorlds.isEmpty()) {
                stampsByOwner.computeIfPresent(viewerId, (key, worlds) -> worlds.isEmpty() ? null : worlds);
            }
        }
        ChunkCache2.bumpEpoch();
    }

    /**
     * Keeps nearby chunks alive: sets the current time on each shared store in the square around
     * the player and renews the owner's stamps.
     */
    public void touchNearbyChunks(Player player, int radiusChunks) {
        if (player == null || !player.isOnline()) {
            return;
        }
        World world = player.getWorld();
        Location loc = player.getLocation();
        if (world == null || loc == null) {
            return;
        }
        UUID worldUid = world.getUID();
        UUID owner = player.getUniqueId();
        // The radius is clamped to 1..4, so at most a 9x9 square of chunks is touched; a request
        // of 10 becomes 4 and one of 0 becomes 1.
        int radius = Math.max(1, Math.min(4, radiusChunks));
        int cx = loc.getBlockX() >> 4;
        int cz = loc.getBlockZ() >> 4;
        long now = System.currentTimeMillis();
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                int chunkX = cx + dx;
                int chunkZ = cz + dz;
                SectionStore shared = ChunkCache2.getSharedChunk(worldUid, chunkX, chunkZ);
                if (shared != null) {
                    shared.setTimestamp(now);
                }
                // Called only for its side effect of renewing the stamp; a missing stamp or one
                // already past 15 minutes is not revived.
                isChunkFresh(owner, worldUid, chunkX, chunkZ);
            }
        }
    }

    public void cleanupStale() {
    }

    /**
     * Runs on the calling thread up to the hand-off: collects snapshots of loaded chunks in the
     * clamped square that this owner has no stamp for, then converts and adds them on an async
     * task.
     */
    public int snapshotRadiusAsync(Player player, int radiusChunks, Plugin plugin) {
        if (player == null || !player.isOnline() || plugin == null) {
            return 0;
        }
        World world = player.getWorld();
        if (world == null) {
            return 0;
        }
        int radius = Math.max(1, Math.min(4, radiusChunks));
        Location loc = player.getLocation();
        if (loc == null) {
            return 0;
        }
        int cx = loc.getBlockX() >> 4;
        int cz = loc.getBlockZ() >> 4;
        UUID worldUid = world.getUID();
        UUID owner = player.getUniqueId();
        int minY = world.getMinHeight();
        int maxY = world.getMaxHeight();
        // Sized for the full square, (2r + 1)^2 entries, 25 for a radius of 2.
        List<PendingChunk> tasks = new ArrayList<>((radius * 2 + 1) * (radius * 2 + 1));
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                int chunkX = cx + dx;
                int chunkZ = cz + dz;
                try {
                    // Skips unloaded chunks, so no chunk is loaded or generated on the player's
                    // behalf.
                    if (!world.isChunkLoaded(chunkX, chunkZ)) {
                        continue;
                    }
                    if (hasOwnerChunk(owner, worldUid, chunkX, chunkZ)) {
                        continue;
                    }
                    Chunk chunk = world.getChunkAt(chunkX, chunkZ);
                    // All three flags are false, so the snapshot omits the height map and biome
                    // data; only block types and block data are read from it.
                    ChunkSnapshot bukkitSnap = chunk.getChunkSnapshot(false, false, false);
                    tasks.add(new PendingChunk(owner, worldUid, chunkX, chunkZ, bukkitSnap, minY, maxY));
                } catch (Throwable ignored) {
                }
            }
        }
        if (tasks.isEmpty()) {
            return 0;
        }
        // The list is not touched by this thread after the hand-off; a chunk whose conversion or
        // add throws is skipped without affecting the others.
        AsyncTasks.runAsync(plugin, () -> {
            // Every chunk in the batch gets the same timestamp, taken when the async task starts.
            long timestamp = System.currentTimeMillis();
            for (PendingChunk task : tasks) {
                try {
                    SectionStore snapshot = captureSnapshot(
                        task.bukkitSnapshot(),
                        task.chunkX(),
                        task.chunkZ(),
                        task.minY(),
                        task.maxY()
                    );
                    snapshot.setTimestamp(timestamp);
                    addChunk(task.owner(), task.worldUid(), task.chunkX(), task.chunkZ(), snapshot);
                } catch (Throwable ignored) {
                }
            }
        });
        // Counts the chunks queued, not those that were added without error.
        return tasks.size();
    }

    public int snapshotRadius(Player player, int radiusChunks) {
        if (player == null || !player.isOnline()) {
            return 0;
        }
        Main plugin = Main.getInstance();
        if (plugin == null) {
            return 0;
        }
        // On the primary thread the snapshot is taken directly; otherwise the call is handed to
        // AsyncTasks.runForEntity and 0 is returned, since the count is known only when that runs.
        if (Bukkit.isPrimaryThread()) {
            return snapshotRadiusAsync(player, radiusChunks, plugin);
        }
        AsyncTasks.runForEntity(plugin, player, () -> snapshotRadiusAsync(player, radiusChunks, plugin));
        return 0;
    }

    /**
     * Converts a Bukkit snapshot into a SectionStore, keeping only non-air blocks whose encoding
     * is nonzero. A null snapshot yields an empty store, and the caller sets the timestamp.
     */
    private static SectionStore captureSnapshot(ChunkSnapshot bukkitSnap,
                                                              int chunkX,
                                                              int chunkZ,
                                                              int minY,
                                                              int maxY) {
        SectionStore snapshot = new SectionStore();
        if (bukkitSnap == null) {
            return snapshot;
        }
        int localMaxY = maxY;
        int minSection = minY >> 4;
        // With minY = -64 and maxY = 320 this scans sections -4 to 19, which is 24 sections.
        int maxSection = (localMaxY - 1) >> 4;

        for (int section = minSection; section <= maxSection; section++) {
            // Bukkit numbers sections from the bottom, so the offset from minSection is passed:
            // section -4 becomes index 0.
            if (isSectionEmpty(bukkitSnap, section, minSection)) {
                continue;
            }

            // Clamps the section's y range to the world bounds for heights that are not multiples
            // of 16.
            int y0 = Math.max(minY, section << 4);
            int y1 = Math.min(localMaxY, (section << 4) + 16);

            for (int y = y0; y < y1; y++) {
                for (int x = 0; x < 16; x++) {
                    for (int z = 0; z < 16; z++) {
                        try {
                            // The y passed to the snapshot is absolute, the same y stored in the
                            // result.
                            Material material = bukkitSnap.getBlockType(x, y, z);
                            if (material == null || material.isAir()) {
                                continue;
                            }

                            int encoded;
                            // Materials for which BlockShapes2.requiresState is true are encoded
                            // from their full block data; the others from the material alone.
                            if (BlockShapes2.requiresState(material)) {
                                BlockData blockData = bukkitSnap.getBlockData(x, y, z);
                                encoded = MaterialCache.encodeBlockData(blockData, material);
                            } else {
                                encoded = MaterialCache.encodeMaterial(material);
                            }

                            // A zero encoding is not stored, matching getChunk, which treats 0 as
                            // empty.
                            if (encoded != 0) {
                                int absoluteX = (chunkX << 4) + x;
                                int absoluteZ = (chunkZ << 4) + z;
                                snapshot.setBlock(absoluteX, y, absoluteZ, encoded);
                            }
                        } catch (Throwable ignored) {
                        }
                    }
                }
            }
        }

        return snapshot;
    }

    /**
     * A failure counts as not empty, so the section is still scanned rather than lost.
     */
    private static boolean isSectionEmpty(ChunkSnapshot bukkitSnap, int section, int minSection) {
        try {
            return bukkitSnap.isSectionEmpty(section - minSection);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Returns the number of owners in chunksByOwner, not the number of chunk keys.
     */
    public int chunkCount() {
        return chunksByOwner.size();
    }

    // Packs chunk x into the high 32 bits and chunk z into the low 32 bits.
    private static long packChunkKey(int x, int z) {
        // The mask stops a negative z from sign-extending over x: x = -1, z = 2 packs to high bits
        // all ones and low bits 2, which clearOwner unpacks back to -1 and 2.
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }
}
