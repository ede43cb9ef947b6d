package anticheat;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;

public final class FlightCheck extends Check {
    // Ticks consecutivos con la etiqueta de control
    private int lastCheckTick = Integer.MIN_VALUE;
    private int consecutiveTicks = 0;

    private void handleViolation(Player player, PredictionContext ctx, double dy, double dh, int air, double excessV, String tag) {
        // Only the tag at encodedStrings[13] needs two ticks in a row before it counts; a first
        // hit or a gap sets the streak to 1 and returns.
        if (encodedStrings[13].equals(tag)) {
            int currentTick = data.getTickCount();
            if (lastCheckTick == currentTick - 1) {
                consecutiveTicks++;
            } else {
                consecutiveTicks = 1;
            }
            lastCheckTick = currentTick;
            
            if (consecutiveTicks < 2) {
                return;
            }
        } else {
            // Any other tag breaks the streak, so the next hit of the gated tag starts again at 1.
            consecutiveTicks = 0;
            lastCheckTick = Integer.MIN_VALUE;
        }
        
        double buffer = data.getBuffer(encodedStrings[2]);
        // The alert fires only once the buffer under encodedStrings[2] reaches this threshold.
        // After the alert the buffer is set to a fixed value, so the next alert needs it to build
        // up again.
        if (buffer >= Double.longBitsToDouble(0x914b566fc4c58d29L ^ 0xd159566fc4c58d29L)) {
            String violationInfo;
            if (excessV > 0.0) {
                violationInfo = String.format(encodedStrings[14],
                    tag, dy, dh, air, excessV);
            } else {
                violationInfo = String.format(encodedStrings[15],
                    tag, dy, dh, air);
            }
            plugin().sendAlert(player, encodedStrings[2], violationInfo, null);
            data.setBuffer(encodedStrings[2], Double.longBitsToDouble(0xf7f1c3b3ca41b334L ^ 0xc802f080f9728007L));
            // Rollback a una posición segura
            if (plugin().isRollbackEnabled() && plugin().getRollbackManager() != null && air >= 12) {
                Location fromLoc = player.getLocation();
                // The position from before the move is used when it is initialized; otherwise the
                // player's current location is used.
                if (ctx != null && ctx.before() != null && ctx.before().initialized) {
                    fromLoc = new Location(player.getWorld(), ctx.before().x, ctx.before().y, ctx.before().z, ctx.before().yaw, ctx.before().pitch);
                }
                plugin().getRollbackManager().teleportToSafeLocation(player, data, fromLoc);
            }
        }
    }
    
    /**
     * Verifica si un material es un SpecialBlock (lista explícita).
     */
    private static boolean isSpecialBlock(Material mat) {
        if (mat == null) return false;
        return mat == Material.COBWEB
            || encodedStrings[12].equals(mat.name());
    }
    
    private static boolean isNearSpecialBlock(Player p, PlayerData d) {
        Location loc = p.getLocation();
        if (loc == null || loc.getWorld() == null) return false;
        
        // Usar WorldCache si hay datos conocidos
        WorldCache cache = d != null ? d.getWorldCache() : null;
        // World lookups are used only when the cache reports no known data.
        boolean hasCacheData = cache != null && cache.hasKnownData();
        
        // Each bound is floored to block coordinates and the loops include both ends.
        int minX = (int)Math.floor(loc.getX() - Double.longBitsToDouble(0x6fac93b1bbb686e4L ^ 0x507fa0828885b5d7L) + Double.longBitsToDouble(0x584aee0b1ea1231L ^ 0x3bfe79122b56bd79L)), maxX = (int)Math.floor(loc.getX() + Double.longBitsToDouble(0xbb4256fcd15e506aL ^ 0x849165cfe26d6359L) - Double.longBitsToDouble(0x4311dbd03f0b36c3L ^ 0x7d6b0c22a5b7998bL));
        int minY = (int)Math.floor(loc.getY() + Double.longBitsToDouble(0x8f49a72b58ce5c3bL ^ 0xb13370d9c272f373L)), maxY = (int)Math.floor(loc.getY() + Double.longBitsToDouble(0xdab89d71b32c6784L ^ 0xe54451bd7fe0ab49L) - Double.longBitsToDouble(0x57af5aa4db73fd72L ^ 0x69d58d5641cf523aL));
        int minZ = (int)Math.floor(loc.getZ() - Double.longBitsToDouble(0xcede435cb9e22cc9L ^ 0xf10d706f8ad11ffaL) + Double.longBitsToDouble(0x951977d0c166cbb2L ^ 0xab63a0225bda64faL)), maxZ = (int)Math.floor(loc.getZ() + Double.longBitsToDouble(0x7d305b5016634994L ^ 0x42e3686325507aa7L) - Double.longBitsToDouble(0xeca11d87c1341012L ^ 0xd2dbca755b88bf5aL));
        
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    Material mat = null;
                    if (hasCacheData) {
                        mat = cache.getBlockType(x, y, z);
                    } else {
                        // A failed lookup leaves mat null, which counts as not special.
                        try { mat = loc.getWorld().getBlockAt(x, y, z).getType(); } catch (Throwable ignored) {}
                    }
                    if (isSpecialBlock(mat)) return true;
                }
            }
        }
        return false;
    }

}
