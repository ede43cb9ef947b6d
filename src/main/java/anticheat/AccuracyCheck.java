package anticheat;

import com.alpha.ghostac.Main;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Accuracy/Aimbot Detection
 *
 * Uses rotational entropy analysis with a dynamic threshold. The base
 * threshold grows with the player's trust score and, once the player's
 * SessionBaseline has enough data, is scaled by the player's average
 * rotation.
 *
 * A second, kinematic pass works on normalised yaw deltas and their first
 * and second differences:
 * 1. Snap-then-stop — a large rotation followed by a near-still sample
 * 2. Constant-speed runs — sustained rotation with almost no acceleration
 * 3. Jerk spikes — sudden acceleration discontinuities next to a snap
 */
public class AccuracyCheck extends AbstractCheck {

    private static double lastEntropy = 0.0;
    private static double lastThreshold = 0.0;

    private final double[] normalizedYawDeltas = new double[48];
    private final double[] yawAccelerations = new double[47];
    private final double[] yawJerks = new double[46];

    @Override
    public void handleCheck(Player player, PlayerData data, Object event) {
        List<Float> yawDeltas = data.getAllYawDeltas();
        if (yawDeltas.size() < 55) return;

        List<?> recentYawOffsets = data.getRecentYawOffsetsToTarget();
        if (recentYawOffsets.size() < 12) return;

        // ── Absolute filter ──────────────────────────────────────────────────
        double entropy = computeEntropy(yawDeltas);
        double baseThreshold = 0.18 * (0.8 + data.getTrustScore() * 0.4);

        Main plugin = JavaPlugin.getPlugin(Main.class);
        BaselineManager.Baseline sessionBaseline =
                plugin.getSessionTracker().getBaseline(player.getUniqueId());

        double threshold = baseThreshold;
        if (sessionBaseline != null && sessionBaseline.hasEnoughData()) {
            double avgRotation = sessionBaseline.getAvgRotation();
            double multiplier = Math.max(0.5, Math.min(2.5,
                    avgRotation / 15.0));
            threshold = baseThreshold * multiplier;
        }

        float maxAbsDeltaSlice = 0.0F;
        for (float d : yawDeltas) {
            maxAbsDeltaSlice = Math.max(maxAbsDeltaSlice, Math.abs(d));
        }

        boolean independentAimEvidence =
                data.getBuffer(checkStrings[0]) > 1.0
             || data.getBuffer(checkStrings[1]) > 1.0
             || data.getBuffer(checkStrings[2]) > 1.0;

        boolean isLowEntropy = entropy < threshold
                && maxAbsDeltaSlice > 0.8F
                && independentAimEvidence;

        long timeSinceAttack = System.currentTimeMillis() - data.getLastAttackTime();
        boolean isInCombatWindow = timeSinceAttack < 3000L;

        if (isLowEntropy && isInCombatWindow) {
            data.incrementBuffer(checkStrings[3], 0.55);
            if (data.getBuffer(checkStrings[3]) > 9.0) {
                plugin.sendAlert(player, checkStrings[4], String.format(checkStrings[5], entropy, threshold), null);
                data.setBuffer(checkStrings[3], 3.5);
            }
            if (data.getBuffer(checkStrings[3]) > 4.0) {
                data.incrementBuffer(checkStrings[6], 0.3);
            }
        } else {
            data.decrementBuffer(checkStrings[3], 0.2);
        }

        if (data.isBedrockPlayer()) return;

        if (!isInCombatWindow) {
            data.decrementBuffer(checkStrings[7], 0.15);
            return;
        }

        int limit = Math.min(48, yawDeltas.size());
        if (limit < 8) return;

        // Yaw deltas expressed in steps of 0.05 degrees
        for (int i = 0; i < limit; i++) {
            float delta = yawDeltas.get(i);
            normalizedYawDeltas[i] = Math.abs(delta) / 0.05;
        }

        for (int i = 0; i < limit - 1; i++) {
            yawAccelerations[i] = (normalizedYawDeltas[i] - normalizedYawDeltas[i + 1]) / 0.05;
        }

        for (int i = 0; i < limit - 2; i++) {
            yawJerks[i] = (yawAccelerations[i] - yawAccelerations[i + 1]) / 0.05;
        }

        // ── Snap-then-stop ───────────────────────────────────────────────────
        // A large rotation immediately followed by an almost still sample.
        int snapThenZeroAccel = 0;
        for (int i = 0; i < limit - 1; i++) {
            if (normalizedYawDeltas[i] > 120.0) {
                if (normalizedYawDeltas[i + 1] < 15.0) {
                    snapThenZeroAccel++;
                }
            }
        }

        // ── Constant-speed runs ──────────────────────────────────────────────
        // Every 5 consecutive samples of steady rotation with low acceleration
        // count as one region.
        int consecutiveMicroMicroRegions = 0;
        int currentMicroMicroRun = 0;
        for (int i = 0; i < limit - 1; i++) {
            if (normalizedYawDeltas[i] > 25.0) {
                double absAccel = Math.abs(yawAccelerations[i]);
                if (absAccel < 40.0) {
                    currentMicroMicroRun++;
                    if (currentMicroMicroRun >= 5) {
                        consecutiveMicroMicroRegions++;
                        currentMicroMicroRun = 0;
                    }
                } else {
                    currentMicroMicroRun = 0;
                }
            } else {
                currentMicroMicroRun = 0;
            }
        }

        // ── Jerk continuity ──────────────────────────────────────────────────
        double maxJerk = 0;
        for (int i = 0; i < limit - 2; i++) {
            maxJerk = Math.max(maxJerk, Math.abs(yawJerks[i]));
        }

        // ── Kinematic score ──────────────────────────────────────────────────
        double kinScore = 0.0;
        if (snapThenZeroAccel >= 2) {
            kinScore = Math.max(kinScore, 0.55);
        }
        if (consecutiveMicroMicroRegions >= 1) {
            kinScore = Math.max(kinScore, 0.5);
        }
        if (maxJerk > 8000.0 && snapThenZeroAccel >= 1) {
            kinScore = Math.max(kinScore, 0.6);
        }

        if (kinScore >= 0.45 && independentAimEvidence) {
            data.incrementBuffer(checkStrings[7], 0.4 + kinScore * 0.35);
            if (data.getBuffer(checkStrings[7]) >= 5.5) {
                String detail = String.format(checkStrings[8],
                        snapThenZeroAccel, consecutiveMicroMicroRegions, maxJerk);
                plugin.sendAlert(player, checkStrings[4], detail, null);
                data.setBuffer(checkStrings[7], 2.0);
            }
            data.incrementBuffer(checkStrings[6], 0.2);
        } else {
            data.decrementBuffer(checkStrings[7], 0.12);
        }
    }

