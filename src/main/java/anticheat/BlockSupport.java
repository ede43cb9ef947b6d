/*
 * Decides whether a world position rests on something that holds it up. It samples block columns
 * at the fixed horizontal offsets in collisionOffsets and compares the position's y with each
 * block's top surface. One path reads live Bukkit blocks from a Location; the other reads a
 * LayeredBlockView, which also supplies per-block collision boxes through BlockShapes. Both paths
 * end in isSupportingType, while getSupportTop and knownPartialTop supply the top height of blocks
 * that are not full height. Name tests use materialKeywords by index; that array is built once at
 * class load by decodeXorBase64.
 */
package anticheat;

import java.util.Base64;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;

public final class BlockSupport {
    // Horizontal (x, z) offsets sampled around the player's position
    private static final double[][] collisionOffsets = {
            {0.0, 0.0},
            {Double.longBitsToDouble(0x43143c2a34aeefdaL ^ 0xfcc70f19079ddce9L), 0.0}, {Double.longBitsToDouble(0xb2598a7f579536bL ^ 0x34f6ab94c64a6058L), 0.0},
            {0.0, Double.longBitsToDouble(0xb617612b9712583bL ^ 0x9c45218a4216b08L)}, {0.0, Double.longBitsToDouble(0x76dd3a9d81798aeaL ^ 0x490e09aeb24ab9d9L)},
            {Double.longBitsToDouble(0x344c1cb6cd6c42c9L ^ 0x8b9f3e66280c0340L), Double.longBitsToDouble(0xbb74adc5d863d4b6L ^ 0x4a78f153d03953fL)},
            {Double.longBitsToDouble(0x8fb99e038ebaaae6L ^ 0x306abcd36bdaeb6fL), Double.longBitsToDouble(0xb435d75dd5eef81L ^ 0x34907fa5383eae08L)},
            {Double.longBitsToDouble(0xb0ee1ea16a8388cL ^ 0x34ddc33af3c87905L), Double.longBitsToDouble(0x34ca9d632325435aL ^ 0x8b19bfb3c64502d3L)},
            {Double.longBitsToDouble(0xb4bbf765fc988da6L ^ 0x8b68d5b519f8cc2fL), Double.longBitsToDouble(0xbda6f8b40666beabL ^ 0x8275da64e306ff22L)}
    };
    /**
     * Only static helpers live here, so the class is never instantiated.
     */
    private BlockSupport() {}

    /**
     * For each sampled offset it checks the block one layer below floor(y) and then the block at
     * floor(y), stopping at the first one isStandingOn accepts. For example, y = 64.0 checks block
     * layers 63 and 64 in every sampled column.
     */
    public static boolean hasSupportBelow(final Location loc) {
        final double x = loc.getX(), y = loc.getY(), z = loc.getZ();
        final World w = loc.getWorld();
        // A Location whose world is unset counts as unsupported rather than failing on the lookup.
        if (w == null) return false;
        for (final double[] off : collisionOffsets) {
            final double cx = x + off[0], cz = z + off[1];
            for (int dy = -1; dy <= 0; dy++) {
                // Flooring before the int cast keeps negative coordinates in the right block: cx =
                // -0.3 gives block -1, where a plain cast would give 0.
                final int bx = (int) Math.floor(cx), by = (int) Math.floor(y + dy);
                final Block at = w.getBlockAt(bx, by, (int) Math.floor(cz));
                if (isStandingOn(at, y)) return true;
            }
        }
        return false;
    }

    /**
     * Same check as the five-argument overload, using a fixed default tolerance.
     */
    public static boolean hasSupportBelow(final LayeredBlockView world, final double x, final double y, final double z) {
        return hasSupportBelow(world, x, y, z, (double) Double.longBitsToDouble(0x92a6068e3d507e65L ^ 0xad4535bd0e634d56L));
    }

    /**
     * Each sampled block gets two chances. First, isSupportingType is tried with the top height
     * from getSupportTop. Then, only for names containing keyword 0, standsOnBlockBox tests the
     * block's real collision boxes. A null type from the view is skipped in both tests.
     */
    public static boolean hasSupportBelow(final LayeredBlockView world, final double x, final double y, final double z, final double tolerance) {
        if (world == null) return false;
        final double[][] localOffsets = collisionOffsets;
        for (final double[] off : localOffsets) {
            final double cx = x + off[0], cz = z + off[1];
            for (int dy = -1; dy <= 0; dy++) {
                final int bx = (int) Math.floor(cx), by = (int) Math.floor(y + dy), bz = (int) Math.floor(cz);
                final Material type = world.getBlockType(bx, by, bz);
                if (type != null && isSupportingType(type, by, y, tolerance, getSupportTop(world, type, bx, by, bz))) {
                    return true;
                }
                if (type != null && type.name().contains(materialKeywords[0]) && standsOnBlockBox(world, bx, by, bz, cx, cz, y, tolerance)) return true;
            }
        }
        return false;
    }

