package anticheat;
import java.util.Base64;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;

/**
 * Detects movement through cobweb blocks using the block mutation store and chunk cache.
 *
 * <p>Every block in the box swept by a move is resolved, first from a fresh chunk snapshot in
 * {@link ChunkCache} and otherwise from the live world if its chunk is loaded. A cobweb found
 * there counts unless {@link BlockMutationStore} reports it as a pending or recent web change.
 */
public final class WebMovementCheck extends Check {

    /**
     * Scans the blocks swept between the two locations.
     *
     * @return TRUE if a cobweb was crossed, FALSE if none was, or null if a block could not be resolved
     */
    private static Boolean findCobwebAlongPath(final Location fromLoc,
                                                final Location toLoc,
                                                final UUID playerId) {
        if (fromLoc == null || toLoc == null) return false;
        World world = fromLoc.getWorld();
        if (world == null) {
            world = toLoc.getWorld();
        }
        if (world == null) return false;

        final UUID worldId = world.getUID();

        final int[] bounds = computeSweptBlockBounds(
                fromLoc.getX(), fromLoc.getY(), fromLoc.getZ(),
                toLoc.getX(), toLoc.getY(), toLoc.getZ());

        // Bounds are read as inclusive min/max pairs for x, y and z, and the first decisive block
        // ends the scan.
        for (int ix = bounds[0]; ix <= bounds[1]; ix++) {
            for (int iy = bounds[2]; iy <= bounds[3]; iy++) {
                for (int iz = bounds[4]; iz <= bounds[5]; iz++) {
                    final Material material = blockMaterialAt(playerId, worldId, ix, iy, iz);
                    if (material == null) {
                        // An unresolved block makes the whole result unknown, but only if no
                        // counted cobweb was met earlier in the scan order.
                        return null;
                    }
                    if (material == Material.COBWEB || LABELS[21].equals(material.name())) {
                        // A web that the mutation store reports as pending or recently changed is
                        // skipped rather than counted.
                        if (!isWebAt(playerId, worldId, ix, iy, iz)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Queries the mutation store for a cobweb at the given position: a pending block id decides
     * directly, otherwise a recent web change within 150 ms counts.
     */
    private static boolean isWebAt(final UUID playerId,
                                    final UUID worldId,
                                    final int blockX, final int blockY, final int blockZ) {
        // First check mutation store for fast-path (block was broken/placed recently)
        final BlockMutationStore mutationStore = BlockMutationStore.getInstance();
        final int mutatedId = mutationStore.pendingBlockId(playerId, worldId, blockX, blockY, blockZ);
        if (mutatedId >= 0) {
            // A negative id means nothing is pending. Id 0 maps straight to AIR, matching the
            // chunk cache convention.
            final Material mutatedMat = mutatedId == 0 ? Material.AIR : MaterialCache.decodeCachedMaterial(mutatedId);
            return mutatedMat == Material.COBWEB;
        }

        // Fall back to recent change check
        return mutationStore.isRecentWebChange(worldId, blockX, blockY, blockZ, 150L);
    }

    /**
     * Returns the material at the given block position, preferring a fresh chunk cache snapshot,
     * falling back to a Bukkit world query. Returns null if the chunk is not available.
     */
    private static Material blockMaterialAt(final UUID playerId,
                                            final UUID worldId,
                                            final int blockX, final int blockY, final int blockZ) {
        final ChunkCache chunkCache = ChunkCache.getInstance();
        // An arithmetic shift floors for negatives, so block -1 falls in chunk -1, where division
        // would give 0.
        final int chunkX = blockX >> 4;
        final int chunkZ = blockZ >> 4;

        // Use ChunkCache if available and fresh
        if (chunkCache.hasKnownChunk(playerId, worldId, chunkX, chunkZ)) {
            // A known but stale snapshot falls through to the live world.
            if (chunkCache.isChunkFresh(playerId, worldId, chunkX, chunkZ)) {
                // Fresh snapshot: use as-is; block id 0 = AIR
                final int blockId = chunkCache.getBlockId(playerId, worldId, blockX, blockY, blockZ);
                if (blockId == 0) return Material.AIR;
                final Material mat = MaterialCache.decodeCachedMaterial(blockId);
                // Unknown ids are treated as AIR
                return mat != null ? mat : Material.AIR;
            }
        }

        // Fallback: live world query, only for loaded chunks
        final World world = Bukkit.getWorld(worldId);
        // Returning null keeps this check from reading an unloaded chunk.
        if (world == null || !world.isChunkLoaded(chunkX, chunkZ)) {
            return null;
        }

        return world.getBlockAt(blockX, blockY, blockZ).getType();
    }

    /**
     * Checks whether the player has the weaving potion effect.
     */
    private static boolean hasWeavingEffect(final Player player) {
        if (player == null) return false;

        final PotionEffectType weavingType = PotionEffectType.getByName(LABELS[27]);
        // A server that has no effect under this name never reports the effect.
        if (weavingType == null) return false;

        return player.hasPotionEffect(weavingType);
    }

    private static byte[] decodeBase64Xor(final String b64Xored) {
        byte[] arr = java.util.Base64.getDecoder().decode(b64Xored);
        int decodeLen = arr.length;
        // 16-byte XOR key from a linear congruential generator:
        // seed = seed * 1103515245 + 12345, keyBytes[i] = (byte)(seed >>> 24)
        byte[] key = new byte[16];
        int seed = 2097780716;
        for (int i = 0; i < key.length; i++) {
            // The int multiply wraps on overflow. The fixed seed yields the same 16-byte key on
            // every call.
            seed = (seed * 1103515245) + 12345;
            key[i] = (byte)(seed >>> 24);
        }
        for (int i = 0; i < decodeLen; i++) {
            // The key repeats every 16 bytes. XOR is its own inverse, and the decoded array is
            // changed in place.
            arr[i] = (byte)(arr[i] ^ key[i % key.length]);
        }
        return arr;
    }

}
