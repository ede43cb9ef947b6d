package com.alpha.ghostac.api;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.entity.Player;

/**
 * Internal provider — implemented by the GhostAC plugin itself.
 * Full exemption management interface used by the static {@link GhostAPI} facade.
 */
public interface GhostAPIProvider {

    // ── General ──────────────────────────────────────────────────────────────

    /** Plugin version string. */
    String getVersion();

    // ── Exemption management ──────────────────────────────────────────────────

    /**
     * Grant exemptions to a player for the given duration.
     * @param player      target player
     * @param durationMs  duration in milliseconds
     * @param reason      human-readable reason
     * @param types       exemption types to grant
     */
    void exemptPlayer(Player player, long durationMs, String reason, GhostAPI.ExemptionType... types);

    /** Returns true if the player currently has the given exemption type active. */
    boolean isPlayerExempt(UUID uuid, GhostAPI.ExemptionType type);

    /** Returns the full exemption data for a player, or null if none. */
    GhostAPI.ExemptionData getExemptionData(UUID uuid);

    /** Remove all exemptions for a player. */
    void removeExemption(UUID uuid);

    /** Wipe all active exemptions. */
    void clearAllExemptions();

    /** Purge expired exemptions. */
    void cleanupExpired();

    // ── Violations ───────────────────────────────────────────────────────────

    /** VL for a specific check on a specific player. */
    int getViolationLevel(Player player, String checkName);

    /** Sum of all check VLs for a player. */
    int getTotalViolationLevel(Player player);

    /** Per-check VL map for a player. */
    Map<String, Integer> getViolationLevels(Player player);

    /** Per-category VL map for a player. */
    Map<String, Integer> getCategoryViolationLevels(Player player);

    /** All registered check names. */
    Set<String> getCheckNames();

    // ── Per-check exemptions ─────────────────────────────────────────────────

    /** Exempt a player from specific checks for a duration. */
    void exemptChecks(Player player, long durationMs, String... checkNames);

    /** Returns true if this specific check is exempt for this player. */
    boolean isCheckExempt(UUID uuid, String checkName);

    /** Remove all per-check exemptions for a player. */
    void removeCheckExemptions(UUID uuid);

    // ── Trust / meta ─────────────────────────────────────────────────────────

    /** Current trust score for a player. */
    double getTrustScore(Player player);

    /** Last known ping for a player. */
    int getPing(Player player);

    /** Detected client type/brand for a player. */
    String getClientType(Player player);
}
