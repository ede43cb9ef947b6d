/*
 * Answers which material sits at a block for checks, first from the shared ChunkCache store of
 * encoded ids, then from a per-location map of timed entries, and only reads the live world on the
 * server's primary thread. MONITOR-priority event handlers push block changes from placing,
 * breaking, burning, fading, flowing, pistons and explosions into the chunk store, and some also
 * drop nearby map entries so later reads fetch again. Static helpers turn materials, block data
 * and packet ids into the integer form the chunk store holds, and decodeCachedMaterial maps that
 * form back through the Material table. ChunkScanner remembers the last chunk it fetched, so a run
 * of lookups inside one chunk fetches the shared chunk once.
 */
package anticheat;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockFadeEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockPhysicsEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.world.ChunkUnloadEvent;

public class MaterialCache implements Listener {

    /**
     * Shared instance, created on the first getInstance call and reused after that.
     */
    private static MaterialCache instance;
    /**
     * Fallback entries keyed by the packed long from locationKey or cacheKey; other threads may
     * read it, but only the primary thread stores into it.
     */
    private final Map<Long, CachedBlock> cache = new ConcurrentHashMap<>();
    /**
     * cleanup drops entries older than 15 s, while reads treat them as stale only after 35 s, so
     * how long an entry lives depends on how often cleanup runs.
     */
    private final long expiryMillis = 15000;
    private final ChunkCache blockCache = ChunkCache.getInstance();
    private static final long staleMillis = 35000;
    private static final int emptyMarker = Integer.MIN_VALUE;
    /**
     * Memo of encoded values indexed by packet global id; emptyMarker marks a slot not yet
     * computed.
     */
    private static final int[] idCache = new int[65536];
    /**
     * Snapshot of Material.values(): an encoded material code n maps to materials[n - 1].
     */
    private static final Material[] materials;

    static {
        Arrays.fill(idCache, emptyMarker);
        materials = Material.values();
    }

    /**
     * Holds one method name, decoded at class load by decodeXorBase64 and looked up on Bukkit by
     * currentTick.
     */
    private final static String[] lookupNames = {
        new String(decodeXorBase64("jkb48WE9lmWwNNXgTw0="), StandardCharsets.UTF_8)
    };

    public static MaterialCache getInstance() {
        if (instance == null) {
            instance = new MaterialCache();
        }
        return instance;
    }

    /**
     * Tries the chunk store, then a fresh map entry; off the primary thread it returns the last
     * known entry or AIR, and on it, it reads the live block and stores a new entry.
     */
    public Material getBlock(Location loc) {
        if (loc == null || loc.getWorld() == null) return Material.AIR;

        World world = loc.getWorld();
        int x = loc.getBlockX();
        int y = loc.getBlockY();
        int z = loc.getBlockZ();

        // An id of 0 means the chunk store knows nothing; an id whose material code is out of
        // range also falls through to the map.
        int blockId = blockCache.getBlockId(world.getUID(), x, y, z);
        if (blockId != 0) {
            Material mat = decodeCachedMaterial(blockId);
            if (mat != null) {
                return mat;
            }
        }

        long key = locationKey(loc);
        CachedBlock cached = cache.get(key);

        if (cached != null && !cached.isStale()) {
            return cached.material;
        }

        // The world is not read off the primary thread, so even a stale entry is returned rather
        // than nothing.
        if (!Bukkit.isPrimaryThread()) {
            return cached != null ? cached.material : Material.AIR;
        }

        Material actual = loc.getBlock().getType();
        cache.put(key, new CachedBlock(actual));
        return actual;
    }

    /**
     * Same lookup order without building a Location; lookupBlock is shared with ChunkScanner.
     */
    public Material getBlock(World world, int x, int y, int z) {
        if (world == null) return Material.AIR;

        UUID worldUid = world.getUID();
        int blockId = blockCache.getBlockId(worldUid, x, y, z);
        if (blockId != 0) {
            Material mat = decodeCachedMaterial(blockId);
            if (mat != null) {
                return mat;
            }
        }

        return lookupBlock(world, worldUid, x, y, z);
    }

    private Material lookupBlock(World world, UUID worldUid, int x, int y, int z) {
        long key = cacheKey(worldUid, x, y, z);
        CachedBlock cached = cache.get(key);

        if (cached != null && !cached.isStale()) {
            return cached.material;
        }

        if (!Bukkit.isPrimaryThread()) {
            return cached != null ? cached.material : Material.AIR;
        }

        Material actual = world.getBlockAt(x, y, z).getType();
        cache.put(key, new CachedBlock(actual));
        return actual;
    }

