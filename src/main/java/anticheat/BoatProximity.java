/*
 * Decides whether a position lies within padded bounds of nearby entities whose type name contains
 * either of two decoded markers. A position counts as near when the player rides a matching
 * vehicle, left a vehicle under 2500 ms ago, or falls inside a cached or freshly scanned box. The
 * boxes and their timestamp live in PlayerData, so direct scans and background refreshes share one
 * cache. Entities are read directly only on a thread that owns the player or on the primary
 * thread. Otherwise a refresh is scheduled and older cached boxes are used.
 */
package anticheat;

import com.alpha.ghostac.Main;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.BoundingBox;

/**
 * Boat proximity checks that avoid forced scans on async threads.
 */
public final class BoatProximity {

    /**
     * Built once at class load by decodeBytes. Entity type names are matched by substring, so any
     * type whose name contains either marker qualifies.
     */
    private static final String[] typeMarkers = new String[] {
            new String(decodeBytes("fQ5m2A=="), StandardCharsets.UTF_8),
            new String(decodeBytes("bQBh2A=="), StandardCharsets.UTF_8)
    };

    private BoatProximity() {}

    public static boolean isNearBoat(Player player, PlayerData data){
        if (player == null || player.getWorld() == null) return false;
        Location loc = player.getLocation();
        return isNearBoat(player, data, loc.getX(), loc.getY(), loc.getZ());
    }

    /**
     * The coordinates may differ from the player's current location, but the vehicle check and the
     * scan both use the player's own entity.
     */
    public static boolean isNearBoat(Player player, PlayerData data, double x, double y, double z){
        if (player == null || player.getWorld() == null) return false;

        try {
            if (PlayerStates.inVehicle(player)) {
                Entity v = PlayerStates.vehicle(player);
                if (v != null) {
                    String n = v.getType().name();
                    if (n.contains(typeMarkers[0]) || n.contains(typeMarkers[1])) {
                        return true;
                    }
                }
            }

            // Grace window after leaving a vehicle; without a PlayerData this shortcut is skipped.
            if (data != null && (System.currentTimeMillis() - data.getLastVehicleExitTime()) < 2500L) {
                return true;
            }

            double[][] cachedBoatBoxes = null;
            long cachedBoatBoxesAt = 0L;
            if (data != null){
                cachedBoatBoxesAt = data.getCachedBoatBoxesAt();
                cachedBoatBoxes = data.getCachedBoatBoxes();
            }

            long now = System.currentTimeMillis();
            // A fresh cache only gives a fast positive. A miss still falls through to the thread
            // check and scan.
            boolean hasFreshCache = cachedBoatBoxes != null && (now - cachedBoatBoxesAt) < 400L;
            if (hasFreshCache) {
                if (isInsideAnyBox(cachedBoatBoxes, x, y, z)) return true;
            }

            boolean canReadNow = isOwnedOrPrimaryThread(player);
            if (!canReadNow) {
                refreshBoatCache(player, data);
                // Entities cannot be read off-thread, so the scheduled refresh only helps later
                // calls. This call answers from the values read earlier, accepted up to 1500 ms
                // old.
                if (cachedBoatBoxes != null && (now - cachedBoatBoxesAt) < 1500L) {
                    return isInsideAnyBox(cachedBoatBoxes, x, y, z);
                }
                return false;
            }

            List<double[]> boxes = new ArrayList<>();
            double scanRadius = 3.0D;
            double scanRadiusY = 3.0D;
            for (Entity e : player.getNearbyEntities(scanRadius, scanRadiusY, scanRadius)) {
                if (e == null) continue;
                String n = e.getType().name();
                if (!(n.contains(typeMarkers[0]) || n.contains(typeMarkers[1]))) continue;
                BoundingBox bb = e.getBoundingBox();
                boxes.add(new double[]{ bb.getMinX(), bb.getMinY(), bb.getMinZ(), bb.getMaxX(), bb.getMaxY(), bb.getMaxZ() });
            }

            if (data != null) {
                // An empty scan is stored as null, so later calls see no fresh cache and use the
                // longer 250 ms refresh interval.
                double[][] caches = boxes.isEmpty() ? null : boxes.toArray(new double[0][]);
                data.setCachedBoatBoxes(caches);
            }

            return isInsideAnyBox(boxes.isEmpty() ? null : boxes.toArray(new double[0][]), x, y, z);
        } catch (Throwable ignored) {}

        return false;
    }

