/*
 * Scans a small cube of blocks around a location for materials whose names contain a keyword. Each
 * match is recorded with its position, facing, sticky flag and head flag. tickPlayerInArea runs
 * that scan at radius 2 and reports every head zone's coordinates, with the caller's tick, to
 * PistonPushes.notePistonActivity. The keyword table is filled once when the class loads by
 * decodeBytes, so it is ready before either public method runs.
 */
package anticheat;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;

public final class AreaTicker {
    // encoded fragments matched against material names
    private static final String[] materialKeywords = new String[]{
        new String(decodeBytes("BczY/MZ2"), java.nio.charset.StandardCharsets.UTF_8),
        new String(decodeBytes("HcDK7A=="), java.nio.charset.StandardCharsets.UTF_8),
        new String(decodeBytes("BtHC68Jh"), java.nio.charset.StandardCharsets.UTF_8),
        new String(decodeBytes("Ecrc5g=="), java.nio.charset.StandardCharsets.UTF_8),
        new String(decodeBytes("ANU="), java.nio.charset.StandardCharsets.UTF_8),
        new String(decodeBytes("G8rZ/ME="), java.nio.charset.StandardCharsets.UTF_8),
        new String(decodeBytes("Bsre/ME="), java.nio.charset.StandardCharsets.UTF_8),
        new String(decodeBytes("AsDY/A=="), java.nio.charset.StandardCharsets.UTF_8)
    };

    /**
     * Facing is an index from 0 to 5 that facingOffset turns into a unit step; head is true for a
     * shape of 34, for a name containing keyword 1, or for a block added in front of a base.
     */
    public record PistonZone(int x, int y, int z, int facing, boolean sticky, boolean head) {
    }

    /**
     * Only static methods are used, so no instance is ever created.
     */
    private AreaTicker() {}

    public static List<PistonZone> scan(LayeredBlockView world, Location from, int radius) {
        List<PistonZone> zones = new ArrayList<>(12);
        if (world == null || from == null) {
            return zones;
        }
        // The radius is clamped to 1..3, so a radius of 5 scans 7x7x7 = 343 blocks and a radius of
        // 0 still scans 3x3x3 = 27.
        int r = Math.max(1, Math.min(3, radius));
        int bx = from.getBlockX();
        int by = from.getBlockY();
        int bz = from.getBlockZ();
        // The bound is tested inside the body, so the loop runs for ox from -r to r inclusive,
        // like the inner loops.
        for (int ox = -r; ; ox++) {
            if (ox > r) {
                break;
            }
            for (int oy = -r; oy <= r; oy++) {
                for (int oz = -r; oz <= r; oz++) {
                    int x = bx + ox;
                    int y = by + oy;
                    int z = bz + oz;
                    Material type = world.getBlockType(x, y, z);
                    if (type == null) {
                        continue;
                    }
                    String name = type.name();
                    if (!name.contains(materialKeywords[0])) {
                        continue;
                    }
                    int packed = world.getBlockId(x, y, z);
                    // Only a positive packed id is read through BlockShapes; zero or negative ids
                    // fall back to inferring the shape from the material.
                    int shape = (packed > 0) ? BlockShapes.shape(packed) : BlockShapes.inferShape(type);
                    boolean head = shape == 34;
                    if (!head) {
                        String hn = type.name();
                        head = hn.contains(materialKeywords[1]);
                    }
                    boolean sticky = type.name().contains(materialKeywords[2]);
                    int facing = resolveFacing(packed, type.name());
                    zones.add(new PistonZone(x, y, z, facing, sticky, head));
                    // For a base, the block one step along its facing is checked; a base at
                    // (10,64,10) with facing 4 checks (9,64,10), and a match there is stored as a
                    // head with the base's facing and sticky flag.
                    if (!head) {
                        // also record the block in front of the base when it matches
                        int[] d = facingOffset(facing);
                        int hx = x + d[0];
                        int hy = y + d[1];
                        int hz = z + d[2];
                        Material headMat = world.getBlockType(hx, hy, hz);
                        if (headMat != null) {
                            String hn = headMat.name();
                            if (hn.contains(materialKeywords[0])) {
                                zones.add(new PistonZone(hx, hy, hz, facing, sticky, true));
                            }
                        }
                    }
                }
            }
        }
        return zones;
    }

    public static void tickPlayerInArea(LayeredBlockView world, Location from, int tick, PhysicsMode physicsMode) {
        if (world == null) {
            return;
        }
        if (from == null) {
            return;
        }
        // Radius 2 covers 5x5x5 = 125 blocks around the location.
        List<PistonZone> zones = scan(world, from, 2);
        for (PistonZone zone : zones) {
            // Only head zones are reported; base zones from the scan are ignored here.
            if (!zone.head()) {
                continue;
            }
            int x = zone.x();
            int y = zone.y();
            int z = zone.z();
            PistonPushes.notePistonActivity(x, y, z, tick);
        }
    }

    /**
     * A packed extra value in 0..5 wins; otherwise keywords 3 to 7 are tried in order and map to 0
     * to 4, the first match deciding, and no match gives 5. A packed id of zero or less yields -1
     * and goes straight to the name checks.
     */
    private static int resolveFacing(int packed, String name) {
        int extra = (packed > 0) ? BlockShapes.extra(packed) : -1;
        if (extra >= 0 && extra <= 5) {
            return extra;
        }
        if (name != null) {
            if (name.contains(materialKeywords[3])) {
                return 0;
            }
            if (name.contains(materialKeywords[4])) {
                return 1;
            }
            if (name.contains(materialKeywords[5])) {
                return 2;
            }
            if (name.contains(materialKeywords[6])) {
                return 3;
            }
            if (name.contains(materialKeywords[7])) {
                return 4;
            }
        }
        return 5;
    }

    /**
     * 0 and 1 step down and up in y, 2 and 3 step -z and +z, 4 steps -x, and any other value,
     * including out-of-range ones, steps +x.
     */
    private static int[] facingOffset(int facing) {
        switch (facing) {
            case 0:
                return new int[] {0, -1, 0};
            case 1:
                return new int[] {0, 1, 0};
            case 2:
                return new int[] {0, 0, -1};
            case 3:
                return new int[] {0, 0, 1};
            case 4:
                return new int[] {-1, 0, 0};
            default:
                return new int[] {1, 0, 0};
        }
    }

    // decoding helper used for obfuscated literals
    private static byte[] decodeBytes(String b64) {
        // The input is Base64-decoded, then each byte is XORed with keystream byte i mod 16, so
        // the output has the decoded length.
        byte[] d = java.util.Base64.getDecoder().decode(b64);
        byte[] out = new byte[d.length];
        // linear congruential generator producing a fixed 16-byte key stream
        int seed = -598604051;
        // The fixed seed makes the keystream identical on every call; each byte is the top 8 bits
        // of the state after one step, with int overflow wrapping as Java defines.
        byte[] keystream = new byte[16];
        for (int i = 0; i < keystream.length; i++) {
            seed = seed * 1103515245 + 12345;
            keystream[i] = (byte) (seed >>> 24);
        }
        for (int i = 0; i < d.length; i++) {
            out[i] = (byte) (d[i] ^ keystream[i % keystream.length]);
        }
        return out;
    }
}
