/*
 * Scores a player's horizontal rotation in the moments after an attack and raises alerts when
 * suspicion buffers stored in PlayerData pass their thresholds. handleMovementYaw first resolves
 * any pending rotation reset, then, within the attack window, arms a new reset on a large yaw
 * jump, tests small deltas against the player's sensitivity step, and feeds per-player analyzers
 * whose higher score drives a third buffer. The analyzer maps are keyed by player UUID and emptied
 * through cleanup. Buffer keys, alert text and the check's name and category come from a static
 * string table built when the class loads.
 */
package anticheat;

import com.alpha.ghostac.Main;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class YawCheck extends AbstractCheck {

    // Per-player rotation analyzers
    private final Map<UUID, AimSuspicionTracker> analyzers = new ConcurrentHashMap<>();
    /**
     * ConcurrentHashMap lets lookups and removals for different players run without extra locking.
     */
    private final Map<UUID, RotationAnalyzer> trackers = new ConcurrentHashMap<>();

    // How long to consider a player as "attacking" after their last hit
    private static final long attackWindowMillis = 400L;
    // How long a pending rotation reset stays valid
    private static final long resetWindowMillis = 400L;
    private static double lowSensitivityLevel;
    private static double highSensitivityLevel;

    /**
     * Each entry is built once, at class load, by decodeXorBase64 and read as UTF-8; the handlers
     * pick entries by index.
     */
    private static final String[] decodedStrings = {
            new String(decodeXorBase64(
                    "DofkXXuW4wJAIbYYNaiiWCu87UJ/lw=="),
                    StandardCharsets.UTF_8),
            new String(decodeXorBase64(
                    "DofkXXuW4wJNW51F"), StandardCharsets.UTF_8),
            new String(decodeXorBase64(
                    "N4H8UG6K/g1AAbwfMajrHyeP+1R2iv8GUFb3XTL8uVIzi/pFJ8a/UQta"),
                    StandardCharsets.UTF_8),
            new String(decodeXorBase64(
                    "DofkXXuW4wI="), StandardCharsets.UTF_8),
            new String(decodeXorBase64(
                    "DofkXXuW4wJAILwCJ5u5XiE="), StandardCharsets.UTF_8),
            new String(decodeXorBase64(
                    "NovmQjeE4woJU/EfILm7CmDAvVc6h6xGQ0C/RQ=="), StandardCharsets.UTF_8),
            new String(decodeXorBase64(
                    "DofkXXuW4wJANJoo"), StandardCharsets.UTF_8),
            new String(decodeXorBase64(
                    "Io3sHH2R+AdNW6oPO66uCmDAulc6kOUGHU78QmG64g=="), StandardCharsets.UTF_8),
            new String(decodeXorBase64(
                    "F4H8UG6K/g0gHL0ZOLOZUjaL/A=="), StandardCharsets.UTF_8),
            new String(decodeXorBase64(
                    "JoHlU3uX"), StandardCharsets.UTF_8),
    };

    public void handleMovementYaw(Player player, PlayerData data, float previousYaw, float newYaw, long now) {
        if (data == null) return;

        // Only Java players are checked.
        if (data.isBedrockPlayer() || data.isMobile()) return;

        // Skip while teleport or velocity exempt
        if (data.isTeleportExempt() || data.isVelocityExempt()) return;

        // 1. Pending rotation reset after a large yaw jump
        if (data.isRotationResetPending()) {
            long timeSinceReset = now - data.getRotationResetSince();
            // A reset only counts against the target it was armed for; switching targets drops it.
            boolean sameTarget = data.getRotationResetTargetId() == data.getLastTargetId();

            // While the reset stays pending, every movement ends here, so the attack checks below
            // are skipped. Inside the window a yaw away from baseline returns without clearing,
            // and the next call checks again; once the window passes or the target changes, the
            // reset is cleared.
            if (sameTarget && timeSinceReset <= resetWindowMillis) {

                // --- CHECK 1: RETURN TO BASELINE YAW ---
                double deltaFromBaseline = Math.abs(RotationMath.normalizeYaw(newYaw - data.getRotationResetBaselineYaw()));

                if (deltaFromBaseline <= 6.0D) {
                    data.incrementBuffer(decodedStrings[0], 1.0);
                    // Each return to baseline adds 1.0, and an alert resets the buffer to 1.2, so
                    // two more returns (1.2 + 1.0 + 1.0 = 3.2) are needed for the next alert.
                    if (data.getBuffer(decodedStrings[0]) > 3.0) {
                        Main.getPlugin(Main.class).sendAlert(player, decodedStrings[1],
                                String.format(decodedStrings[2], data.getRotationResetBaselineYaw(),
                                        deltaFromBaseline), null);
                        data.setBuffer(decodedStrings[0], 1.2);
                    }
                    data.incrementBuffer(decodedStrings[3], 0.4);
                    data.clearRotationReset();
                }
                return;
            }
            data.clearRotationReset();
            return;
        }

        // 2. Rotation checks shortly after an attack
        long timeSinceAttack = now - data.getLastAttackTime();
        // A negative gap, a gap over 400 ms or no recorded target ends the call before any
        // rotation is scored.
        if (timeSinceAttack < 0 || timeSinceAttack > attackWindowMillis || data.getLastTargetId() <= 0) return;

        double yawDelta = Math.abs(RotationMath.normalizeYaw(newYaw - previousYaw));
        double lowSensitivityLevelBoost = 100.0D;

        // A large jump arms a reset check against the previous yaw
        if (yawDelta >= lowSensitivityLevelBoost) {
            data.armRotationReset(previousYaw, now, data.getLastTargetId());
        }

        // 3. Small yaw deltas that do not fit the sensitivity step
        if (data.getSensitivityStep() > 1.0E-4D && yawDelta < 40.0D && SensitivitySolver.offGrid(yawDelta, data.getSensitivityStep())) {
            data.incrementBuffer(decodedStrings[4], 0.35);
            // At 0.35 per hit, getting from the post-alert value of 1.6 back to 4.0 takes seven
            // hits (1.6 + 2.45 = 4.05), while each delta that fits the step takes off 0.08.
            if (data.getBuffer(decodedStrings[4]) >= 4.0D) {
                JavaPlugin.getPlugin(Main.class).sendAlert(player, decodedStrings[1],
                        String.format(decodedStrings[5], data.getSensitivityStep(), yawDelta), null);
                data.setBuffer(decodedStrings[4], 1.6D);
            }
        } else {
            data.decrementBuffer(decodedStrings[4], 0.08);
        }

        float player_pitchDelta = 0.0f;
        try {
            player_pitchDelta = 0.0f;
        } catch (Throwable ignored) {
        }

        // Feed both analyzers and take the higher suspicion
        AimSuspicionTracker analyzer = analyzers.computeIfAbsent(
                player.getUniqueId(), k -> new AimSuspicionTracker());
        RotationAnalyzer tracker = trackers.computeIfAbsent(
                player.getUniqueId(), k -> new RotationAnalyzer());

        analyzer.push((float) yawDelta, player_pitchDelta);
        tracker.push((float) yawDelta, player_pitchDelta);

        double levelBoost_Ascore = analyzer.evaluateSuspicion(data);
        double levelBoost_Bscore = tracker.evaluate(data);

        // Taking the maximum means either analyzer alone can push the buffer.
        double finalScore = Math.max(levelBoost_Ascore, levelBoost_Bscore);

        if (finalScore >= 0.45D) {
            String levelBoost_1 = decodedStrings[6];
            double baseBufferAdd = 0.3D;
            double scoreMultiplier = 0.4D;
            // A score of 0.5 adds 0.3 + 0.2 = 0.5, so nine such movements add 4.5; a higher score
            // adds more per movement.
            data.incrementBuffer(levelBoost_1, baseBufferAdd + (finalScore * scoreMultiplier));

            if (data.getBuffer(decodedStrings[6]) >= 4.5D) {
                Main plugin = Main.getPlugin(Main.class);

                plugin.sendAlert(player,
                        decodedStrings[1],
                        String.format(decodedStrings[7],
                                finalScore,
                                data.getSensitivityStep()),
                        null);

                data.setBuffer(decodedStrings[6], 1.8D);

            }
        } else {
            data.decrementBuffer(decodedStrings[6], 0.1D);
        }
    }

    /**
     * A null UUID is ignored; entries that are not removed here stay in both maps for the life of
     * the check.
     */
    public void cleanup(UUID playerUUID) {
        if (playerUUID != null) {
            analyzers.remove(playerUUID);
            trackers.remove(playerUUID);
        }
    }

    @Override
    public void handleCheck(Player player, PlayerData data, Object event) {
    }

    @Override
    public String getCheckName() {
        return decodedStrings[8];
    }

    @Override
    public String getCategory() {
        return decodedStrings[9];
    }

    /**
     * The table is base64-decoded and then XORed in place with a 16-byte key that repeats every 16
     * bytes.
     */
    private static byte[] decodeXorBase64(String encoded) {
        byte[] data = Base64.getDecoder().decode(encoded);
        int len = data.length;

        // The seed is a local constant, so every call derives the same key.
        int seed = -239091508;

        byte[] keyBytes = new byte[16];
        for (int i = 0; i < keyBytes.length; i++) {
            // An int linear congruential step whose multiplication wraps on overflow; the top
            // eight bits of each new seed become one key byte.
            seed = (seed * 1103515245 + 12345);
            keyBytes[i] = (byte) (seed >>> 24);
        }

        for (int i = 0; i < len; i++) {
            int k = keyBytes[i % keyBytes.length];

            data[i] = (byte) (data[i] ^ k);
        }

        return data;
    }
}
