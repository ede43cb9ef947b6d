package anticheat;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;

/**
 * Scans the 3×3×3 block neighbourhood around a location for blast-source
 * blocks and returns the estimated knockback impulses they could give.
 */
public final class BlastScanner {

    /**
     * One predicted explosion impulse: the (dx, dy, dz) displacement vector
     * and the blast strength it was derived from.
     */
    public record BlastImpulse(double dx, double dy, double dz, double strength) {
        public double dx()       {
            return dx;
        }
        public double dy()       { return dy; }
        public double dz()       { return dz; }
        public double strength() { return strength; }
    }

    /** base strength of a non-head block for the legacy profile family */
    private static final double TNT_BASE_STRENGTH_1x = Double.longBitsToDouble(0x6db780e50ca9c5b9L ^ 0x526b4c29c0650974L);
    /** base strength of a non-head block for every other profile family */
    private static final double TNT_BASE_STRENGTH_MC = Double.longBitsToDouble(0x1e81b73fa303c77cL ^ 0x2161b73fa303c77cL);

    // Encoded name fragments, decoded once at class load.
    private static final String[] materialKeys = {
            new String(decodeString(""), StandardCharsets.UTF_8),
            new String(decodeString(""), StandardCharsets.UTF_8),
            new String(decodeString(""), StandardCharsets.UTF_8),
            new String(decodeString(""), StandardCharsets.UTF_8),
            new String(decodeString(""), StandardCharsets.UTF_8),
            new String(decodeString(""), StandardCharsets.UTF_8),
            new String(decodeString(""), StandardCharsets.UTF_8),
            new String(decodeString(""), StandardCharsets.UTF_8),
            new String(decodeString(""), StandardCharsets.UTF_8),
            new String(decodeString(""), StandardCharsets.UTF_8),
            new String(decodeString(""), StandardCharsets.UTF_8),
            new String(decodeString(""), StandardCharsets.UTF_8),
            new String(decodeString(""), StandardCharsets.UTF_8),
            new String(decodeString(""), StandardCharsets.UTF_8),
    };

    private static byte[] decodeString(String s) {
        byte[] decoded = Base64.getDecoder().decode(s);
        int len = decoded.length;
        byte[] key = new byte[16];
        int seed = 0x32AE837;
        for (int i = 0; i < 16; i++) { seed = seed * 1103515245 + 12345; key[i] = (byte)(seed >>> 24); }
        for (int i = 0; i < len; i++) { decoded[i] = (byte)(decoded[i] ^ key[i % 16]); }
        return decoded;
    }

    private BlastScanner() {}

    /**
     * Scan the 3×3×3 neighbourhood of {@code from} and return every
     * detected explosive's predicted impulse vector, using the
     * {@link PhysicsMode#MODERN} profile.
     */
    public static List<BlastImpulse> scan(LayeredBlockView world, Location from) {
        return scan(world, from, PhysicsMode.MODERN);
    }

