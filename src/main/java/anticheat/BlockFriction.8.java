package anticheat;
import java.util.Base64;
import org.bukkit.Material;
import org.bukkit.block.Block;

public class BlockFriction {

    // Per-material cache indexed by ordinal: 0 = not computed, 1 = not blocking, 2 = blocking.
    private static final byte[] materialFlags;

    public static boolean isPathClear(WorldCache world, double x1, double y1, double z1, double x2, double y2, double z2, double height) {
        double dx = x2 - x1;
        double dy = y2 - y1;
        double dz = z2 - z1;
        double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);

        // Very short moves count as clear without reading any block, even when the start point is
        // inside one.
        if (distance < Double.longBitsToDouble(0x3fb999999999999aL)) return true;

        // The loop is inclusive, so both endpoints are sampled. At three spacings of distance,
        // steps is 4, giving 5 samples.
        int steps = (int) (distance / Double.longBitsToDouble(0x3fd0000000000000L)) + 1;

        int heightSteps = (int) (height / Double.longBitsToDouble(0x3fdccccccccccccdL)) + 1;

        for (int i = 0; i <= steps; i++) {
            double t = steps == 0 ? 0 : (double) i / steps;
            double px = x1 + dx * t;
            double py = y1 + dy * t;
            double pz = z1 + dz * t;

            // Samples run from feet (fraction 0) up to exactly head height (fraction 1).
            for (int h = 0; h <= heightSteps; h++) {
                double hFraction = heightSteps == 0 ? 0 : (double) h / heightSteps;
                int bx = (int) Math.floor(px);
                int by = (int) Math.floor(py + height * hFraction);
                int bz = (int) Math.floor(pz);

                Material type = world.getBlockType(bx, by, bz);
                if (isBlockingMaterial(type)) {
                    return false;
                }
            }
        }

        return true;
    }

    public static double getPlayerHeight(boolean sneaking, boolean swimming) {
        return getPlayerHeight(sneaking, swimming, false);
    }

    public static double getPlayerHeight(boolean sneaking, boolean swimming, boolean compactPose) {
        // Swimming or a compact pose wins over sneaking.
        if (swimming || compactPose) return Double.longBitsToDouble(0x3fe3333333333333L);
        if (sneaking) return Double.longBitsToDouble(0x3ff8000000000000L);
        return Double.longBitsToDouble(0x3ffccccccccccccdL);
    }

    private static boolean hasCollision(Block block) {
        try {
            return !block.getCollisionShape().getBoundingBoxes().isEmpty();
        } catch (Throwable ignored) {
            return isBlockingMaterial(block.getType());
        }
    }

    private static boolean isBlockingMaterial(Material type) {
        if (type == null) return false;
        int id = type.ordinal();
        // Unsynchronized, but every caller computes the same result for a material, so a repeated
        // write stores the same flag.
        byte flag = materialFlags[id];
        if (flag != 0) return flag == 2;
        boolean result = computeBlocking(type);
        materialFlags[id] = (byte) (result ? 2 : 1);
        return result;
    }

    private static boolean computeBlocking(Material type) {
        if (type == Material.AIR || type == Material.WATER || type == Material.LAVA) return false;
        String name = type.name();
        // A name matching configKeys[7] counts only if it lacks configKeys[8].
        return name.contains(configKeys[6])
                || (name.contains(configKeys[7]) && !name.contains(configKeys[8]))
                || name.contains(configKeys[9])
                || name.contains(configKeys[10])
                || name.contains(configKeys[11])
                || name.contains(configKeys[12])
                || name.contains(configKeys[13])
                || name.contains(configKeys[14])
                || name.contains(configKeys[15])
                || name.contains(configKeys[16])
                || type.isSolid();
    }

    public static double stepHeightFor(PhysicsMode mode) {
        return EntityDimensions.forPhysics(mode).stepHeight;
    }

    public static double widthFor(PhysicsMode mode) {
        return EntityDimensions.forPhysics(mode).width;
    }

    /**
     * The key comes from a fixed-seed generator whose int arithmetic wraps, so every call rebuilds
     * the same 16 bytes and reuses them every 16 bytes of data.
     */
    private static byte[] xorDecode(String encoded) {
        byte[] data = Base64.getDecoder().decode(encoded);
        byte[] key = new byte[16];
        int rng = 667801943;
        for (int i = 0; i < 16; i++) {
            rng = rng * 1103515245 + 12345;
            key[i] = (byte) (rng >>> 24);
        }
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (data[i] ^ key[i % 16]);
        }
        return data;
    }
}
