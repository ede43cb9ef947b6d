/*
 * Estimates the push a fluid gives at a block as an x, y, z velocity array, read from a
 * LayeredBlockView. The two shorter estimate overloads call the PhysicsMode overload. That
 * overload finds the fluid level at the block, or just above it, then takes one of two paths.
 * Families matching familyPrefixes use the level-based flowFromLevels; all others use a
 * neighbour-difference sum. Both paths fall back to flowFromFluidSurface when level differences
 * give almost no direction. Results are normalised and multiplied by a PhysicsMode scale or a
 * fixed default, with a lava factor.
 */
package anticheat;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.bukkit.Material;

public final class FlowEstimator {

    // Offsets of the four horizontal neighbours
    private static final int[] xOffsets = { 1, -1, 0, 0 };
    private static final int[] zOffsets = { 0, 0, 1, -1 };

    /**
     * Shared result meaning no push; estimate returns this same instance, so callers must not
     * write into returned arrays.
     */
    private static final double[] NO_FLOW = { 0.0, 0.0, 0.0 };

    private FlowEstimator() {
    }

    public static double[] estimate(LayeredBlockView world, int x, int y, int z, boolean lava) {
        return estimate(world, x, y, z, lava, PhysicsMode.MODERN);
    }

    public static double[] estimate(LayeredBlockView world, int x, int y, int z, boolean lava, double fluidScale,
            double lavaScaleFactor) {
        // Always computes with MODERN physics; the two scale arguments only rescale that result
        // afterwards.
        double flow[] = estimate(world, x, y, z, lava, PhysicsMode.MODERN);
        // A reference comparison: the shared zero array is passed through untouched rather than
        // copied.
        if (flow != NO_FLOW) {
            // An all-zero vector has no direction to rescale.
            if (flow[0] == 0.0 && flow[1] == 0.0 && flow[2] == 0.0)
                return flow;
            // Reference flow speed of the default estimate (0.014)
            double base = Double.longBitsToDouble(0x6a62b035648f46f1L ^ 0x55ee1c3d55a9af88L);
            // Guards the division below against a non-positive reference value.
            if (base <= Double.longBitsToDouble(0x941bf00841f1383bL ^ 0xa96a6791c0dcd22aL))
                return flow;
            // The inner estimate already applies the lava factor, so the lava reference carries it too.
            if (lava)
                base *= java.lang.Double.longBitsToDouble(0x4feebfa679ffb853L ^ 0x700ebfa679ffb853L);
            // Maps the reference speed onto the caller's expected speed. For example, if
            // expectedSpeed is twice base, scale is 2 and every component doubles.
            double expectedSpeed = (lava) ? fluidScale * lavaScaleFactor : fluidScale;
            double scale = expectedSpeed / base;
            double[] out = new double[3];
            out[0] = flow[0] * scale;
            out[1] = flow[1] * scale;
            out[2] = flow[2] * scale;
            return out;
        }
        return flow;
    }

