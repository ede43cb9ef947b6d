package anticheat;

import com.alpha.ghostac.Main;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Timed exemptions that other plug-ins grant through the public API (GhostApiBridge) and that
 * checks consult: one exemption per player from whole categories of checks, and exemptions from
 * single checks by name. Each ends at its expiry time (epoch milliseconds); expired entries are
 * dropped when they are read or by {@link #cleanupExpired()}.
 */
public final class ExemptionManager {

    /** Category exemptions, one record per player. */
    private static final Map<UUID, ExemptionRecord> EXEMPTIONS = new ConcurrentHashMap<>();
    /** Check exemptions per player: normalized check name to expiry. */
    private static final Map<UUID, Map<String, Long>> CHECK_EXEMPTIONS = new ConcurrentHashMap<>();

    private ExemptionManager() {
    }

    /** The plug-in that owns the exemptions. */
    public static Plugin getPlugin() {
        return Main.getInstance();
    }

    /**
     * Exempts the player from the given categories for {@code durationMs}, replacing any
     * exemption the player already has.
     */
    public static void exemptPlayer(Player player, long durationMs, String reason, ExemptionCategory[] types) {
        if (player == null || types == null || types.length == 0) return;
        long expiry = System.currentTimeMillis() + Math.max(0L, durationMs);
        EXEMPTIONS.put(player.getUniqueId(), new ExemptionRecord(expiry, reason, types.clone()));
    }

    public static boolean isPlayerExempt(Player player, ExemptionCategory category) {
        return player != null && isPlayerExempt(player.getUniqueId(), category);
    }

    /**
     * True while the player holds an unexpired exemption that covers the category. An exemption
     * of {@link ExemptionCategory#ALL} covers every category; asking for ALL needs an ALL
     * exemption.
     */
    public static boolean isPlayerExempt(UUID uuid, ExemptionCategory category) {
        ExemptionRecord record = getExemptionData(uuid);
        if (record == null || category == null) return false;
        for (ExemptionCategory type : record.types) {
            if (type == ExemptionCategory.ALL || type == category) return true;
        }
        return false;
    }

    /** The player's unexpired exemption, or null. */
    public static ExemptionRecord getExemptionData(UUID uuid) {
        if (uuid == null) return null;
        ExemptionRecord record = EXEMPTIONS.get(uuid);
        if (record == null) return null;
        if (record.expiry < System.currentTimeMillis()) {
            EXEMPTIONS.remove(uuid, record);
            return null;
        }
        return record;
    }

    /** Ends the player's category exemption. */
    public static void removeExemption(UUID uuid) {
        if (uuid != null) EXEMPTIONS.remove(uuid);
    }

    /** Ends every exemption of every player, by category and by check. */
    public static void clearAllExemptions() {
        EXEMPTIONS.clear();
        CHECK_EXEMPTIONS.clear();
    }

    /** Drops every expired exemption. */
    public static void cleanupExpired() {
        long now = System.currentTimeMillis();
        EXEMPTIONS.values().removeIf(record -> record.expiry < now);
        for (UUID uuid : CHECK_EXEMPTIONS.keySet()) {
            CHECK_EXEMPTIONS.computeIfPresent(uuid, (id, checks) -> {
                checks.values().removeIf(expiry -> expiry < now);
                return checks.isEmpty() ? null : checks;
            });
        }
    }

    /**
     * Exempts the player from the named checks for {@code durationMs}. Names are compared loosely
     * ({@link CheckRegistry#normalize}); null and empty names are skipped.
     */
    public static void exemptChecks(Player player, long durationMs, String[] checkNames) {
        if (player == null || checkNames == null) return;
        long expiry = System.currentTimeMillis() + Math.max(0L, durationMs);
        CHECK_EXEMPTIONS.compute(player.getUniqueId(), (uuid, existing) -> {
            Map<String, Long> checks = existing != null ? existing : new ConcurrentHashMap<>();
            for (String name : checkNames) {
                String key = CheckRegistry.normalize(name);
                if (!key.isEmpty()) checks.put(key, expiry);
            }
            return checks;
        });
    }

    /** True while the player holds an unexpired exemption from the named check. */
    public static boolean isCheckExempt(UUID uuid, String checkName) {
        if (uuid == null || checkName == null) return false;
        Map<String, Long> checks = CHECK_EXEMPTIONS.get(uuid);
        if (checks == null) return false;
        String key = CheckRegistry.normalize(checkName);
        Long expiry = checks.get(key);
        if (expiry == null) return false;
        if (expiry < System.currentTimeMillis()) {
            checks.remove(key, expiry);
            return false;
        }
        return true;
    }

    /** Ends all of the player's check exemptions. */
    public static void removeCheckExemptions(UUID uuid) {
        if (uuid != null) CHECK_EXEMPTIONS.remove(uuid);
    }

    /** Groups of checks a player can be exempted from; the internal twin of the API's type. */
    public enum ExemptionCategory {
        MOVEMENT,
        COMBAT,
        BLOCK,
        ALL
    }

    /** One player's category exemption. */
    public static final class ExemptionRecord {
        /** End of the exemption, epoch milliseconds. */
        public final long expiry;
        public final String reason;
        public final ExemptionCategory[] types;

        public ExemptionRecord(long expiry, String reason, ExemptionCategory[] types) {
            this.expiry = expiry;
            this.reason = reason;
            this.types = types;
        }
    }
}
