/*
 * Connects the public anticheat API to the plugin's internal exemption manager and per-player
 * data. Exemption calls pass straight through to static ExemptionManager methods, with API
 * exemption types and internal categories translated in both directions. Violation, trust, ping
 * and client queries look up the player's data through the plugin instance that ExemptionManager
 * holds. When that data cannot be found, each query returns a neutral value (zero, an empty map or
 * null) instead of failing. The maps and sets it returns are read-only.
 */
package anticheat;

import com.alpha.ghostac.Main;
import com.alpha.ghostac.api.GhostAPI;
import com.alpha.ghostac.api.GhostAPIProvider;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class GhostApiBridge implements GhostAPIProvider {
    @Override
    public String getVersion() {
        return Main.VERSION;
    }

    @Override
    public void exemptPlayer(Player player, long durationMs, String reason,
                             GhostAPI.ExemptionType... types) {
        // The type array is converted first, so an empty or null array reaches the manager as a
        // movement-only exemption.
        ExemptionManager.exemptPlayer(player, durationMs, reason, toInternalTypes(types));
    }

    @Override
    public boolean isPlayerExempt(UUID uuid, GhostAPI.ExemptionType type) {
        // A null type is queried as ALL, matching what toInternalType does on null.
        return ExemptionManager.isPlayerExempt(uuid, toInternalType(type));
    }

    @Override
    public GhostAPI.ExemptionData getExemptionData(UUID uuid) {
        // A player with no record yields null rather than an empty ExemptionData.
        ExemptionManager.ExemptionRecord data = ExemptionManager.getExemptionData(uuid);
        if (data == null) return null;
        ExemptionManager.ExemptionCategory[] internal = data.types;
        GhostAPI.ExemptionType[] mapped = new GhostAPI.ExemptionType[internal.length];
        // Each internal category is mapped at the same index, so the API array keeps the record's
        // order and length.
        for (int i = 0; i < mapped.length; i++) {
            mapped[i] = toApiType(internal[i]);
        }
        return new GhostAPI.ExemptionData(data.expiry, data.reason, mapped);
    }

    @Override
    public void removeExemption(UUID uuid) {
        ExemptionManager.removeExemption(uuid);
    }

    @Override
    public void clearAllExemptions() {
        ExemptionManager.clearAllExemptions();
    }

    @Override
    public void cleanupExpired() {
        ExemptionManager.cleanupExpired();
    }

    @Override
    public int getViolationLevel(Player player, String checkName) {
        PlayerData data = getPlayerData(player);
        if (data == null || checkName == null) return 0;
        Map<String, Integer> counts = data.getCheckViolationCounts();
        // An exact key wins outright and returns that count alone, even if other keys would match
        // loosely. With counts {"Speed"=3, "speed"=2}, asking for "Speed" gives 3, while asking
        // for "SPEED" finds no exact key and sums both to 5.
        Integer exact = counts.get(checkName);
        if (exact != null) return exact;

        // No exact key: sum every entry whose name matches loosely
        String target = CheckRegistry.normalize(checkName);
        // Stays 0 if no key matches either case-insensitively or after normalizing.
        int total = 0;
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(checkName)
                    || CheckRegistry.normalize(entry.getKey()).equals(target)) {
                total += entry.getValue();
            }
        }
        return total;
    }

    @Override
    public int getTotalViolationLevel(Player player) {
        PlayerData data = getPlayerData(player);
        if (data == null) return 0;
        int total = 0;
        // Adds every per-check count, so loosely matching duplicate keys are counted separately
        // here.
        for (int level : data.getCheckViolationCounts().values()) total += level;
        return total;
    }

    @Override
    public Map<String, Integer> getViolationLevels(Player player) {
        PlayerData data = getPlayerData(player);
        if (data == null) return Collections.emptyMap();
        // The counts are copied before wrapping. This keeps the source map's iteration order and
        // stops callers from seeing or making later changes.
        return Collections.unmodifiableMap(new LinkedHashMap<>(data.getCheckViolationCounts()));
    }

    @Override
    public Map<String, Integer> getCategoryViolationLevels(Player player) {
        PlayerData data = getPlayerData(player);
        if (data == null) return Collections.emptyMap();
        Map<String, Integer> results = new LinkedHashMap<>();
        for (Map.Entry<String, Integer> entry : data.getCheckViolationCounts().entrySet()) {
            // Checks that map to the same category are summed. For example, two checks with 2 and
            // 3 violations in one category give 5. Categories appear in the order they are first
            // seen.
            results.merge(CheckRegistry.categoryFor(entry.getKey()), entry.getValue(), Integer::sum);
        }
        return Collections.unmodifiableMap(results);
    }

    @Override
    public Set<String> getCheckNames() {
        // The TreeSet sorts names and collapses definitions that share a name.
        Set<String> names = new TreeSet<>();
        for (CheckRegistry.CheckDefinition definition : CheckRegistry.definitions().values()) {
            names.add(definition.name());
        }
        return Collections.unmodifiableSet(names);
    }

    @Override
    public void exemptChecks(Player player, long durationMs, String... checkNames) {
        ExemptionManager.exemptChecks(player, durationMs, checkNames);
    }

    @Override
    public boolean isCheckExempt(UUID uuid, String checkName) {
        return ExemptionManager.isCheckExempt(uuid, checkName);
    }

    @Override
    public void removeCheckExemptions(UUID uuid) {
        ExemptionManager.removeCheckExemptions(uuid);
    }

    @Override
    public double getTrustScore(Player player) {
        PlayerData data = getPlayerData(player);
        // No data gives 0.0, the same value a player with no trust would report.
        return data == null ? 0.0 : data.getTrustScore();
    }

    @Override
    public int getPing(Player player) {
        PlayerData data = getPlayerData(player);
        return data == null ? 0 : data.getPing();
    }

    @Override
    public String getClientType(Player player) {
        PlayerData data = getPlayerData(player);
        return data == null ? null : data.getClientType();
    }

    /**
     * Returns null for a null player or when the manager's plugin is not the Main instance. Every
     * public query relies on this to fall back to its neutral value.
     */
    private static PlayerData getPlayerData(Player player) {
        if (player == null) return null;
        Plugin plugin = ExemptionManager.getPlugin();
        if (plugin instanceof Main) {
            Main main = (Main) plugin;
            return main.getData(player);
        }
        return null;
    }

    private static ExemptionManager.ExemptionCategory toInternalType(GhostAPI.ExemptionType type) {
        // A null element maps to ALL, and so does any value not listed below.
        if (type == null) return ExemptionManager.ExemptionCategory.ALL;
        switch (type) {
            case MOVEMENT:
                return ExemptionManager.ExemptionCategory.MOVEMENT;
            case COMBAT:
                return ExemptionManager.ExemptionCategory.COMBAT;
            case BLOCK:
                return ExemptionManager.ExemptionCategory.BLOCK;
            case ALL:
            default:
                return ExemptionManager.ExemptionCategory.ALL;
        }
    }

    /**
     * Only a missing or empty array becomes MOVEMENT. A null element inside a non-empty array
     * still becomes ALL through toInternalType.
     */
    private static ExemptionManager.ExemptionCategory[] toInternalTypes(GhostAPI.ExemptionType... types) {
        // Without any types given, only movement is exempted
        if (types == null || types.length == 0) {
            return new ExemptionManager.ExemptionCategory[] { ExemptionManager.ExemptionCategory.MOVEMENT };
        }
        ExemptionManager.ExemptionCategory[] internal = new ExemptionManager.ExemptionCategory[types.length];
        for (int i = 0; i < internal.length; i++) {
            internal[i] = toInternalType(types[i]);
        }
        return internal;
    }

    private static GhostAPI.ExemptionType toApiType(ExemptionManager.ExemptionCategory type) {
        // Any category not named here is reported to API callers as ALL.
        switch (type) {
            case MOVEMENT:
                return GhostAPI.ExemptionType.MOVEMENT;
            case COMBAT:
                return GhostAPI.ExemptionType.COMBAT;
            case BLOCK:
                return GhostAPI.ExemptionType.BLOCK;
            case ALL:
            default:
                return GhostAPI.ExemptionType.ALL;
        }
    }
}