    public ChunkScanner scan(World world) {
        return world == null ? null : new ChunkScanner(this, world);
    }

    /**
     * The default covers a null location or world and any null result.
     */
    public Material getBlockSafe(Location loc, Material defaultMaterial) {
        if (loc == null || loc.getWorld() == null) return defaultMaterial;
        Material result = getBlock(loc);
        return result != null ? result : defaultMaterial;
    }

    public Material getBlockSafe(World world, int x, int y, int z, Material defaultMaterial) {
        if (world == null) return defaultMaterial;
        Material result = getBlock(world, x, y, z);
        return result != null ? result : defaultMaterial;
    }

    public boolean isSolid(Location loc) {
        Material mat = getBlock(loc);
        return mat != null && mat.isSolid();
    }

    /**
     * Writes only to the chunk store, not the per-location map. On the primary thread it
     * re-encodes using the live block's data, so state can be kept; any failure there leaves the
     * material-only code.
     */
    public void updateBlock(Location loc, Material material) {
        if (loc == null || loc.getWorld() == null || material == null) return;

        int encoded = encodeMaterial(material);

        try {
            if (Bukkit.isPrimaryThread()) {
                Block block = loc.getBlock();
                if (block != null) {
                    encoded = encodeBlockData(block.getBlockData(), material);
                }
            }
        } catch (Throwable ignored) {}

        if (material == org.bukkit.Material.COBWEB) {
            BlockMutationStore.getInstance().noteWebChange(loc.getWorld().getUID(), loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
        }
        blockCache.updateBlock(loc.getWorld().getUID(), loc.getBlockX(), loc.getBlockY(), loc.getBlockZ(), encoded);
    }

    /**
     * Stateless code: fromStateText with null state text. A null material gives 0, which readers
     * treat as unknown.
     */
    public static int encodeMaterial(Material material) {
        if (material == null) return 0;
        return BlockShapes2.fromStateText(material, null);
    }

    /**
     * An explicit material wins over the data's own material, and the state string is used only
     * when requiresState says the type needs it.
     */
    public static int encodeBlockData(BlockData data, Material material) {
        Material type = material;
        if (type == null && data != null) type = data.getMaterial();
        if (type == null) return 0;
        if (data == null || !BlockShapes2.requiresState(type)) return encodeMaterial(type);
        try {
            return BlockShapes2.fromStateText(type, data.getAsString());
        } catch (Throwable ignored) {
            return encodeMaterial(type);
        }
    }

    /**
     * Global id 0 maps straight to AIR. Ids 1 to 65535 are memoized, but a result of 0 is never
     * stored, so a failed resolution is retried next time; ids such as 70000 or negatives are
     * resolved on every call.
     */
    public static int encodePacketBlockId(int globalId) {
        if (globalId == 0) return encodeMaterial(Material.AIR);
        if (globalId > 0 && globalId < idCache.length) {
            int cached = idCache[globalId];
            if (cached != emptyMarker) return cached;
            int encoded = encodeGlobalId(globalId);
            if (encoded != 0) idCache[globalId] = encoded;
            return encoded;
        }
        return encodeGlobalId(globalId);
    }

    /**
     * Any throwable from the resolver becomes 0, the unknown value.
     */
    private static int encodeGlobalId(int globalId) {
        try {
            return BlockMaterialResolver.encode(globalId);
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * Material codes are one-based: code 1 gives materials[0], and code 0 gives index -1 and so
     * null.
     */
    public static Material decodeCachedMaterial(int encoded) {
        int idx = BlockShapes2.materialCode(encoded) - 1;
        return idx >= 0 && idx < materials.length ? materials[idx] : null;
    }

    /**
     * Removes only the map entry; the chunk store is left as it is.
     */
    public void invalidate(Location loc) {
        if (loc == null || loc.getWorld() == null) return;

        long key = locationKey(loc);
        cache.remove(key);
    }

    /**
     * Clears a cube of side 2 * radius + 1: radius 1 removes 27 entries, and a negative radius
     * removes none.
     */
    public void invalidateAround(Location loc, int radius) {
        if (loc == null || loc.getWorld() == null) return;

        World world = loc.getWorld();

        for (int x = -radius; x <= radius; x++) {
            for (int y = -radius; y <= radius; y++) {
                for (int z = -radius; z <= radius; z++) {
                    Location check = new Location(world, loc.getBlockX() + x, loc.getBlockY() + y, loc.getBlockZ() + z);
                    invalidate(check);
                }
            }
        }
    }

    // Packs world, x (26 bits), z (26 bits) and offset y (12 bits) into one key
    private long locationKey(Location loc) {
        // y is shifted by 2048 so -2048 to 2047 fit in 12 bits, e.g. y -64 becomes 1984; x = -1
        // masks to 0x3FFFFFF.
        long worldBits = loc.getWorld() != null ? loc.getWorld().getUID().getLeastSignificantBits() : 0L;
        long xBits = loc.getBlockX() & 0x3FFFFFF;
        long yBits = (loc.getBlockY() + 2048) & 0xFFF;
        long zBits = loc.getBlockZ() & 0x3FFFFFF;

        return (worldBits * 73428767L) ^ (xBits << 38) ^ (zBits << 12) ^ yBits;
    }

    /**
     * Must stay the same formula as locationKey, so that coordinate lookups and Location-based
     * invalidation reach the same entries.
     */
    private long cacheKey(UUID worldId, int bx, int by, int bz) {
        long worldBits = worldId != null ? worldId.getLeastSignificantBits() : 0L;
        long xBits = bx & 0x3FFFFFF;
        long yBits = (by + 2048) & 0xFFF;
        long zBits = bz & 0x3FFFFFF;

        return (worldBits * 73428767L) ^ (xBits << 38) ^ (zBits << 12) ^ yBits;
    }

    /**
     * Drops entries by their creation time.
     */
    public void cleanup() {
        long now = System.currentTimeMillis();

        cache.entrySet().removeIf(entry -> now - entry.getValue().timestamp > expiryMillis);
    }

    /**
     * MONITOR with ignoreCancelled records only changes that went through. The placed block's type
     * goes to the chunk store, and the 3x3x3 map entries around it are dropped.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        updateBlock(event.getBlockPlaced().getLocation(), event.getBlockPlaced().getType());
        invalidateAround(event.getBlockPlaced().getLocation(), 1);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        // The broken block is recorded as AIR before its neighbours' entries are dropped.
        updateBlock(event.getBlock().getLocation(), Material.AIR);
        invalidateAround(event.getBlock().getLocation(), 1);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBurn(BlockBurnEvent event) {
        updateBlock(event.getBlock().getLocation(), Material.AIR);
        invalidateAround(event.getBlock().getLocation(), 1);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onFade(BlockFadeEvent event) {
        // Uses the new state's type, since the block still shows the old one during the event.
        updateBlock(event.getBlock().getLocation(), event.getNewState().getType());
        invalidateAround(event.getBlock().getLocation(), 1);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onFromTo(BlockFromToEvent event) {
        // The target takes the source block's type; no map entries are dropped here.
        updateBlock(event.getToBlock().getLocation(), event.getBlock().getType());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPhysics(BlockPhysicsEvent event) {
        // Only the map entry is dropped, so the next primary-thread read refreshes it; the chunk
        // store is untouched.
        invalidate(event.getBlock().getLocation());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPistonExtend(BlockPistonExtendEvent event) {
        int currentTick = currentTick();
        Block piston = event.getBlock();
        PistonPushes.notePistonActivity(piston.getX(), piston.getY(), piston.getZ(), currentTick);
        BlockFace direction = event.getDirection();
        List<Block> moved = event.getBlocks();
        // Each block's data is captured before anything is written. Two blocks pushed east from x
        // and x+1 both become air in the first pass; the second pass writes them to x+1 and x+2,
        // leaving x as air.
        BlockData[] movedData = new BlockData[moved.size()];
        for (int i = 0; i < moved.size(); i++) {
            Block block = moved.get(i);
            movedData[i] = block.getBlockData();
            // The per-location entry is dropped before the chunk cache records the vacated
            // position as air.
            invalidate(block.getLocation());
            updateBlock(block.getLocation(), Material.AIR);
        }
        UUID worldUid = piston.getWorld().getUID();
        for (int i = 0; i < moved.size(); i++) {
            Block target = moved.get(i).getRelative(direction);
            invalidate(target.getLocation());
            // A null material makes encodeBlockData use the captured data's own material.
            blockCache.updateBlock(worldUid, target.getX(), target.getY(), target.getZ(), encodeBlockData(movedData[i], null));
        }
        Block head = piston.getRelative(direction);
        invalidate(head.getLocation());
        // The head is stored with its material only, without state.
        blockCache.updateBlock(worldUid, head.getX(), head.getY(), head.getZ(), encodeMaterial(Material.PISTON_HEAD));
        invalidate(piston.getLocation());
        // The base is refreshed with its current type.
        updateBlock(piston.getLocation(), piston.getType());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPistonRetract(BlockPistonRetractEvent event) {
        int currentTick = currentTick();
        Block piston = event.getBlock();
        PistonPushes.notePistonActivity(piston.getX(), piston.getY(), piston.getZ(), currentTick);
        // Each listed block is recorded again at its own position with its current type; no
        // destination positions are computed.
        for (Block block : event.getBlocks()) {
            invalidate(block.getLocation());
            updateBlock(block.getLocation(), block.getType());
        }
        invalidate(piston.getLocation());
        updateBlock(piston.getLocation(), piston.getType());
    }

    // Falls back to wall-clock time in 50 ms steps when the reflective call fails
    private static int currentTick() {
        try {
            Method method = Bukkit.class.getMethod(lookupNames[0]);
            Object result = method.invoke(null);
            if (result instanceof Integer) {
                return (Integer) result;
            }
            if (result instanceof Number) {
                return ((Number) result).intValue();
            }
        } catch (Throwable ignored) {
        }
        // For example, 1000 ms gives 20, so ticks and this fallback share a scale of 20 per
        // second.
        return (int) (System.currentTimeMillis() / 50L);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onExplode(EntityExplodeEvent event) {
        // Every destroyed block is recorded as air; map entries are left to expire.
        for (Block block : event.blockList()) {
            updateBlock(block.getLocation(), Material.AIR);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onChunkUnload(ChunkUnloadEvent event) {
        // Only the chunk store forgets the chunk; per-location entries stay until cleanup removes
        // them.
        Chunk chunk = event.getChunk();
        blockCache.removeChunk(chunk.getWorld().getUID(), chunk.getX(), chunk.getZ());
    }

    /**
     * Timestamped once at creation; isStale turns true after 35 s.
     */
    private static class CachedBlock {
        final Material material;
        final long timestamp;

        CachedBlock(Material material) {
            this.material = material;
            this.timestamp = System.currentTimeMillis();
        }

        boolean isStale() {
            return System.currentTimeMillis() - timestamp > staleMillis;
        }
    }

    /**
     * Its chunk fields change on each get without synchronization.
     */
    public static final class ChunkScanner {
        private final MaterialCache owner;
        private final World world;
        private final UUID worldId;
        /**
         * x >> 4 can never be Integer.MIN_VALUE, so the first get always fetches a chunk.
         */
        private int chunkX = Integer.MIN_VALUE;
        private int chunkZ = Integer.MIN_VALUE;
        private SectionStore sharedChunk;

        private ChunkScanner(MaterialCache owner, World world) {
            this.owner = owner;
            this.world = world;
            this.worldId = world.getUID();
        }

        public Material get(int x, int y, int z) {
            // Arithmetic shift floors for negatives: x = -1 gives chunk -1, and x = 15 gives chunk
            // 0.
            int cx = x >> 4;
            int cz = z >> 4;
            if (cx != chunkX || cz != chunkZ) {
                chunkX = cx;
                chunkZ = cz;
                // A null result is kept until the scanner moves to another chunk, and every lookup
                // in that chunk goes to lookupBlock.
                sharedChunk = ChunkCache2.getSharedChunk(worldId, cx, cz);
            }
            if (sharedChunk != null) {
                int blockId = sharedChunk.getBlockId(x, y, z);
                if (blockId != 0) {
                    Material mat = decodeCachedMaterial(blockId);
                    if (mat != null) {
                        return mat;
                    }
                }
            }
            return owner.lookupBlock(world, worldId, x, y, z);
        }
    }

    /**
     * Builds a 16-byte key from the top byte of each step of a linear congruential sequence, then
     * XORs the Base64-decoded bytes with that key, repeating it every 16 bytes.
     */
    private static byte[] decodeXorBase64(String encoded) {
        byte[] data = Base64.getDecoder().decode(encoded);
        byte[] key = new byte[16];
        int seed = 1242195251;
        for (int i = 0; i < key.length; i++) {
            seed = (seed * 1103515245 + 12345);
            key[i] = (byte) (seed >>> 24);
        }
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (data[i] ^ key[i % 16]);
        }
        return data;
    }
}
