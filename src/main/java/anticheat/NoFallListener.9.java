/*
 * Tracks per-player fall state for a no-fall check and decides whether that check applies.
 * Trackers live in a concurrent map keyed by player UUID: cleanup drops one, while resetTracker
 * zeroes an existing one in place and never creates one. Each FallTracker holds landing counters,
 * in-air counters and a pending-landing record that is armed on landing and cleared when fall
 * damage is seen or when cleared explicitly. The gating helpers consult the plugin's check
 * settings, the client's protocol profile and the world's fall-damage game rule.
 */
package anticheat;

import com.alpha.ghostac.Main;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.GameRule;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;

public class NoFallListener implements Listener {
    /**
     * Shared by all players and threads: once the typed game-rule lookup throws, this is set and
     * stays set, so every later call goes straight to the lookup by name.
     */
    private static volatile boolean GR_DISABLED = false;

    private final Main plugin;
    private final Map<UUID, FallTracker> trackers = new ConcurrentHashMap<>();

    private boolean isLegacyClient(Player player, PlayerData data) {
        // The old-combat-mechanics flag wins first; without it, a missing protocol adapter means
        // not legacy, and otherwise the adapter's profile decides.
        if (data != null && data.hasOldCombatMechanics()) {
            return true;
        }
        if (plugin.getProtocolVersionAdapter() == null) {
            return false;
        }
        return plugin.getProtocolVersionAdapter().getProfile(player, data).legacy;
    }

    private boolean isFallDamageDisabled(Player player) {
        if (player == null || player.getWorld() == null) {
            return false;
        }
        if (!GR_DISABLED) {
            try {
                Boolean fallDamage = player.getWorld().getGameRuleValue(GameRule.FALL_DAMAGE);
                // The typed lookup returns true only when the rule is explicitly false; an enabled
                // or null rule still falls through to the name lookup below.
                if (fallDamage != null && !fallDamage) {
                    return true;
                }
            } catch (Throwable ignored) {
                GR_DISABLED = true;
            }
        }
        // Fallback: look up the game rule by its name.
        try {
            World world = player.getWorld();
            String enabled = world.getGameRuleValue(encodedMessages[55]);
            // The rule value comes back as a string and yields true only on a case-insensitive
            // match with entry 56; any exception here yields false.
            return enabled != null && enabled.equalsIgnoreCase(encodedMessages[56]);
        } catch (Throwable ignored) {
            return false;
        }
    }

    boolean isNoFallEnabled() {
        // True when either of two check names (entries 57 and 59) is enabled under the same second
        // key and the legacy movement heuristics are also on.
        return (plugin.isCheckEnabled(encodedMessages[57], encodedMessages[58])
                || plugin.isCheckEnabled(encodedMessages[59], encodedMessages[58]))
                && MovementHeuristics.legacyMovementHeuristicsEnabled(plugin);
    }

    public void cleanup(UUID playerId) {
        trackers.remove(playerId);
    }

    /** Clears the tracked fall distance and all counters for a player. */
    public void resetTracker(UUID uuid) {
        if (uuid == null) {
            return;
        }
        FallTracker tracker = trackers.get(uuid);
        if (tracker != null) {
            // reset() leaves fallDistance alone, so it is zeroed here first; a player without a
            // tracker is left untouched rather than given one.
            tracker.fallDistance = 0.0D;
            tracker.reset();
        }
    }

    /** Decodes a Base64 string and XORs it with a fixed 16-byte LCG keystream. */
    private static byte[] decodeXor(String value) {
        // Base64 decoding runs first, and the XOR then rewrites the decoded bytes in place.
        byte[] data = Base64.getDecoder().decode(value);
        int dataLen = data.length;
        byte[] key = new byte[16];
        int seed = -1676216480;
        for (int i = 0; i < key.length; i++) {
            // Each step of the linear congruential generator keeps only its top eight bits, so the
            // fixed seed always yields the same 16 key bytes.
            seed = seed * 1103515245 + 12345;
            key[i] = (byte) (seed >>> 24);
        }
        for (int i = 0; i < dataLen; i++) {
            // The key repeats every 16 bytes, so index 16 is XORed with key[0] again, index 17
            // with key[1], and so on.
            data[i] = (byte) (data[i] ^ key[i % key.length]);
        }
        return data;
    }

