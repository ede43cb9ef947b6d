package anticheat;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;

/**
 * scans the 3x3x3 block neighbourhood around a position and converts each
 * matching block into candidate velocity impulses.
 */
public final class BlockImpulseScanner {

    // block-name fragments matched in scan and facingFor, decoded at class load.
    private static final String[] _EN = {new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8), new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8), new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8), new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8), new String(decode(""), StandardCharsets.UTF_8)};

    /** one candidate impulse contributed by a block. */
    public record Impulse(double dx, double dy, double dz, double openFactor) {
        public Impulse(double dx, double dy, double dz, double openFactor) {
            this.dx = dx; this.dy = dy; this.dz = dz; this.openFactor = openFactor;
        }
        @Override public double dx() { return dx; }
        @Override public double dy() { return dy; }
        @Override public double dz() { return dz; }
        public double openFactor() { return openFactor; }
    }

    private BlockImpulseScanner() {}

    /**
     * scan a small neighbourhood around pos and return impulses.
     */
    public static List<Impulse> scan(LayeredBlockView view, Location pos,
                                     PhysicsMode profile) {
        List<Impulse> impulses = new ArrayList<>(10);
        if (view == null || pos == null) return impulses;
        PhysicsMode prof = profile != null ? profile : PhysicsMode.MODERN;

        boolean modern = prof.family != null
                && (prof.family.startsWith(_EN[0]) || prof.family.contains(_EN[0])
                    || prof.family.startsWith(_EN[1]));
        final double pistonPush = modern ? Double.longBitsToDouble(0x27e8a187c6407c6L ^ 0x3da980250cc7d0ccL)
                : Double.longBitsToDouble(0xbd257a78f849580dL ^ 0x82f491fde6f109e1L);
        final double verticalPush = modern ? Double.longBitsToDouble(0x4d8e48a407d8d77dL ^ 0x72426051c5578b54L)
                : Double.longBitsToDouble(0xe17ea944f29e594eL ^ 0xdebd9a77c1ad6a7dL);

        int bx = pos.getBlockX(), by = pos.getBlockY(), bz = pos.getBlockZ();
        for (int x = -1; x <= 1; x++) for (int y = -1; y <= 1; y++) for (int z = -1; z <= 1; z++) {
            Material mat = view.getBlockType(bx + x, by + y, bz + z);
            if (mat == null) continue;
            String name = mat.name();
            int shapeId = view.getBlockId(bx + x, by + y, bz + z);
            int shape = shapeId > 0 ? BlockShapes2.shape(shapeId) : BlockShapes2.inferShape(mat);

            if (shape == 32 || name.contains(_EN[2])) {
                int facing = facingFor(shapeId, name);
                double dx = 0, dy = 0, dz = 0;
                // one axis only, signed by facing (0..5)
                switch (facing) {
                    case 0 -> dy = -verticalPush;
                    case 1 -> dy =  verticalPush;
                    case 2 -> dz = -pistonPush;
                    case 3 -> dz =  pistonPush;
                    case 4 -> dx = -pistonPush;
                    default -> dx =  pistonPush;
                }
                impulses.add(new Impulse(dx, dy, dz, pistonPush));
                // two scaled variants of the same impulse
                impulses.add(new Impulse(dx * Double.longBitsToDouble(0xca98e6c6810a7998L ^ 0xf57bd5f5b2394aabL),
                        dy * Double.longBitsToDouble(0xb48f67d5268a03c0L ^ 0x8b6c54e615b930f3L),
                        dz * Double.longBitsToDouble(0xd7906b9e569e4502L ^ 0xe87358ad65ad7631L),
                        pistonPush * Double.longBitsToDouble(0x34c566a173d5362fL ^ 0xb26559240e6051cL)));
                impulses.add(new Impulse(dx * Double.longBitsToDouble(0x59fe31ceceaafb97L ^ 0x662d02fdfd99c8a4L),
                        dy * Double.longBitsToDouble(0x8b6c6e51d65d5dc6L ^ 0xb4bf5d62e56e6ef5L),
                        dz * Double.longBitsToDouble(0x8f80b92b28f24cf5L ^ 0xb0538a181bc17fc6L),
                        pistonPush * Double.longBitsToDouble(0x3e71c9842b6efbd9L ^ 0x1a2fab7185dc8eaL)));
            }
        }
        return impulses;
    }

    /**
     * adds one start position per scanned impulse, offset from (px, py, pz).
     */
    public static void addToStarts(List<double[]> starts,
                                   double px, double py, double pz,
                                   LayeredBlockView view,
                                   Location pos, PhysicsMode profile) {
        if (starts == null) return;
        for (Impulse imp : scan(view, pos, profile)) {
            starts.add(new double[]{px + imp.dx(), py + imp.dy(), pz + imp.dz()});
        }
    }

    // facing from the packed block id if it carries one (0..5), else from the block name
    private static int facingFor(int shapeId, String name) {
        int s = shapeId > 0 ? BlockShapes2.extra(shapeId) : -1;
        if (s >= 0 && s <= 5) return s;
        if (name != null) {
            if (name.contains(_EN[3])) return 0;
            if (name.contains(_EN[4])) return 1;
            if (name.contains(_EN[5])) return 2;
            if (name.contains(_EN[6])) return 3;
            if (name.contains(_EN[7])) return 4;
            if (name.contains(_EN[8])) return 5;
        }
        return 1;
    }

    // base64, then xor with a 16-byte keystream from a fixed LCG seed
    private static byte[] decode(String s) {
        byte[] b = Base64.getDecoder().decode(s);
        int n = b.length;
        byte[] key = new byte[16];
        int seed = 28884035;
        for (int i = 0; i < 16; i++) {
            seed = seed * 1103515245 + 12345;
            key[i] = (byte) (seed >>> 24);
        }
        for (int i = 0; i < n; i++) b[i] = (byte) (b[i] ^ key[i % 16]);
        return b;
    }
}
