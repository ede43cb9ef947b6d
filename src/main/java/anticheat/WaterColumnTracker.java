/*
 * Detects when a player stands in a zone above a short water column that sits on a block of the
 * material listed in materialNames, with magma or lava directly beneath it. Each call to update
 * either refreshes the timestamps of an existing zone or scans the columns around the player's
 * block, and scanZone rebuilds the zone bounds and turns the state on when a matching column is
 * found. Activation is limited to a session measured from lastTriggerTime, and a cooldown follows
 * before a new session can start. isActive reads only the volatile state that update and scanZone
 * write.
 */
package anticheat;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.bukkit.Material;

public final class WaterColumnTracker {
    /**
     * After this long without a scan hit or repeat-window refresh, the tracker stops counting as
     * active in both isActive and update.
     */
    private static final long LAST_HIT_WINDOW_MS = 7000L;
    /**
     * isActive also requires that the player was inside the zone within this window.
     */
    private static final long RECENT_WINDOW_MS = 2500L;
    private static final long SAMPLE_INTERVAL_MS = 1000L;
    /**
     * findColumnTop checks startY down to startY - 46, which is 47 levels.
     */
    private static final int MAX_SCAN_DEPTH = 46;
    private static final long REPEAT_WINDOW_MS = 250L;
    /**
     * Measured from lastTriggerTime; a scan hit after this long ends the session and starts the
     * cooldown instead of extending it.
     */
    private static final long SESSION_MS = 12000L;
    private static final long COOLDOWN_MS = 3000L;

    /**
     * Accepted water depth is 1 to 4; the packed result keeps depth in its low 4 bits, so values
     * up to 15 would fit.
     */
    private static final int MAX_COLUMN_HEIGHT = 4;
    private static double OFFSET_X, OFFSET_Y, OFFSET_Z;
    private static double OFFSET_W;
    private volatile boolean active;
    private volatile long lastHitTime;
    private volatile long lastInsideTime;
    private volatile double zoneMinX;
    private volatile double zoneMaxX;
    private volatile double zoneMinZ;
    private volatile double zoneMaxZ;
    private volatile double zoneMinY;
    private volatile double zoneMaxY;
    /**
     * Integer.MIN_VALUE means no scan has been recorded, so the repeat-window test in update
     * cannot match.
     */
    private int lastBlockX = Integer.MIN_VALUE;
    private int lastBlockY = Integer.MIN_VALUE;
    private int lastBlockZ = Integer.MIN_VALUE;
    private long lastScanTime;
    private boolean columnFound;
    private long lastTriggerTime;
    private long retryAfter;

    private static final String[] materialNames = {
        new String(decodeBytes("ntKLiMV5UHousdjqcg=="), StandardCharsets.UTF_8)
    };

    public boolean isActive(long now) {
        if (!active) return false;
        if (now - lastHitTime > LAST_HIT_WINDOW_MS) return false;
        return now - lastInsideTime <= RECENT_WINDOW_MS;
    }

    /**
     * Zone bounds and timestamps are kept; clearing lastBlockX is enough to force the next update
     * to rescan.
     */
    public void reset() {
        active = false;
        retryAfter = 0L;
        lastBlockX = Integer.MIN_VALUE;
        columnFound = false;
    }

    public void update(PlayerData data, double x, double y, double z, long now) {
        if (data == null || !Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) return;
        // Expiry and the inside-zone refresh run before the world lookup, so they still happen
        // when no world cache is available.
        if (active) {
            if (now - lastHitTime > LAST_HIT_WINDOW_MS) {
                active = false;
            } else {
                if (isInsideZone(x, y, z)) {
                    lastInsideTime = now;
                }
            }
        }
        LayeredBlockView world = data.getWorldCache();
        if (world == null) return;
        int bx = (int) Math.floor(x);
        int by = (int) Math.floor(y);
        int bz = (int) Math.floor(z);
        // Skip rescanning the same column shortly after the last scan
        if (bx == lastBlockX && bz == lastBlockZ && now - lastScanTime < REPEAT_WINDOW_MS
            && (columnFound || lastBlockY - by <= 6)) {
            // The same column within 250 ms reuses the last result without a new scan. When
            // nothing was found, a drop of more than 6 blocks forces a rescan, for example a last
            // scan at y 70 and the player now at y 63.
            if (columnFound && active) {
                long _tmp20 = lastTriggerTime;
                if (now - _tmp20 <= SESSION_MS) {
                    lastHitTime = now;
                    lastInsideTime = now;
                }
            }
            return;
        }
        // The position and time are stored before scanning, so a failed scan still suppresses
        // rescans of this column for the repeat window.
        lastBlockX = bx;
        lastBlockY = by;
        lastBlockZ = bz;
        lastScanTime = now;
        columnFound = scanZone(world, x, z, by, now);
    }