    /**
     * Version-aware entry point. Base strength, sticky bonus and neighbour
     * factor are picked from the profile family; a null profile falls back
     * to {@link PhysicsMode#MODERN}.
     */
    public static List<BlastImpulse> scan(LayeredBlockView world, Location from, PhysicsMode physics) {
        List<BlastImpulse> out = new ArrayList<>(12);
        if (world == null || from == null) return out;
        PhysicsMode prof = (physics == null) ? PhysicsMode.MODERN : physics;

        boolean bedrock = materialKeys[0].equals(prof.family);
        boolean legacy = (prof.family != null && (prof.family.startsWith(materialKeys[1]) || prof.family.startsWith(materialKeys[2])));
        boolean modern = (prof.family != null && (prof.family.startsWith(materialKeys[3]) || prof.family.contains(materialKeys[3]) || prof.family.startsWith(materialKeys[4])));
        double baseHead = 1.0;
        double baseBody = legacy ? TNT_BASE_STRENGTH_1x : TNT_BASE_STRENGTH_MC;

        double stickyBonus            = bedrock ? Double.longBitsToDouble(0xc7154159d89e8925L ^ 0xf8a13bb89f309d5eL) : Double.longBitsToDouble(0x547645db1db9e9fcL ^ 0x6bdfdc4284207066L);
        double neighborDiminishFactor = modern ? Double.longBitsToDouble(0x9ea6b980ce59a60dL ^ 0xa147201957c03f97L) : Double.longBitsToDouble(0x956f0bbe5a4a29f4L ^ 0xaa8f0bbe5a4a29f4L);

        int cx = from.getBlockX();
        int cy = from.getBlockY();
        int cz = from.getBlockZ();

        for (int ox = -1; ox <= 1; ox++) {
            for (int oy = -1; oy <= 1; oy++) {
                for (int oz = -1; oz <= 1; oz++) {
                    int x = cx + ox, y = cy + oy, z = cz + oz;
                    Material material = world.getBlockType(x, y, z);
                    if (material == null) continue;
                    String matName = material.name();

                    // packed may be 0 when the world view doesn't track block
                    // data; the shape is then inferred from the material.
                    int packed = world.getBlockId(x, y, z);
                    int shape = packed > 0 ? BlockShapes2.shape(packed) : BlockShapes2.inferShape(material);
                    // filter on the shape/material so it is not reliant on exact getType() string
                    boolean isTntLike = (shape == 13) || (shape == 34)
                            || matName.contains(materialKeys[5]);
                    if (!isTntLike) continue;

                    boolean head = (shape == 34) || matName.contains(materialKeys[6]);
                    boolean isSticky = matName.contains(materialKeys[7]);

                    int facingIdx = resolveFacing(packed, matName);

                    double strength = head ? baseHead : baseBody;
                    if (isSticky) strength += stickyBonus;
                    if (bedrock) strength *= Double.longBitsToDouble(0x4e618c2115b33b0bL ^ 0x719140edd97ff7c6L);

                    double dx = 0, dy = 0, dz = 0;
                    switch (facingIdx) {
                        case 0: dy = -strength; break;
                        case 1: dy =  strength; break;
                        case 2: dz = -strength; break;
                        case 3: dz =  strength; break;
                        case 4: dx = -strength; break;
                        default: dx =  strength; break;
                    }

                    if (ox == 0 && oy == 0 && oz == 0) {
                        out.add(new BlastImpulse(dx, dy, dz, strength));
                        // secondary, scaled-down impulse for the centre block
                        out.add(new BlastImpulse(
                                dx * Double.longBitsToDouble(0x52649895d7461601L ^ 0x6d8c9895d7461601L),
                                dy * Double.longBitsToDouble(0xec86fad727a2ab31L ^ 0xd36efad727a2ab31L),
                                dz * Double.longBitsToDouble(0xdd132c67572a7f9fL ^ 0xe2fb2c67572a7f9fL),
                                strength * Double.longBitsToDouble(0x5a738dbfb7196e84L ^ 0x659b8dbfb7196e84L)));
                    } else {
                        // neighbours contribute a reduced share of the impulse
                        out.add(new BlastImpulse(
                                dx * neighborDiminishFactor,
                                dy * neighborDiminishFactor,
                                dz * neighborDiminishFactor,
                                strength * neighborDiminishFactor));
                        // secondary, scaled-down impulse for the neighbour
                        out.add(new BlastImpulse(
                                dx * neighborDiminishFactor * Double.longBitsToDouble(0x5a96afff8d810c83L ^ 0x6576afff8d810c83L),
                                dy * neighborDiminishFactor * Double.longBitsToDouble(0x945cfc739d07afd0L ^ 0xabbcfc739d07afd0L),
                                dz * neighborDiminishFactor * Double.longBitsToDouble(0xeb19c710ae1020a0L ^ 0xd4f9c710ae1020a0L),
                                strength * neighborDiminishFactor * Double.longBitsToDouble(0x5138d174d4c17cd5L ^ 0x6ed8d174d4c17cd5L)));
                    }
                }
            }
        }
        return out;
    }

    /**
     * For every impulse scanned around {@code from}, append the start point
     * offset by the impulse and the start point offset by a scaled-down
     * impulse.
     */
    public static void addToStarts(List<double[]> starts, double startX, double startY, double startZ,
                                   LayeredBlockView world, Location from) {
        addToStarts(starts, startX, startY, startZ, world, from, PhysicsMode.MODERN);
    }

    /** Version-aware variant — see {@link #scan(LayeredBlockView, Location, PhysicsMode)}. */
    public static void addToStarts(List<double[]> starts, double startX, double startY, double startZ,
                                   LayeredBlockView world, Location from, PhysicsMode physics) {
        if (starts == null) return;
        for (BlastImpulse imp : scan(world, from, physics)) {
            starts.add(new double[]{startX + imp.dx(),              startY + imp.dy(),              startZ + imp.dz()});
            starts.add(new double[]{startX + imp.dx() * Double.longBitsToDouble((0xaa22d3233a645811L ^ 0x95f2d3233a645811L)), startY + imp.dy() * Double.longBitsToDouble((0xe55fdd0ef1716984L ^ 0xda8fdd0ef1716984L)), startZ + imp.dz() * Double.longBitsToDouble((0x461b1c69b5d3b3bL ^ 0x3bb1b1c69b5d3b3bL))});
        }
    }

    /**
     * Prefer the facing ordinal encoded in {@code packed} (0-5); when
     * {@code packed} is not positive the ordinal is 0. Fall back to sniffing
     * the material name when the encoded ordinal is out of range. Final
     * fallback is index 5.
     */
    private static int resolveFacing(int packed, String matName) {
        int extra = packed > 0 ? BlockShapes2.extra(packed) : 0;
        if (extra >= 0 && extra <= 5) return extra;
        if (matName != null) {
            String[] keys = materialKeys;
            if (matName.contains(keys[8]))  return 0;
            if (matName.contains(materialKeys[9]))  return 1;
            if (matName.contains(materialKeys[10])) return 2;
            if (matName.contains(materialKeys[11])) return 3;
            String[] mKeyStarget = materialKeys;
            if (matName.contains(mKeyStarget[12])) return 4;
            if (matName.contains(materialKeys[13])) return 5;
        }
        return 5;
    }
}
