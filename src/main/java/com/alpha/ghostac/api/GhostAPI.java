/*
 * Static facade that other plugins call to manage exemptions and read violation, trust, ping and
 * client data. Every public method calls provider(), which looks up the GhostAPIProvider in
 * Bukkit's service manager afresh on each call. If a provider is found the call is forwarded; if
 * not, the method does nothing or returns a neutral value (null, false, 0, 0.0 or an empty
 * collection). Nothing is cached, so no setup call is needed and availability can change between
 * calls. Player overloads check for null, convert to a UUID and delegate to the UUID overloads.
 */
package com.alpha.ghostac.api;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Public static API facade for other plugins.
 *
 * Delegates to {@link GhostAPIProvider} if GhostAC is loaded and the provider
 * is registered with the Bukkit/Spigot service manager.
 *
 * Usage:
 * <pre>
 * if (GhostAPI.isAvailable()) {
 *     GhostAPI.exemptPlayer(player, 10000L, GhostAPI.ExemptionType.MOVEMENT);
 * }
 * </pre>
 */
@SuppressWarnings("unused")
public final class GhostAPI {

    /**
     * Type of exemption to grant.
     */
    public enum ExemptionType {
        MOVEMENT,
        COMBAT,
        BLOCK,
        /**
         * isPlayerExempt substitutes ALL when the caller passes a null type.
         */
        ALL
    }

    /**
     * Snapshot of a player's active exemption.
     */
    public static class ExemptionData {
        /**
         * Absolute time in epoch milliseconds, compared against System.currentTimeMillis rather
         * than being a duration.
         */
        public final long expiry;
        public final String reason;
        /**
         * The array is stored as given, so later changes by whoever passed it show through this
         * snapshot.
         */
        public final ExemptionType[] types;

        public ExemptionData(long expiry, String reason, ExemptionType[] types) {
            this.expiry = expiry;
            this.reason = reason;
            this.types = types;
        }

        /**
         * Clamped at zero: an expiry 1500 ms in the past gives 0, not -1500.
         */
        public long getRemainingMs() {
            return Math.max(0L, expiry - System.currentTimeMillis());
        }

        /**
         * The comparison is strict, so at the exact expiry millisecond this returns false while
         * getRemainingMs already returns 0.
         */
        public boolean isExpired() {
            return expiry < System.currentTimeMillis();
        }
    }

    /**
     * Private constructor: the class exposes only static methods.
     */
    private GhostAPI() {
    }

    /**
     * Returns null when no provider is registered, which every caller checks before forwarding.
     */
    private static GhostAPIProvider provider() {
        RegisteredServiceProvider<GhostAPIProvider> registration =
                Bukkit.getServicesManager().getRegistration(GhostAPIProvider.class);
        return registration == null ? null : registration.getProvider();
    }

    /**
     * Does nothing; the provider is looked up through the service manager.
     */
    @Deprecated
    public static void init(Plugin plugin) {
    }

    /**
     * Only reflects the moment of the call, since each method repeats the lookup.
     */
    public static boolean isAvailable() {
        return provider() != null;
    }

    /**
     * Looks the plugin up by name through the plugin manager, separately from the provider lookup,
     * so this can return a plugin while isAvailable is false.
     */
    public static Plugin getPlugin() {
        return Bukkit.getPluginManager().getPlugin("GhostAC");
    }

    public static String getVersion() {
        GhostAPIProvider provider = provider();
        return provider == null ? null : provider.getVersion();
    }

    /**
     * The player and reason are not null-checked here; the types pass through normalize, so an
     * empty list still grants one type.
     */
    public static void exemptPlayer(Player player, long durationMs, String reason, ExemptionType... types) {
        GhostAPIProvider provider = provider();
        if (provider != null) {
            provider.exemptPlayer(player, durationMs, reason, normalize(types));
        }
    }

    /**
     * Supplies the fixed reason "External Plugin".
     */
    public static void exemptPlayer(Player player, long durationMs, ExemptionType... types) {
        exemptPlayer(player, durationMs, "External Plugin", types);
    }

    public static boolean isPlayerExempt(Player player, ExemptionType type) {
        return player != null && isPlayerExempt(player.getUniqueId(), type);
    }

    public static boolean isPlayerExempt(UUID uuid, ExemptionType type) {
        GhostAPIProvider provider = provider();
        // A null uuid returns false without contacting the provider.
        return provider != null && uuid != null && provider.isPlayerExempt(uuid, type == null ? ExemptionType.ALL : type);
    }