    public static double[] estimate(LayeredBlockView world, int x, int y, int z, boolean lava, PhysicsMode physics) {
        if (world == null) {
            return NO_FLOW;
        }
        if (physics == null) {
            physics = PhysicsMode.MODERN;
        }

        // A null family always counts as not legacy.
        boolean legacy = physics.family != null
                && (physics.family.startsWith(familyPrefixes[0]) || physics.family.startsWith(familyPrefixes[1]));
        boolean aquatic = physics.swimmingMechanic;

        // fluidLevelAt returns -1 for no matching fluid. In that case the level one block up is
        // used, so a block just under a fluid surface still gets pushed.
        int hereLevel = fluidLevelAt(world, x, y, z, lava);
        if (hereLevel < 0) {
            int aboveLevel = fluidLevelAt(world, x, y + 1, z, lava);
            if (aboveLevel < 0) {
                return NO_FLOW;
            }
            hereLevel = aboveLevel;
        }
        if (legacy) {
            // Legacy families skip the neighbour-difference sum, the downward pull and the
            // vertical component entirely.
            return flowFromLevels(world, x, y, z, lava, hereLevel, physics);
        }
        double dx = 0.0, dz = 0.0;
        boolean anyFlow = false;
        // Each neighbour adds its signed component along its own axis. The result points from this
        // block towards lower-level or open neighbours.
        for (int dir = 0; dir < 4; dir++) {
            int nx = x + xOffsets[dir];
            int nz = z + zOffsets[dir];
            int adjLevel = fluidLevelAt(world, nx, y, nz, lava);
            float component = 0.0f;
            if (adjLevel < 0) {
                // An open neighbour with no fluid pulls by 8 minus the level. For example,
                // hereLevel 3 gives 5.
                if (isPassable(world, nx, y, nz, lava) && hereLevel < 8) {
                    component = 8 - hereLevel;
                }
            } else {
                anyFlow = true;

                if (adjLevel >= 8 && hereLevel < 8) {
                    // A neighbour level of 8 or more is reduced by 8 first. For example, hereLevel
                    // 3 beside adjLevel 9 gives 3 - 1 = 2.
                    component = hereLevel - (adjLevel - 8);
                } else if (adjLevel < 8) {
                    // Here the local level drops 8 when it is 8 or more. For example, hereLevel 10
                    // beside adjLevel 1 gives 2 - 1 = 1. When both levels are 8 or more, neither
                    // branch runs and the component stays 0.
                    component = (hereLevel >= 8 ? hereLevel - 8 : hereLevel) - adjLevel;
                }
            }
            // Components under a fixed threshold are dropped as noise.
            if (java.lang.Math.abs(component) > java.lang.Float.intBitsToFloat(0xca1e6854 ^ 0xf2cfdf43)) {
                dx += xOffsets[dir] * component;
                dz += zOffsets[dir] * component;
            }
        }

        // Only reached when none of the four neighbours held the fluid and the sums are near zero.
        // Direction is then taken from the block layout instead.
        if (!anyFlow && java.lang.Math.abs(dx) < java.lang.Double.longBitsToDouble(0xaea639282ae6685bL ^ 0x9016ffdf8a5385d6L)
                && java.lang.Math.abs(dz) < java.lang.Double.longBitsToDouble(0x12752fdc9f3ffcf3L ^ 0x2cc5e92b3f8a117eL)) {
            return flowFromFluidSurface(world, x, y, z, lava, physics);
        }

        double dy = 0.0;
        int aboveLevel = fluidLevelAt(world, x, y + 1, z, lava);
        if (aboveLevel >= 0) {
            // The downward pull needs fluid above and a passable block below. aquatic picks
            // between two fixed strengths.
            if (isPassable(world, x, y - 1, z, lava)) {
                // Downward pull when fluid continues above and below is open
                dy = aquatic ? java.lang.Double.longBitsToDouble(0x40cb73960a33076L ^ 0xc414b73960a33076L)
                        : java.lang.Double.longBitsToDouble(0x5713455ef4200796L ^ 0x9703455ef4200796L);
            }
        }

        double len2 = dx * dx + dy * dy + dz * dz;

        // A near-zero vector would make the normalisation below divide by almost nothing.
        if (len2 < java.lang.Double.longBitsToDouble(0xaf72f7cae18b93a3L ^ 0x91378e4403bb1f99L)) {
            return NO_FLOW;
        }
        double len = Math.sqrt(len2);
        // A non-positive fluidFlowScale means unset and selects the fixed default.
        double scale = (physics.fluidFlowScale > 0)
                ? physics.fluidFlowScale
                : java.lang.Double.longBitsToDouble(0x129fa0f4076fa6cbL ^ 0x2d130cfc36494fb2L);

        // A positive lavaFlowScale replaces the water scale outright. Otherwise the water scale is
        // multiplied by the same lava factor used in the three-argument-scale overload.
        if (lava)
            scale = (physics.lavaFlowScale > 0)
                    ? physics.lavaFlowScale
                    : scale * java.lang.Double.longBitsToDouble(0x4feebfa679ffb853L ^ 0x700ebfa679ffb853L);

        double[] vel = new double[3];
        vel[0] = (dx / len) * scale;
        // The vertical component gets an extra fixed factor beyond the shared scale.
        vel[1] = (dy / len) * scale * java.lang.Double.longBitsToDouble(0x2efd7b7fb71cac52L ^ 0x113e484c842f9f61L);
        vel[2] = (dz / len) * scale;
        return vel;
    }

