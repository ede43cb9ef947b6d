/*
 * Wraps another WorldView with a local map of block ids keyed by packed coordinates; lookups check
 * the map first and fall back to the wrapped view, or to air and id 0 when there is none.
 */
package anticheat;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Material;

public final class CachedBlockView implements WorldView {
    private final WorldView delegate;
    private final Map<Long, Integer> idCache = new HashMap<>();

    public CachedBlockView(WorldView delegate) { this.delegate = delegate; }

    // Packs x (26 bits), z (26 bits) and y (12 bits) into one key.
    private static long packKey(int x, int y, int z) {
        long vx = (long)x & 0x3FFFFFFL;
        long vz = (long)z & 0x3FFFFFFL;
        long vy = (long)y & 0xFFFL;
        return (vx << 38) | (vz << 12) | vy;
    }

    /** Records a block id in the local cache. */
    public void setBlockId(int x, int y, int z, int blockId) {
        idCache.put(packKey(x, y, z), blockId);
    }

    @Override public Material getMaterial(int x, int y, int z) {
        Integer id = idCache.get(packKey(x, y, z));
        if (id != null) {
            // A cached id that decodes to null is reported as air, without consulting the wrapped
            // view.
            Material cached = MaterialCache.decodeCachedMaterial(id);
            return cached != null ? cached : Material.AIR;
        }
        return delegate != null ? delegate.getBlockType(x, y, z) : Material.AIR;
    }

    @Override public int getBlockId(int x, int y, int z) {
        long key = packKey(x, y, z);
        Integer cached = idCache.get(key);
        if (cached != null) {
            return cached;
        }
        return delegate != null ? delegate.getBlockId(x, y, z) : 0;
    }

    @Override public boolean isKnown(int x, int y, int z) {
        long key = packKey(x, y, z);
        return idCache.containsKey(key) || (delegate != null && delegate.isKnown(x, y, z));
    }

    /**
     * True as soon as any id has been recorded locally, even if the wrapped view has none.
     */
    @Override public boolean hasKnownData() {
        if (!idCache.isEmpty()) {
            return true;
        }
        return delegate != null && delegate.hasKnownData();
    }
}