    public static ExemptionData getExemptionData(Player player) {
        return player == null ? null : getExemptionData(player.getUniqueId());
    }

    public static ExemptionData getExemptionData(UUID uuid) {
        GhostAPIProvider provider = provider();
        // Null covers three cases: no provider, a null uuid, or the provider itself returning
        // null.
        return provider != null && uuid != null ? provider.getExemptionData(uuid) : null;
    }

    public static void removeExemption(Player player) {
        if (player != null) {
            removeExemption(player.getUniqueId());
        }
    }

    public static void removeExemption(UUID uuid) {
        GhostAPIProvider provider = provider();
        if (provider != null && uuid != null) {
            provider.removeExemption(uuid);
        }
    }

    public static void clearAllExemptions() {
        GhostAPIProvider provider = provider();
        if (provider != null) {
            provider.clearAllExemptions();
        }
    }

    public static void cleanupExpired() {
        GhostAPIProvider provider = provider();
        if (provider != null) {
            provider.cleanupExpired();
        }
    }

    public static int getViolationLevel(Player player, String checkName) {
        GhostAPIProvider provider = provider();
        // A fallback 0 cannot be told apart from a genuine violation level of zero.
        return provider != null && player != null && checkName != null ? provider.getViolationLevel(player, checkName) : 0;
    }

    public static int getTotalViolationLevel(Player player) {
        GhostAPIProvider provider = provider();
        return provider != null && player != null ? provider.getTotalViolationLevel(player) : 0;
    }

    public static Map<String, Integer> getViolationLevels(Player player) {
        GhostAPIProvider provider = provider();
        // The fallback Collections.emptyMap is immutable, so callers must not write to it.
        return provider != null && player != null ? provider.getViolationLevels(player) : Collections.emptyMap();
    }

    public static Map<String, Integer> getCategoryViolationLevels(Player player) {
        GhostAPIProvider provider = provider();
        return provider != null && player != null ? provider.getCategoryViolationLevels(player) : Collections.emptyMap();
    }

    public static Set<String> getCheckNames() {
        GhostAPIProvider provider = provider();
        return provider == null ? Collections.emptySet() : provider.getCheckNames();
    }

    public static void exemptChecks(Player player, long durationMs, String... checkNames) {
        GhostAPIProvider provider = provider();
        // A null or empty check list is ignored, with no default, unlike exemptPlayer's fallback
        // to MOVEMENT.
        if (provider != null && player != null && checkNames != null && checkNames.length > 0) {
            provider.exemptChecks(player, durationMs, checkNames);
        }
    }

    public static boolean isCheckExempt(Player player, String checkName) {
        return player != null && isCheckExempt(player.getUniqueId(), checkName);
    }

    public static boolean isCheckExempt(UUID uuid, String checkName) {
        GhostAPIProvider provider = provider();
        return provider != null && uuid != null && checkName != null && provider.isCheckExempt(uuid, checkName);
    }

    public static void removeCheckExemptions(Player player) {
        if (player != null) {
            removeCheckExemptions(player.getUniqueId());
        }
    }

    public static void removeCheckExemptions(UUID uuid) {
        GhostAPIProvider provider = provider();
        if (provider != null && uuid != null) {
            provider.removeCheckExemptions(uuid);
        }
    }

    public static double getTrustScore(Player player) {
        GhostAPIProvider provider = provider();
        // Returns 0.0 when no provider is registered or the player is null.
        return provider != null && player != null ? provider.getTrustScore(player) : 0.0;
    }

    public static int getPing(Player player) {
        GhostAPIProvider provider = provider();
        return provider != null && player != null ? provider.getPing(player) : 0;
    }

    public static String getClientType(Player player) {
        GhostAPIProvider provider = provider();
        // Null here means either no provider, a null player, or the provider returned null.
        return provider != null && player != null ? provider.getClientType(player) : null;
    }

    // Falls back to a movement exemption when no types are given.
    private static ExemptionType[] normalize(ExemptionType... types) {
        // Example: exemptPlayer(p, 5000L) arrives with an empty array and becomes {MOVEMENT}. A
        // non-empty array is returned unchanged, including any null elements it holds.
        if (types == null || types.length == 0) {
            return new ExemptionType[]{ExemptionType.MOVEMENT};
        }
        return types;
    }
}