    /**
     * Support is tried in three tiers, and the first success wins: the tolerance-based check with
     * a tolerance of its own, BlockFriction.isOnGround, and finally a scan of collision boxes
     * under a horizontal rectangle around (x, z).
     */
    public static boolean hasTightSupport(final LayeredBlockView world, final double x, final double y, final double z) {
        if (world == null) return false;
        if (hasSupportBelow(world, x, y, z, Double.longBitsToDouble(0x46f5b51ff8daf8d2L ^ 0x7951cffebf74eca9L))) return true;
        if (BlockFriction.isOnGround(world, x, y, z)) return true;
        final double r = Double.longBitsToDouble(0xfa66c69f2549e857L ^ 0xc5b5f5ac167adb64L);
        final double minX = x - r, maxX = x + Double.longBitsToDouble(0xc31d68ade7b5daa3L ^ 0xfcce5b9ed486e990L), minZ = z - Double.longBitsToDouble(0x30ce4be92e17654L ^ 0x3cdfd78da1d24567L), maxZ = z + Double.longBitsToDouble(0xc783ce02f1343845L ^ 0xf850fd31c2070b76L);
        final int topY = (int) Math.floor(y), botY = (int) Math.floor(y - Double.longBitsToDouble(0x6d232bf68490712dL ^ 0x52dab26f1d09e8b7L));
        // All three loop bounds are inclusive, and layers run from floor(y) downward, so every
        // block column touched by the rectangle is scanned.
        for (int bx = (int) Math.floor(minX); bx <= (int) Math.floor(maxX); bx++)
            for (int bz = (int) Math.floor(minZ); bz <= (int) Math.floor(maxZ); bz++)
                for (int by = topY; by >= botY; by--) {
                    // A packed id of zero or below is skipped before any shape lookup.
                    final int packed = world.getBlockId(bx, by, bz);
                    if (packed > 0 && BlockShapes.hasCollision(packed)) {
                        final double[][] boxes = BlockShapes.collisionBoxes(packed, bx, by, bz);
                        if (boxes != null) for (final double[] b : boxes) {
                            if (b == null || b.length < 6) continue;
                            final double bTop = b[4];
                            // The box top must lie within 0.04 of y on either side: with y = 64.0,
                            // a top at 64.0 passes and a top at 63.5 fails.
                            if (Math.abs(y - bTop) > 0.04) continue;
                            // Indices 0 and 3 bound the box in x, and 2 and 5 bound it in z. The
                            // comparisons are strict, so a box that only touches the rectangle's
                            // edge, such as b[3] == minX, does not count as overlapping.
                            if (b[3] <= minX || b[0] >= maxX || b[5] <= minZ || b[2] >= maxZ) continue;
                                return true;
                        }
                    }
                }
        return false;
    }

    /**
     * Only blocks whose BlockShapes shape code is 9 are tested. The point (px, pz) must fall
     * inside a box widened by small margins. playerY must then sit less than tolerance above the
     * box top and no more than a fixed margin below it. Any single matching box is enough.
     */
    private static boolean standsOnBlockBox(final LayeredBlockView world, final int bx, final int by, final int bz, final double px, final double pz, final double playerY, final double tolerance) {
        final int packed = world.getBlockId(bx, by, bz);
        if (packed <= 0 || BlockShapes.shape(packed) != 9) return false;
        for (final double[] b : BlockShapes.collisionBoxes(packed, bx, by, bz)) {
            if (b == null || b.length < 6) continue;
            if (px < b[0] - Double.longBitsToDouble(0xc9ca628d7a9493f5L ^ 0xf77aa47ada217e78L) || px > b[3] + Double.longBitsToDouble(0x3f550ebc64b4d960L ^ 0x1e5c84bc40134edL) || pz < b[2] - Double.longBitsToDouble(0x1a28db4590078fceL ^ 0x24981db230b26243L) || pz > b[5] + Double.longBitsToDouble(0x3f4a3d88b322cddaL ^ 0x1fafb7f13972057L)) continue;
                final double top = (double) b[4];
                if (playerY - top < tolerance && playerY >= top - Double.longBitsToDouble(0x2478f8433bac869cL ^ 0x1bc161daa2351f06L)) return true;
        }
        return false;
    }

