package anticheat;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Thread-safe cache of client brand names keyed by player UUID.
 * A brand is removed when consumed; brands older than 30 seconds
 * at consumption are discarded.
 */
public final class BrandCache {

    private BrandCache() {}

    private static final ConcurrentHashMap<UUID, String> brandsByPlayer =
        new ConcurrentHashMap<UUID, String>();

    private static final ConcurrentHashMap<UUID, Long> brandTimestamps =
        new ConcurrentHashMap<UUID, Long>();

    public static void put(UUID uuid, String brand) {
        if (uuid == null || brand == null) {
            return;
        }
        if (brand.isEmpty()) {
            return;
        }
        brandsByPlayer.put(uuid, brand);
        brandTimestamps.put(uuid, System.currentTimeMillis());
    }

    public static String consume(UUID uuid) {
        if (uuid == null) {
            return null;
        }
        Long stamp = brandTimestamps.remove(uuid);
        String brand = brandsByPlayer.remove(uuid);
        if (brand == null) {
            return null;
        }
        if (stamp != null) {
            long age = System.currentTimeMillis() - stamp;
            if (age > 30000L) {
                return null;
            }
        }
        return brand;
    }

    public static void remove(UUID uuid) {
        if (uuid == null) {
            return;
        }
        brandsByPlayer.remove(uuid);
        brandTimestamps.remove(uuid);
    }
}