    /**
     * Sums a push towards each open neighbour with a fixed weight. It also pushes towards each
     * neighbour with a lower level, by the difference; for example, hereLevel 5 beside level 2 on
     * +x adds 3 to dx. Neighbours at equal or higher level add nothing, and the result never has a
     * vertical part.
     */
    private static double[] flowFromLevels(LayeredBlockView world, int x, int y, int z, boolean lava, int hereLevel,
            PhysicsMode physics) {
        double dx = 0, dz = 0;
        for (int dir = 0; dir < 4; dir++) {
            int nx = x + xOffsets[dir];
            int nz = z + zOffsets[dir];
            int adj = fluidLevelAt(world, nx, y, nz, lava);
            if (adj < 0) {
                if (isPassable(world, nx, y, nz, lava)) {
                    dx += xOffsets[dir] * java.lang.Double.longBitsToDouble(0x710d2a1031898727L ^ 0x4eed2a1031898727L);
                    dz += zOffsets[dir] * java.lang.Double.longBitsToDouble(0x640ca3e8a5833bbdL ^ 0x5beca3e8a5833bbdL);
                }
            } else if (adj < hereLevel) {
                dx += xOffsets[dir] * (hereLevel - adj);
                dz += zOffsets[dir] * (hereLevel - adj);
            }
        }
        double len2 = dx * dx + dz * dz;
        if (len2 < java.lang.Double.longBitsToDouble(0xf81c8602e925d2f6L ^ 0xc659ff8c0b155eccL)) {
            return flowFromFluidSurface(world, x, y, z, lava, physics);
        }
        double len = Math.sqrt(len2);
        double scale = physics.fluidFlowScale;
        scale = (scale > 0) ? scale : java.lang.Double.longBitsToDouble(0xebb90e2fd38dd6b4L ^ 0xd435a227e2ab3fcdL);
        if (lava)
            scale *= java.lang.Double.longBitsToDouble(0xabec961995111f34L ^ 0x940c961995111f34L);
        return new double[] { (dx / len) * scale, 0, (dz / len) * scale };
    }

    /**
     * Euclidean length of a flow vector. Null or arrays shorter than 3 give 0, so the length of
     * NO_FLOW is 0 as well.
     */
    public static double magnitude(double[] flow) {
        if (flow == null || flow.length < 3) {
            return 0;
        }
        return Math.sqrt(flow[0] * flow[0] + flow[1] * flow[1] + flow[2] * flow[2]);
    }

    // Fluid level at the block, or -1 if it holds no fluid of the requested kind
    private static int fluidLevelAt(LayeredBlockView world, int x, int y, int z, boolean lava) {
        // When isFluid says no, the block material is still checked. Plain WATER or LAVA blocks
        // then report their level; any other material gives -1.
        if (!world.isFluid(x, y, z, lava)) {
            Material mat = world.getBlockType(x, y, z);
            if (mat == null) {
                return -1;
            }
            if (lava && mat == Material.LAVA) {
                return world.fluidLevel(x, y, z);
            }
            if (!lava && mat == Material.WATER) {
                return world.fluidLevel(x, y, z);
            }
            return -1;
        }
        return world.fluidLevel(x, y, z);
    }

    /**
     * A null material counts as open. The requested fluid itself blocks, so flow is never directed
     * into the same fluid; any other non-solid material passes.
     */
    private static boolean isPassable(LayeredBlockView world, int x, int y, int z, boolean lava) {
        Material mat = world.getBlockType(x, y, z);
        if (mat == null)
            return true;
        if (mat == Material.AIR || mat == Material.CAVE_AIR || mat == Material.VOID_AIR)
            return true;
        if (lava && mat == Material.LAVA)
            return false;
        if (!lava && mat == Material.WATER) {
            return false;
        }
        return !mat.isSolid();
    }