    /**
     * Mutable per-player state with no locking of its own; counters only grow through the record
     * methods and fall back through decay or the reset methods.
     */
    private static class FallTracker {
        private int violations = 0;
        private int fallMismatches = 0;
        private int spoofedGround = 0;
        private int silentLand = 0;
        private int airGroundSpoof = 0;
        private int statusGround = 0;
        private int microHops = 0;
        private int forceJumps = 0;
        private int clipLand = 0;
        private int blinkBursts = 0;
        private int groundTicks = 0;
        private int hoverTicks = 0;
        private long groundSince = 0L;
        private long airSince = 0L;
        private long landSince = 0L;
        private int airTicks = 0;
        private long groundTime = 0L;
        private double speedSample = 0.0;

        private boolean wasOnGround = false;
        private double fallDistance = 0.0;
        private double lastY = 0.0;
        private double lastVelocity = 0.0;
        private double peakHeight = 0.0;
        private boolean inAir = false;
        private double landingY = 0.0;
        private boolean onGroundLastTick = false;
        private long lastLandTime = 0L;
        private long lastAirTime = 0L;
        private double pendingFall = 0.0;
        private long pendingLandAt = 0L;
        private boolean pendingClaimedGround = false;
        private boolean sawFallDamage = false;

        void recordViolation() {
            violations++;
        }

        void recordFallMismatch() {
            fallMismatches++;
        }

        int getFallMismatchCount() {
            return fallMismatches;
        }

        void recordSpoofedGround() {
            spoofedGround++;
        }

        int getSpoofedGroundCount() {
            return spoofedGround;
        }

        void recordSilentLand() {
            silentLand++;
        }

        int getSilentLandCount() {
            return silentLand;
        }

        void recordAirGroundSpoof() {
            airGroundSpoof++;
        }

        int getAirGroundSpoofCount() {
            return airGroundSpoof;
        }

        void recordStatusGround() {
            statusGround++;
        }

        int getStatusGroundCount() {
            return statusGround;
        }

        void recordMicroHop() {
            microHops++;
        }

        int getMicroHopCount() {
            return microHops;
        }

        void recordForceJump() {
            forceJumps++;
        }

        void recordClipLand() {
            clipLand++;
        }

        int getClipLandCount() {
            return clipLand;
        }

        void recordBlinkBurst() {
            blinkBursts++;
        }

        int getBlinkBurstCount() {
            return blinkBursts;
        }

        void armPendingLand(double fall, long now, boolean claimedGround) {
            pendingFall = fall;
            pendingLandAt = now;
            pendingClaimedGround = claimedGround;
            // Arming also clears sawFallDamage, so damage seen before this landing does not count
            // toward it.
            sawFallDamage = false;
        }

        boolean hasPendingLand() {
            // A timestamp above zero is the only sign of a pending landing, so arming with now
            // equal to zero leaves nothing pending.
            return pendingLandAt > 0L;
        }

        long getPendingLandAt() {
            return pendingLandAt;
        }

        double getPendingFall() {
            return pendingFall;
        }

        boolean pendingClaimedGround() {
            return pendingClaimedGround;
        }

        void markFallDamage() {
            sawFallDamage = true;
            // Disarms the landing but keeps pendingFall, unlike clearPendingLand, so the fall
            // amount stays readable afterwards.
            pendingLandAt = 0L;
        }

        boolean sawFallDamage() {
            return sawFallDamage;
        }

        void clearPendingLand() {
            pendingLandAt = 0L;
            pendingFall = 0.0D;
            pendingClaimedGround = false;
        }

        void decayLandingFlags() {
            // Each call lowers both counters by one with a floor at zero; silentLand is never
            // decayed here.
            if (fallMismatches > 0) {
                fallMismatches--;
            }
            if (spoofedGround > 0) {
                spoofedGround--;
            }
        }

        void resetLandingFlags() {
            fallMismatches = 0;
            spoofedGround = 0;
            silentLand = 0;
        }

        void resetAirFlags() {
            airGroundSpoof = 0;
            statusGround = 0;
            microHops = 0;
            forceJumps = 0;
            clipLand = 0;
            blinkBursts = 0;
            // Besides the counters this clears wasOnGround and the tick counts, but keeps
            // timestamps, positions and fall distance.
            wasOnGround = false;
            airTicks = 0;
            groundTicks = 0;
            hoverTicks = 0;
        }

        void reset() {
            // Violations are cleared only here, and clearPendingLand leaves sawFallDamage set, so
            // it is cleared separately.
            resetLandingFlags();
            resetAirFlags();
            clearPendingLand();
            sawFallDamage = false;
            violations = 0;
        }

        int getViolationCount() {
            return violations;
        }
    }
}