    private double computeEntropy(List<Float> deltas) {
        return RotationMath.rotationEntropy(deltas);
    }

    @Override
    public String getCheckName() { return checkStrings[9]; }

    @Override
    public String getCategory() { return checkStrings[10]; }

    private static final String[] checkStrings = new String[] {
        new String(decodeObfuscated(""), StandardCharsets.UTF_8),
        new String(decodeObfuscated(""), StandardCharsets.UTF_8),
        new String(decodeObfuscated(""), StandardCharsets.UTF_8),
        new String(decodeObfuscated(""), StandardCharsets.UTF_8),
        new String(decodeObfuscated(""), StandardCharsets.UTF_8),
        new String(decodeObfuscated(""), StandardCharsets.UTF_8),
        new String(decodeObfuscated(""), StandardCharsets.UTF_8),
        new String(decodeObfuscated(""), StandardCharsets.UTF_8),
        new String(decodeObfuscated(""), StandardCharsets.UTF_8),
        new String(decodeObfuscated(""), StandardCharsets.UTF_8),
        new String(decodeObfuscated(""), StandardCharsets.UTF_8)
    };

    private static byte[] decodeObfuscated(String encoded) {
        byte[] decoded = Base64.getDecoder().decode(encoded);
        int len = decoded.length;
        byte[] key = new byte[16];
        int seed = -203965424;
        for (int i = 0; i < key.length; i++) {
            seed = seed * 1103515245 + 12345;
            key[i] = (byte) (seed >>> 24);
        }
        for (int i = 0; i < len; i++) {
            decoded[i] ^= key[i % key.length];
        }
        return decoded;
    }
}