    /**
     * Looks at the block containing the location itself, not the block under it.
     */
    public static boolean isThinSupportDecoration(final org.bukkit.Location loc) {
        final Material type = loc.getWorld().getBlockAt(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ()).getType();
        return type.name().contains(materialKeywords[1]) || type == Material.SNOW || type == Material.LILY_PAD
                || type == Material.SCAFFOLDING || type == Material.POWDER_SNOW;
    }

    /**
     * The material set here matches the Location overload, so change the two together. Unlike the
     * Location overload, a null view returns false.
     */
    public static boolean isThinSupportDecoration(final LayeredBlockView world, final int x, final int y, final int z) {
        if (world == null) return false;
        final Material type = world.getBlockType(x, y, z);
        return type.name().contains(materialKeywords[1]) || type == Material.SNOW || type == Material.LILY_PAD
                || type == Material.SCAFFOLDING || type == Material.POWDER_SNOW;
    }

    /**
     * Tests only the single block containing the point, by name substring against six keywords.
     */
    public static boolean isClimbable(final LayeredBlockView world, final double x, final double y, final double z) {
        if (world == null) return false;
        final Material type = world.getBlockType((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
        final String name = type.name();
        return name.contains(materialKeywords[2]) || name.contains(materialKeywords[3]) || name.contains(materialKeywords[4])
                || name.contains(materialKeywords[5]) || name.contains(materialKeywords[6]) || name.contains(materialKeywords[7]);
    }

    /**
     * Returns the height of a known partial block as an offset above the block's base. Callers
     * test the result with Double.isNaN and treat NaN as having no known partial top.
     */
    public static double knownPartialTop(final Material type) {
        if (type == null) return Double.longBitsToDouble(0x2e0d98e6bb840b39L ^ 0x51f598e6bb840b39L);
        final String name = type.name();
        // These tests need exact name matches. The suffix test at the end runs last, so an exact
        // match always takes precedence over it.
        if (name.equals(materialKeywords[8]) || name.equals(materialKeywords[9]) || name.equals(materialKeywords[10])
                || name.equals(materialKeywords[11]) || name.equals(materialKeywords[12])) {
            return Double.longBitsToDouble(0x1fc1b5b945186628L ^ 0x202db5b945186628L);
        }
        if (name.equals(materialKeywords[13]) || name.equals(materialKeywords[14])) {
            return Double.longBitsToDouble(0xbe7bea31827a4ab1L ^ 0x8193ea31827a4ab1L);
        }
        if (name.equals(materialKeywords[15])) {
            return Double.longBitsToDouble(0xc173ab7b9d2dd4f0L ^ 0xfe99ab7b9d2dd4f0L);
        }
        if (name.equals(materialKeywords[16])) {
            return Double.longBitsToDouble(0xc01b5430a24da086L ^ 0xffff5430a24da086L);
        }
        if (name.equals(materialKeywords[17])) {
            return Double.longBitsToDouble(0xdcef4279c1532c27L ^ 0xe3374279c1532c27L);
        }
        if (name.equals(materialKeywords[18]) || name.equals(materialKeywords[19]) || name.equals(materialKeywords[20])) {
            return Double.longBitsToDouble(0x8fda5faa0407756bL ^ 0xb0065faa0407756bL);
        }
        if (name.equals(materialKeywords[21])) {
            return Double.longBitsToDouble(0xf6b1ce1e7384ddfbL ^ 0xc953ce1e7384ddfbL);
        }
        if (name.endsWith(materialKeywords[22])) return Double.longBitsToDouble(0x664ffb6c5e8df384L ^ 0x59adfb6c5e8df384L);
        return Double.longBitsToDouble(0xebf8d81ffbf11625L ^ 0x9400d81ffbf11625L);
    }

    /**
     * Returns an absolute world y for the block's top, for use by isSupportingType. Null or
     * non-solid types stop at once.
     */
    private static double getSupportTop(final LayeredBlockView world, final Material type, final int bx, final int by, final int bz) {
        if (type == null || !type.isSolid()) return Double.longBitsToDouble(0xbc344ba22d43c52aL ^ 0xc3cc4ba22d43c52aL);
        final String name = type.name();
        // These blocks get no top override here; isSupportingType handles them itself
        if (name.contains(materialKeywords[23]) || name.contains(materialKeywords[24])
                || name.contains(materialKeywords[0]) || type == Material.SOUL_SAND) {
            return Double.longBitsToDouble(0x15d471f5e770a04eL ^ 0x6a2c71f5e770a04eL);
        }
        // box[4] is compared with by plus an offset, so the view's boxes hold absolute
        // coordinates.
        final double[] box = world.getCollisionBox(bx, by, bz);
        // A box top is used directly only when it falls inside a band within the block.
        // Full-height boxes fall through to the name table.
        if (box != null && box.length >= 5 && box[4] > by + Double.longBitsToDouble(0xb734e08d79b06f90L ^ 0x88b09a6c3e1e7bebL)) {
            final double top = (double) box[4];
            if (top < (double) by + Double.longBitsToDouble(0xf9875e47792bd785L ^ 0xc668a989a03d50aeL)) return (double) box[4];
        }
        final double known = knownPartialTop(type);
        // Turns the relative offset into an absolute height: for by = 63 and offset k, the result
        // is 63 + k.
        return Double.isNaN(known) ? Double.longBitsToDouble(0xd2f93dab020de3d4L ^ 0xad013dab020de3d4L) : (double) (by + known);
    }

    /**
     * The Bukkit path has no collision boxes. The top comes only from knownPartialTop, which is
     * consulted for solid types alone, with a fixed tolerance.
     */
    private static boolean isStandingOn(final Block block, final double playerY) {
        final Material type = block.getType();
        final double known = type.isSolid() ? knownPartialTop(type) : Double.longBitsToDouble(0x3d91152c7b13d2f6L ^ 0x4269152c7b13d2f6L);
        return isSupportingType(type, block.getY(), playerY, Double.longBitsToDouble(0x36d2b52f145df5c2L ^ 0x931861c276ec6f1L),
                Double.isNaN(known) ? Double.longBitsToDouble(0x54c0aac8ad690370L ^ 0x2b38aac8ad690370L) : (double) (block.getY() + known));
    }

    /**
     * Chains to isSupportedBy with a fixed tolerance.
     */
    private static boolean isSupportedByDefault(final Material type, final int blockY, final double playerY) {
        return isSupportedBy(type, blockY, playerY,
                Double.longBitsToDouble(0x4e9c389b5bd4d627L ^ 0x717f0ba868e7e514L));
    }

    /**
     * Passes a fixed partial-top value, so the top comes only from the name rules inside
     * isSupportingType.
     */
    private static boolean isSupportedBy(final Material type, final int blockY, final double playerY, final double tolerance) {
        return isSupportingType(type, blockY, playerY, tolerance, Double.longBitsToDouble(0x361565c81393663L ^ 0x7c99565c81393663L));
    }

    /**
     * The order of tests matters. Air, fluids and cobweb are rejected first. Snow, keyword-1
     * names, lily pads and scaffolding are then accepted with no height check. Only solid blocks
     * reach the height window.
     */
    private static boolean isSupportingType(final Material type, final int blockY, final double playerY, final double tolerance,
                                             final double partialTopY) {
        if (type == Material.AIR || type == Material.WATER || type == Material.LAVA) return false;
        if (type == Material.COBWEB) return false;
        if (type == Material.SNOW) return true; // thin but supports player
        final String name = type.name();
        // This match skips the height check entirely, so such a block supports the player at
        // either sampled layer.
        if (name.contains(materialKeywords[1])) return true;
        if (type == Material.LILY_PAD) return true;
        if (type == Material.SCAFFOLDING) return true;
        if (type.isSolid()) {
            // Keyword names and soul sand get fixed offsets and ignore partialTopY. Otherwise a
            // NaN partialTopY means a full block, whose top is blockY + 1.0.
            final double blockTop = name.contains(materialKeywords[23]) || name.contains(materialKeywords[24]) || name.contains(materialKeywords[0])
                    ? blockY + Double.longBitsToDouble(0xb866eaf8fbb823d5L ^ 0x8786eaf8fbb823d5L)
                    : type == Material.SOUL_SAND ? blockY + Double.longBitsToDouble(0xecce03a5727a11bbL ^ 0xd32203a5727a11bbL)
                    : Double.isNaN(partialTopY) ? (double) (blockY + 1.0) : partialTopY;
            // For a full block at 63, the top is 64.0; playerY 64.0 gives a difference of 0, which
            // passes whenever tolerance is positive.
            return playerY - blockTop < tolerance && playerY >= blockTop - Double.longBitsToDouble(0x57c151c99af0a340L ^ 0x6878c85003693adaL);
        }
        return false; // non-solid blocks give no support
    }

    /**
     * Every name test refers to an entry here by position, so reordering or inserting entries
     * changes the meaning of those tests. The array is filled during class initialization, before
     * any method can read it.
     */
    private static final String[] materialKeywords = {
            new String(decodeXorBase64("MhaD62E="), java.nio.charset.StandardCharsets.UTF_8),
            new String(decodeXorBase64("IgOQ8nYd"), java.nio.charset.StandardCharsets.UTF_8),
            new String(decodeXorBase64("LQOG5nYb"), java.nio.charset.StandardCharsets.UTF_8),
            new String(decodeXorBase64("NwuM5w=="), java.nio.charset.StandardCharsets.UTF_8),
            new String(decodeXorBase64("MgGD5HUGnEY="), java.nio.charset.StandardCharsets.UTF_8),
            new String(decodeXorBase64("NgeH8noHlw=="), java.nio.charset.StandardCharsets.UTF_8),
            new String(decodeXorBase64("NRWL8WcAnkU="), java.nio.charset.StandardCharsets.UTF_8),
            new String(decodeXorBase64("LAOM5WEGhkc="), java.nio.charset.StandardCharsets.UTF_8),
            new String(decodeXorBase64("IgqH8Wc="), java.nio.charset.StandardCharsets.UTF_8),
            new String(decodeXorBase64("NRCD8mMMlF232FJgbA=="), java.nio.charset.StandardCharsets.UTF_8),
            new String(decodeXorBase64("JAyG52EWk0qxw0M="), java.nio.charset.StandardCharsets.UTF_8),
            new String(decodeXorBase64("IxCH9XoHl12nxFZ9fA=="), java.nio.charset.StandardCharsets.UTF_8),
            new String(decodeXorBase64("LQeB9nYbng=="), java.nio.charset.StandardCharsets.UTF_8),
            new String(decodeXorBase64("JAyB6nIHhEu610hneVFKjw=="), java.nio.charset.StandardCharsets.UTF_8),
            new String(decodeXorBase64("IweO7g=="), java.nio.charset.StandardCharsets.UTF_8),
            new String(decodeXorBase64("JAyG/WMGgla13Eh1alJLjw=="), java.nio.charset.StandardCharsets.UTF_8),
            new String(decodeXorBase64("KQ2S8nYb"), java.nio.charset.StandardCharsets.UTF_8),
            new String(decodeXorBase64("JQOb7noOmFar1FJnfVBShTM="), java.nio.charset.StandardCharsets.UTF_8),
            new String(decodeXorBase64("IgOJ5w=="), java.nio.charset.StandardCharsets.UTF_8),
            new String(decodeXorBase64("IgOP8nUAgkc="), java.nio.charset.StandardCharsets.UTF_8),
            new String(decodeXorBase64("Mg2X7mwKkU+k1l5hfQ=="), java.nio.charset.StandardCharsets.UTF_8),
            new String(decodeXorBase64("MhaN7HYKhVag1UU="), java.nio.charset.StandardCharsets.UTF_8),
            new String(decodeXorBase64("PgCH5g=="), java.nio.charset.StandardCharsets.UTF_8),
            new String(decodeXorBase64("Mg6D4A=="), java.nio.charset.StandardCharsets.UTF_8),
            new String(decodeXorBase64("MhaH8g=="), java.nio.charset.StandardCharsets.UTF_8)
    };

    /**
     * Base64-decodes the input, then XORs each byte with a 16-byte key drawn from a linear
     * congruential sequence with a fixed seed, so the same input always yields the same bytes.
     * Malformed Base64 makes Base64.getDecoder throw IllegalArgumentException, which here would
     * abort class initialization.
     */
    private static byte[] decodeXorBase64(String s) {
        byte[] in = Base64.getDecoder().decode(s);
        int n = in.length;
        byte[] key = new byte[16];
        int seed = 953789739;
        for (int i = 0; i < 16; i++) {
            // Java int arithmetic wraps modulo 2^32, so the sequence is fully determined. The
            // unsigned shift then takes the top 8 bits as each key byte.
            seed = seed * 1103515245 + 12345;
            key[i] = (byte)(seed >>> 24);
        }
        for (int i = 0; i < n; i++) {
            // The key repeats every 16 bytes, and the decoded array is overwritten in place and
            // returned.
            in[i] = (byte)(in[i] ^ key[i % 16]);
        }
        return in;
    }
}
