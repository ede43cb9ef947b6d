package anticheat;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.Material;

/**
 * Copia inmutable de los ids de bloque conocidos de una region de otra vista.
 */
public final class BlockSnapshot implements WorldView {
    /**
     * Keyed by packPosition; only cells the source reported as known are stored.
     */
    private final Map<Long,Integer> blocks;
    private final boolean known;
    public BlockSnapshot(WorldView source, int minX,int minY,int minZ,int maxX,int maxY,int maxZ){
        Map<Long,Integer> copy = new HashMap<>();
        boolean hasKnown = false;
        // Costs one isKnown call per cell of the box. For example, radius 8 over Y 0..255 is
        // 17*17*256 = 73,984 checks.
        if(source != null)for(int x=minX;x<=maxX;x++)for(int y=minY;y<=maxY;y++)for(int z=minZ;z<=maxZ;z++) if(source.isKnown(x,y,z)){hasKnown=true;copy.put(packPosition(x,y,z), source.getBlockId(x,y,z));}
        // Stays true when the source has data but none of it fell inside the box, so an unknown
        // region is not mistaken for an empty source.
        blocks = Collections.unmodifiableMap(copy); known = hasKnown || (source != null && source.hasKnownData());
    }
    public BlockSnapshot(){ blocks = Collections.emptyMap(); known = false; }

    private BlockSnapshot(Map<Long, Integer> blocks, boolean known){
        this.blocks = Collections.unmodifiableMap(new HashMap<>(blocks));
        this.known = known;
    }

    /**
     * Captura tolerante a datos incompletos. Las celdas desconocidas no se
     * almacenan; solo se copian las que la fuente conoce.
     */
    public static BlockSnapshot capture(WorldView source, int radiusXZ, int minY, int maxY){
        if (source == null) return new BlockSnapshot();
        int r = Math.max(0, radiusXZ);
        // The box spans -r..r on X and Z around 0. A negative radius becomes 0, which leaves a
        // single column.
        return new BlockSnapshot(source, -r, minY, -r, r, maxY, r);
    }

    public static BlockSnapshot capture(WorldView source, int radiusXZ, int minY, int maxY, int requiredAir){
        int upper = Math.max(minY, maxY);
        return capture(source, radiusXZ, minY, upper);
    }
    public static BlockSnapshot captureRegion(WorldView source, int minX, int maxX, int minZ, int maxZ){
        if (source == null) return new BlockSnapshot();
        // Y is fixed to 0..255 whatever height range the source covers.
        return new BlockSnapshot(source, minX, 0, minZ, maxX, 255, maxZ);
    }
    public CachedBlockView mutate(){return new CachedBlockView(this);} 
    /**
     * Encoding bit-exacto. X y Z usan 26 bits cada uno e Y ocupa 12 bits,
     * 64 bits en total; un Y entre 0 y 255 nunca se recorta.
     */
    private static long packPosition(int x, int y, int z){return (((long)x&0x3FFFFFFL)<<38)|(((long)z&0x3FFFFFFL)<<12)|((long)y&0xFFFL);} 
    /**
     * Unknown cells and ids the cache cannot decode both read as air; isKnown tells them apart.
     */
    @Override public Material getMaterial(int x,int y,int z){Integer id=blocks.get(packPosition(x,y,z));if(id==null)return Material.AIR;Material m=MaterialCache.decodeCachedMaterial(id);return m!=null?m:Material.AIR;}
    @Override public int getBlockId(int x,int y,int z){Integer id = blocks.get(packPosition(x,y,z)); return id != null ? id : 0;}
    @Override public boolean isKnown(int x,int y,int z){return blocks.containsKey(packPosition(x,y,z));}
    @Override public boolean hasKnownData(){ return known || !blocks.isEmpty(); }

}