    /**
     * Boxes are padded 0.55 on x and z and 0.55 below, 1.15 above. For a box spanning y 62 to
     * 62.6, any y from 61.45 to 63.75 passes.
     */
    private static boolean isInsideAnyBox(double[][] boxes, double x, double y, double z) {
        if (boxes == null) return false;
        for (double[] b : boxes) {
            if (b == null || b.length < 6) continue;
            if (!(y >= b[1] - 0.55D && y <= b[4] + 1.15D)) continue;
            if (!(x >= b[0] - 0.55D && x <= b[3] + 0.55D)) continue;
            if (!(z >= b[2] - 0.55D && z <= b[5] + 0.55D)) continue;
            return true;
        }
        return false;
    }

    /**
     * Region ownership is tried first. If that check throws, the primary-thread test decides, and
     * a failure there means no.
     */
    private static boolean isOwnedOrPrimaryThread(Player player){
        try {
            if (AsyncTasks.isOwnedByCurrentRegion(player)) return true;
        } catch (Throwable ignored) {}
        try {
            return Bukkit.isPrimaryThread();
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static void refreshBoatCache(Player player, PlayerData data){
        if (player == null || data == null) return;
        long now = System.currentTimeMillis();
        long refreshInterval = data.getCachedBoatBoxes() == null ? 250L : 150L;
        long lastRefresh = data.getCachedBoatBoxesAt();
        // Throttles scheduling. With the last refresh at 1000 and no cache, a call at 1200 returns
        // early because 200 < 250.
        if ((now - lastRefresh) < refreshInterval) return;
        try {
            Plugin plugin = Main.getInstance();
            if (plugin == null) return;
            // The scan runs on the player's entity scheduler, and the lambda re-checks that the
            // player is still online with a world.
            AsyncTasks.runForEntity(plugin, player, () -> {
                try {
                    if (!player.isOnline() || player.getWorld() == null) return;
                    List<double[]> boxes = new ArrayList<>();
                    for (Entity e : player.getNearbyEntities(3.0D, 3.0D, 3.0D)) {
                        if (e == null) continue;
                        String n = e.getType().name();
                        if (!(n.contains(typeMarkers[0]) || n.contains(typeMarkers[1]))) continue;
                        BoundingBox bb = e.getBoundingBox();
                        boxes.add(new double[]{ bb.getMinX(), bb.getMinY(), bb.getMinZ(), bb.getMaxX(), bb.getMaxY(), bb.getMaxZ() });
                    }
                    // Replaces the shared cache wholesale, storing null when nothing matched.
                    data.setCachedBoatBoxes(boxes.isEmpty() ? null : boxes.toArray(new double[0][]));
                } catch (Throwable ignored) {}
            });
        } catch (Throwable ignored) {}
    }

    // String obfuscation support
    private static byte[] decodeBytes(String data) {
        // Each input byte is XORed with a 16-byte key that repeats. Every key byte is the top byte
        // of successive states of a fixed-seed linear congruential generator kept to 32 bits.
        byte[] out = Base64.getDecoder().decode(data);
        int period = 16;
        byte[] key = new byte[period];
        long state = 2037897029L;
        for (int i = 0; i < period; i++) {
            state = (state * 0x41c64e6dL + 12345L) & 0xffffffffL;
            key[i] = (byte) (state >>> 24);
        }
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) (out[i] ^ key[i % period]);
        }
        return out;
    }
}