    /**
     * Geometry-only fallback that ignores levels. A same-fluid neighbour adds a push only when the
     * block beyond it is empty and not that fluid. An empty neighbour adds a push with a different
     * fixed weight; solid neighbours add nothing.
     */
    private static double[] flowFromFluidSurface(LayeredBlockView world, int x, int y, int z, boolean lava,
            PhysicsMode physics) {
        double dx = 0.0, dz = 0.0;
        int fluidNeighbors = 0;

        for (int dir = 0; dir < 4; dir++) {
            int nx = x + xOffsets[dir];
            int nz = z + zOffsets[dir];

            Material adjacent = world.getBlockType(nx, y, nz);
            boolean adjFluid = isSameFluid(adjacent, lava);
            // isEmptyBlock alone would accept the fluid itself as empty, since it is non-solid, so
            // the same-fluid case is excluded here.
            boolean adjEmpty = isEmptyBlock(adjacent) && !isSameFluid(adjacent, lava);

            if (adjFluid) {
                fluidNeighbors++;
                Material further = world.getBlockType(nx + xOffsets[dir], y, nz + zOffsets[dir]);
                if (isEmptyBlock(further) && !isSameFluid(further, lava)) {
                    dx += xOffsets[dir] * java.lang.Double.longBitsToDouble(0x412eefd32e49652bL ^ 0x7eceefd32e49652bL);
                    dz += zOffsets[dir] * java.lang.Double.longBitsToDouble(0xe29c2d7ac5ff68c9L ^ 0xdd7c2d7ac5ff68c9L);
                }
            } else if (adjEmpty) {
                dx += xOffsets[dir] * java.lang.Double.longBitsToDouble(0xf7e8b67fe0f95480L ^ 0xc83ed019869f32e6L);
                dz += zOffsets[dir] * java.lang.Double.longBitsToDouble(0xbd93d82dae2ad99fL ^ 0x8245be4bc84cbff9L);
            }
        }

        double len2 = dx * dx + dz * dz;
        if (len2 < java.lang.Double.longBitsToDouble(0x3c71aa44e6ec3a93L ^ 0x234d3ca04dcb6a9L))
            return NO_FLOW;

        double len = Math.sqrt(len2);
        // Unlike the other paths this one tolerates a null physics and then uses the fixed default
        // scale.
        double scale = (physics != null && physics.fluidFlowScale > 0)
                ? physics.fluidFlowScale
                : java.lang.Double.longBitsToDouble(0x7fbb8a5d23720d8dL ^ 0x403726551254e4f4L);

        if (lava)
            scale *= java.lang.Double.longBitsToDouble(0x74ba4fbea63f2c1cL ^ 0x4b5a4fbea63f2c1cL);

        // Damped when surrounded by fluid on most sides
        if (fluidNeighbors >= 3)
            scale *= java.lang.Double.longBitsToDouble(0xd811dfbbb266fa2eL ^ 0xe7f046222bff63b4L);

        return new double[] { (dx / len) * scale, 0.0, (dz / len) * scale };
    }

    private static boolean isSameFluid(Material mat, boolean lava) {
        if (mat == null) {
            return false;
        }
        return lava ? (mat == Material.LAVA) : (mat == Material.WATER);
    }

    /**
     * A null material counts as empty, matching isPassable's treatment of unknown blocks.
     */
    private static boolean isEmptyBlock(Material mat) {
        if (mat == null || mat == Material.AIR || mat == Material.CAVE_AIR || mat == Material.VOID_AIR)
            return true;
        return !mat.isSolid();
    }

    // Physics family prefixes that use the level-based flow
    private static final String[] familyPrefixes = {
            new String(decodeBase64Xor("s5hj"), StandardCharsets.UTF_8),
            new String(decodeBase64Xor("s5hi"), StandardCharsets.UTF_8)
    };

    /**
     * Base64-decodes the input, then XORs it with a 16-byte key repeated cyclically. The key comes
     * from a fixed-seed linear congruential sequence, taking the top byte of each step. Int
     * overflow wraps, so the key is the same on every run.
     */
    private static byte[] decodeBase64Xor(String s) {
        byte[] value = Base64.getDecoder().decode(s);
        int length = value.length;
        byte[] key = new byte[16];
        int seed = 82330344;
        for (int i = 0; i < 16; i++) {
            seed = seed * 1103515245 + 12345;
            key[i] = (byte) (seed >>> 24);
        }
        for (int i = 0; i < length; i++) {
            value[i] ^= key[i % 16];
        }
        return value;
    }
}
