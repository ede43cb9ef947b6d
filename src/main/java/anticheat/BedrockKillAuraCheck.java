package anticheat;

import com.alpha.ghostac.Main;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.bukkit.entity.Player;

/**
 * KillAura detection for Bedrock players:
 *  - Only runs for Bedrock players that are inside an active combat window
 *  - Device-aware evaluation: the ML score is reduced by a penalty per input mode
 *  - Low-entropy yaw and yaw periodicity raise the severity
 *  - Sample standard deviation (N-1)
 *  - Keeps an EWMA of the ML score on the player data
 */
public class BedrockKillAuraCheck extends AbstractCheck {

    private static final long EVALUATION_COOLDOWN_MS = 650;
    private static final long COMBAT_WINDOW_MS = 3_500L;
    private final FalsePositiveFilter falsePositiveFilter = Main.getInstance().getFalsePositiveFilter();
    private static double lastYawScore = 0.0;
    private static double lastPitchScore = 0.0;

    private static final String[] checkStrings;
    static {
        checkStrings = new String[] {
            new String(decodeBytes(""),              java.nio.charset.StandardCharsets.UTF_8),
            new String(decodeBytes(""),                 java.nio.charset.StandardCharsets.UTF_8),
            new String(decodeBytes(""),             java.nio.charset.StandardCharsets.UTF_8),
            new String(decodeBytes(""),             java.nio.charset.StandardCharsets.UTF_8),
            new String(decodeBytes(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decodeBytes(""),                java.nio.charset.StandardCharsets.UTF_8)
        };
    }

    @Override
    public String getCheckName() {
        return checkStrings[0];
    }

    @Override
    public String getCategory() {
        return checkStrings[1];
    }

    @Override
    public void handleCheck(Player player, PlayerData data, Object event) {
        if (data == null || !data.isBedrockPlayer()) return; // Bedrock-only check

        long now = System.currentTimeMillis();

        // ---- Combat window gate ----
        // Only evaluate while the Bedrock player is in an active combat window.
        Main plugin = Main.getInstance();
        BedrockSessionTracker btracking = plugin != null ? plugin.getBedrockSessionTracker() : null;

        BedrockSessionTracker.BedrockCombatSession curEntry = btracking != null ? btracking.get(player) : null;
        if (curEntry == null
                || !curEntry.isInCombatWindow(now, COMBAT_WINDOW_MS)) {
            data.decrementBuffer(checkStrings[0], 0.5);
            return;
        }

        // ---- Rate-limit: don't evaluate faster than 1× per 650 ms ----
        long lastEval = data.getLastBedrockKillAuraEvaluation();
        if ((now - lastEval) < EVALUATION_COOLDOWN_MS) return;
        data.setLastBedrockKillAuraEvaluation(now);

        List<Float> yawDeltas   = data.getYawDeltas();
        List<Float> pitchDeltas = data.getPitchDeltas();

        // ---- Need at least 14 samples ----
        if (yawDeltas == null || yawDeltas.size() < 14) {
            data.decrementBuffer(checkStrings[0], 0.5);
            return;
        }

        InputMode inputMode = data.getBedrockInputMode();

        // ---- ML score ----
        double mlScore = MlScorer.score(inputMode, yawDeltas, pitchDeltas);

        // ---- Device-aware ML penalty ----
        double modePenalty = 0.0;
        if (inputMode == InputMode.TOUCH) {
            modePenalty = 0.2;
        } else if (inputMode == InputMode.CONTROLLER) {
            modePenalty = 0.1;
        } else if (inputMode == InputMode.UNKNOWN) {
            modePenalty = 0.08;
        }
        double mlScoreAdjusted = Math.max(0.0, mlScore - modePenalty);

        // ---- Low-entropy rotation: steady yaw movement with little spread ----
        double meanYawAbs = RotationMath.mean(absoluteValues(yawDeltas, 20));
        double stdDevYaw = standardDeviation(absoluteValues(yawDeltas, 20));
        boolean highConstant = false;

        if (meanYawAbs > 0.18) {
            double threshold;
            if (inputMode == InputMode.TOUCH) {
                threshold = 0.3;
            } else {
                threshold = 0.2;
            }
            boolean isLowEntropy = stdDevYaw < threshold ? true : false;
            highConstant = isLowEntropy;
        }

        // ---- Periodicity detection ----
        boolean hasPeriodicity = false;
        if (yawDeltas.size() >= 20) {
            double maxPeriodic = 0;
            List<Double> absYawForPeriodic = absoluteValues(yawDeltas, 20);
            double meanPeriodic = RotationMath.mean(absYawForPeriodic);
            int lag = 2;
            while (lag <= absYawForPeriodic.size() / 3) {
                double autocorr = 0, variance = 0;
                for (int i2 = lag; i2 < absYawForPeriodic.size(); i2++) {
                    autocorr += (absYawForPeriodic.get(i2) - meanPeriodic) * (absYawForPeriodic.get(i2 - lag) - meanPeriodic);
                }
                for (double d : absYawForPeriodic) {
                    variance += (d - meanPeriodic) * (d - meanPeriodic);
                }
                if (variance > 1e-6) {
                    double periodic = Math.abs(autocorr / variance);
                    if (periodic > maxPeriodic) maxPeriodic = periodic;
                }
                lag++;
            }
            double periodicityThreshold;
            if (inputMode == InputMode.TOUCH) {
                periodicityThreshold = 0.55;
            } else {
                periodicityThreshold = 0.45;
            }
            hasPeriodicity = maxPeriodic > periodicityThreshold;
        }

        // ---- Confidence computation ----
        double confidence = mlScoreAdjusted;
        if (highConstant) confidence = Math.min(1.0, confidence + 0.18);
        if (hasPeriodicity) confidence = Math.min(1.0, confidence + 0.1);

        String platKey = data.platformKey(checkStrings[2]);
        FalsePositiveFilter.FilterResult filterResult = falsePositiveFilter.evaluate(player, platKey, confidence, checkStrings[3]);

        if (filterResult.shouldFilter) {
            data.decrementBuffer(checkStrings[0], 0.5);
            return;
        }

        confidence = filterResult.adjustedConfidence;

        // ---- Ceiling gate ----
        double ceiling = 0.62;
        if (confidence > ceiling || mlScoreAdjusted > 0.78) {
            final double overage = Math.max(0, confidence - 0.6);
            double bufIncrement = 1.0 + overage * 1.4;
            if (hasPeriodicity) bufIncrement += 0.4;
            data.incrementBuffer(checkStrings[0], bufIncrement);
        } else {
            data.decrementBuffer(checkStrings[0], 0.3);
        }

        // ---- Alert once the buffer runs over, then reset it ----
        double buffer = data.getBuffer(checkStrings[0]);
        if (buffer > 8.0) {
            String details = String.format(checkStrings[4], mlScoreAdjusted, inputMode.tag(), confidence, hasPeriodicity);
            if (plugin != null) {
                plugin.sendAlert(player, checkStrings[0], details, null);
            }
            data.setBuffer(checkStrings[0], 4.0);
        } else if (buffer > 4.0) {
            data.decrementBuffer(checkStrings[0], 0.1);
        }

        // ---- EMA (exponential moving average) smoothing of the ML score ----
        double smoothedForMeta = clamp01(mlScoreAdjusted);
        data.setCachedAimMlScore(smoothedForMeta);

        if (data.getAimMlSamples() == 0) {
            data.setAimMlEwma(smoothedForMeta);
        } else {
            double prevEwma = data.getAimMlEwma();
            double ewma = 0.28 * smoothedForMeta + 0.72 * prevEwma;
            data.setAimMlEwma(ewma);
        }
        data.incrementAimMlSamples(1);

        final String CAT = checkStrings[5];
        BedrockTouchHandler.touchBedrock(data, CAT, mlScoreAdjusted);
    }

    // -----------------------------------------------------------------------
    //  Utilities
    // -----------------------------------------------------------------------

    private static double clamp01(double value) {
        return Math.max(0.0, Math.min(1.0, value));
    }

    private static List<Double> absoluteValues(List<Float> values, int limit) {
        List<Double> out = new ArrayList<>(Math.min(values.size(), limit));
        for (int i = 0; i < Math.min(values.size(), limit); i++) {
            out.add(Math.abs(values.get(i).doubleValue()));
        }
        return out;
    }

    private static double standardDeviation(List<Double> values) {
        if (values.size() < 2) return 0;
        double m = RotationMath.mean(values);
        double variance = 0;
        for (double x : values) {
            variance += (x - m) * (x - m);
        }
        return Math.sqrt(variance / (values.size() - 1));
    }

    // -----------------------------------------------------------------------
    //  Base64 + XOR string decoder
    // -----------------------------------------------------------------------

    private static byte[] decodeBytes(String input) {
        byte[] enc = Base64.getDecoder().decode(input);
        int n = enc.length;
        byte[] key = new byte[16];
        int rand = 59950699;
        for (int i = 0; i < 16; i++) {
            rand = rand * 1103515245 + 12345;
            key[i] = (byte) (rand >>> 24);
        }
        byte[] out = enc;
        for (int i = 0; i < n; i++) {
            out[i] = (byte) (out[i] ^ key[i % 16]);
        }
        return out;
    }

}