    private boolean scanZone(LayeredBlockView world, double x, double z, int startY, long now) {
        double spanX = Double.longBitsToDouble(0x807d877a4ad44bc5L ^ 0xbfaeb44979e778f6L);
        int x0 = (int) Math.floor(x - spanX);
        int x1 = (int) Math.floor(x + Double.longBitsToDouble(0xf5fe70d4a9946f3L ^ 0x308cd43e79aa75c0L));
        int z0 = (int) Math.floor(z - Double.longBitsToDouble(0xa99e32b0c65b6f7cL ^ 0x964d0183f5685c4fL));
        double spanZ = Double.longBitsToDouble(0xce5eaf7ccb17bb3dL ^ 0xf18d9c4ff824880eL);
        int z1 = (int) Math.floor(z + spanZ);
        boolean found = false;
        int minCx = Integer.MAX_VALUE;
        int maxCx = Integer.MIN_VALUE;
        int minCz = Integer.MAX_VALUE;
        int maxCz = Integer.MIN_VALUE;
        int depthTop = Integer.MAX_VALUE;
        int waterCount = 0;
        // Every column in the rectangle is tested, and the zone becomes the bounding box of all
        // matches.
        for (int cx = x0; cx <= x1; cx++) {
            for (int cz = z0; cz <= z1; cz++) {
                int column = findColumnTop(world, cx, startY, cz);
                if (column == Integer.MIN_VALUE) continue;
                // Example: a block at y 64 with depth 3 packs to 1027; 1027 >> 4 gives 64 and 1027
                // & 15 gives 3. The arithmetic shift also restores negative y values.
                int cy = column >> 4;
                int depthOnly = column & 15;
                found = true;
                minCx = Math.min(minCx, cx);
                maxCx = Math.max(maxCx, cx);
                minCz = Math.min(minCz, cz);
                maxCz = Math.max(maxCz, cz);
                // Keeps the lowest matching block y and the deepest water found across the matched
                // columns.
                depthTop = Math.min(depthTop, cy);
                waterCount = Math.max(waterCount, depthOnly);
            }
        }
        if (!found) return false;
        // An active session ends once it has run longer than SESSION_MS. An inactive tracker may
        // start a new session only after retryAfter.
        if (active) {
            long _tmp62 = lastTriggerTime;
            long elapsed = now - _tmp62;
            if (elapsed > SESSION_MS) {
                active = false;
                retryAfter = now + COOLDOWN_MS;
                return false;
            }
        } else {
            if (now < retryAfter) return false;
            lastTriggerTime = now;
        }
        // The box is widened on each side, and its height grows with the deepest water count above
        // the lowest match.
        zoneMinX = minCx - Double.longBitsToDouble(0xb7eeee9eeb4a8b1L ^ 0x349ddddadd879b82L);
        zoneMaxX = maxCx + 1.0 + Double.longBitsToDouble(0xd1ac9b044427ec07L ^ 0xee4fa8377714df34L);
        zoneMinZ = minCz - Double.longBitsToDouble(0x351311569aac57abL ^ 0xaf02265a99f6498L);
        zoneMaxZ = maxCz + 1.0 + Double.longBitsToDouble(0x95e7485f58dd7723L ^ 0xaa047b6c6bee4410L);
        zoneMinY = depthTop;
        zoneMaxY = depthTop + 1.0 + waterCount * Double.longBitsToDouble(0x7fce078d922457dL ^ 0x47e0e078d922457dL)
            + Double.longBitsToDouble(0x5ab0e56132f994fbL ^ 0x1a9ce56132f994fbL);
        lastHitTime = now;
        lastInsideTime = now;
        active = true;
        return true;
    }

    private static int findColumnTop(LayeredBlockView world, int cx, int startY, int cz) {
        for (int i = 0; i <= MAX_SCAN_DEPTH; i++) {
            int cy = startY - i;
            Material type = world.getBlockType(cx, cy, cz);
            if (isNamedMaterial(type)) {
                int waterDepth = 0;
                // Up to five levels are checked, so a fifth water block makes waterDepth 5 and the
                // column is rejected.
                while (waterDepth <= MAX_COLUMN_HEIGHT) {
                    if (!isWater(world.getBlockType(cx, cy + 1 + waterDepth, cz))) break;
                    waterDepth++;
                }
                if (waterDepth < 1 || waterDepth > MAX_COLUMN_HEIGHT) return Integer.MIN_VALUE;
                if (!isMagmaOrLava(world.getBlockType(cx, cy - 1, cz))) return Integer.MIN_VALUE;
                // Packed result: block y in the high bits, water depth in the low 4 bits
                return waterDepth | (cy << 4);
            }
            // The descent passes only through water and air; any other block ends the search with
            // no match.
            if (!isWater(type) && !isAirOrNull(type)) return Integer.MIN_VALUE;
        }
        return Integer.MIN_VALUE;
    }

    /**
     * All bounds are inclusive.
     */
    private boolean isInsideZone(double x, double y, double z) {
        if (x >= zoneMinX) {
            if (x <= zoneMaxX) {
                if (z >= zoneMinZ) {
                    if (z <= zoneMaxZ) {
                        return y >= zoneMinY && y <= zoneMaxY;
                    }
                }
            }
        }
        return false;
    }

    private static boolean isWater(Material type) {
        return type == Material.WATER || type == Material.BUBBLE_COLUMN;
    }

    private static boolean isAirOrNull(Material type) {
        return type == null || type.isAir();
    }

    /**
     * Compares the enum constant's name to the first entry of materialNames; null never matches.
     */
    private static boolean isNamedMaterial(Material type) {
        if (type == null) return false;
        String name = type.name();
        String[] names = materialNames;
        if (name.equals(names[0])) return true;
        return false;
    }

    private static boolean isMagmaOrLava(Material type) {
        if (type != Material.MAGMA_BLOCK) {
            if (type != Material.LAVA) return false;
        }
        return true;
    }

    /**
     * Base64-decodes the input and then XORs each byte with a repeating 16-byte key. The key takes
     * the top byte of each step of a linear congruential sequence from a fixed seed.
     */
    private static byte[] decodeBytes(String encoded) {
        byte[] data = Base64.getDecoder().decode(encoded);
        int len = data.length;
        byte[] key = new byte[16];
        int seed = -1931195215;
        for (int i = 0; i < key.length; i++) {
            seed = seed * 1103515245 + 12345;
            key[i] = (byte) (seed >>> 24);
        }
        for (int i = 0; i < len; i++) {
            data[i] = (byte) (data[i] ^ key[i % key.length]);
        }
        return data;
    }
}
