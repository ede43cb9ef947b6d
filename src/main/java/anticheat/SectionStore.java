/*
 * Stores block ids for one 16-by-16 column as up to 64 lazily allocated sections of 4096 ints,
 * with synchronized reads and writes, plus an atomic reference count and a volatile timestamp set
 * at construction.
 */
package anticheat;

import java.util.concurrent.atomic.AtomicInteger;

public final class SectionStore {
    private final int[][] sections = new int[64][];
    private static final int BLOCKS_PER_SECTION = 16 * 16 * 16;
    private static final int SECTION_Y_OFFSET = 32;
    
    private final AtomicInteger referenceCount = new AtomicInteger(0);
    private volatile long timestamp = System.currentTimeMillis();

    public synchronized void setBlock(int x, int y, int z, int globalId) {
        // Offset 32 maps y from -512 to 511 onto sections 0 to 63; y=-1 gives (-1>>4)+32 = 31, and
        // writes outside that range are dropped.
        int sectionY = (y >> 4) + SECTION_Y_OFFSET;
        if (sectionY < 0 || sectionY >= 64) return;
        int[] section = sections[sectionY];
        if (section == null) {
            section = new int[BLOCKS_PER_SECTION];
            sections[sectionY] = section;
        }
        // Only the low four bits of x and z are used, so x=17, z=2, y=-1 lands at index 256+32+15
        // = 303.
        int index = ((x & 15) << 8) | ((z & 15) << 4) | (y & 15);
        section[index] = globalId;
    }

    public synchronized int getBlockId(int x, int y, int z) {
        int sectionY = (y >> 4) + SECTION_Y_OFFSET;
        if (sectionY < 0 || sectionY >= 64) return 0;
        int[] section = sections[sectionY];
        if (section == null) return 0;
        int index = ((x & 15) << 8) | ((z & 15) << 4) | (y & 15);
        return section[index];
    }
    
    public int[][] getSections() { return sections; }
    
    public synchronized void clear() {
        for (int i = 0; i < 64; i++) {
            sections[i] = null;
        }
    }
    
    public void retain() {
        referenceCount.incrementAndGet();
    }
    
    public int release() {
        return referenceCount.decrementAndGet();
    }
    
    public int getReferenceCount() {
        return referenceCount.get();
    }
    
    public long getTimestamp() { return timestamp; }
    public void setTimestamp(long timestamp) { this.timestamp = timestamp; }
}
