package anticheat;

import com.alpha.ghostac.Main;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.bukkit.entity.Player;

public class BedrockAimAssistCheck extends AbstractCheck {

    private static final long evalIntervalMs = 700L;
    private static final long combatWindowMs = 3500L;
    private static final String[] checkLabels = new String[]{
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(
                    decodeBytes(
                            ""),
                    StandardCharsets.UTF_8)
    };

    private static double cachedYawStd;
    private static double cachedPitchStd;

    private final FalsePositiveFilter falsePositiveFilter;


    public BedrockAimAssistCheck() {
        super();
        this.falsePositiveFilter = Main.getInstance().getFalsePositiveFilter();
    }

    @Override
    public String getCheckName() {
        return checkLabels[0];
    }

    @Override
    public String getCategory() {
        return checkLabels[1];
    }

    @Override
    public void handleCheck(Player player, PlayerData data, Object deltaPackage) {
        if (data == null || !data.isBedrockPlayer()) return;

        long now = System.currentTimeMillis();
        BedrockSessionTracker tracker = Main.getInstance() != null ? Main.getInstance().getBedrockSessionTracker() : null;
        BedrockSessionTracker.BedrockCombatSession session = tracker != null ? tracker.get(player) : null;

        if (session == null || !session.isInCombatWindow(now, combatWindowMs)) {
            data.decrementBuffer(checkLabels[0], Double.longBitsToDouble(0xbf17f20d9ffe2c03L ^ 0x80f7f20d9ffe2c03L));
            return;
        }

        if (now - data.getLastBedrockAimAssistEvaluation() < evalIntervalMs) return;
        data.setLastBedrockAimAssistEvaluation(now);

        List<Float> yawDeltas = data.getYawDeltas();
        List<Float> pitchDeltas = data.getPitchDeltas();

        if (yawDeltas == null || yawDeltas.size() < 16) {
            data.decrementBuffer(checkLabels[0], Double.longBitsToDouble(0xd6c2a1856e574c3aL ^ 0xe922a1856e574c3aL));
            return;
        }

        InputMode inputMode = data.getBedrockInputMode();

        List<Double> absYaw = absValues(yawDeltas, 20);
        List<Double> absPitch = absValues(pitchDeltas, 20);

        double meanYaw = RotationMath.mean(absYaw);
        if (meanYaw < Double.longBitsToDouble(0xbdf75f0a97f8fa9fL ^ 0x824ec6930e616305L)) {
            data.decrementBuffer(checkLabels[0], Double.longBitsToDouble(0x24b31b156a57538bL ^ 0x1b531b156a57538bL));
            return;
        }

        double stdYaw = stdDev(absYaw);
        double stdPitch = stdDev(absPitch);
        double jerkYaw = jerkStdDev(absYaw);
        double gcdScore = gcdOfValues(absYaw, Double.longBitsToDouble(0x70be52522eae6106L ^ 0x4fee301ffc5fc8faL));
        double accelMean = meanAbsDelta(absYaw);
        double skewYaw = skewness(absYaw);
        double kurtosisYaw = kurtosis(absYaw);

        double stdThresh;
        if (inputMode == InputMode.TOUCH) {
            stdThresh = Double.longBitsToDouble(0xcefeb6f1f3b30fc2L ^ 0xf12d85c2c0803cf1L);
        } else if (inputMode == InputMode.CONTROLLER) {
            stdThresh = Double.longBitsToDouble(0x7a23f616f069f812L ^ 0x45efdee332e6a43bL);
        } else {
            stdThresh = Double.longBitsToDouble(0xd20b5539c53f071cL ^ 0xedcc5f04b59cd016L);
        }

        double pitchStdThresh;
        if (inputMode == InputMode.TOUCH) {
            pitchStdThresh = Double.longBitsToDouble(0x36c05bcbd530d16bL ^ 0x91368f8e603e258L);
        } else if (inputMode == InputMode.CONTROLLER) {
            pitchStdThresh = Double.longBitsToDouble(0x8904c831c5f3c11bL ^ 0xb6c8e0c4077c9d32L);
        } else {
            pitchStdThresh = Double.longBitsToDouble(0x3461a9ddb1f0f2c7L ^ 0xba8304428696b5dL);
        }

        double accelStdThresh;
        if (inputMode == InputMode.TOUCH) {
            accelStdThresh = Double.longBitsToDouble(0xc500f7b23f3fdf8dL ^ 0xfaa48d537891cbf6L);
        } else if (inputMode == InputMode.CONTROLLER) {
            accelStdThresh = Double.longBitsToDouble(0x65b2b607915f12cL ^ 0x39cf51813ebbe557L);
        } else {
            accelStdThresh = Double.longBitsToDouble(0x5d2f7c7d77cc60d0L ^ 0x62ab069c306274abL);
        }

        double accelMeanThresh;
        if (inputMode == InputMode.TOUCH) {
            accelMeanThresh = Double.longBitsToDouble(0x7ad83c5495c760dbL ^ 0x4504f098590bac16L);
        } else if (inputMode == InputMode.CONTROLLER) {
            accelMeanThresh = Double.longBitsToDouble(0xa56e97a87260d4a8L ^ 0x9abda49b4153e79bL);
        } else {
            accelMeanThresh = Double.longBitsToDouble(0xf9c8efafe0e698a9L ^ 0xc6017636797f0133L);
        }

        double skewThresh;
        if (inputMode == InputMode.TOUCH) {
            skewThresh = Double.longBitsToDouble(0x1541b3c377144a62L ^ 0x2a9d7f0fbbd886afL);
        } else if (inputMode == InputMode.CONTROLLER) {
            skewThresh = Double.longBitsToDouble(0x4c2ce8794d8eac2fL ^ 0x73f892980a20b854L);
        } else {
            skewThresh = Double.longBitsToDouble(0x8b9647f605f68cc3L ^ 0xb45fde6f9c6f1559L);
        }

        double kurtThresh;
        if (inputMode == InputMode.TOUCH) {
            kurtThresh = 1.0;
        } else if (inputMode == InputMode.CONTROLLER) {
            kurtThresh = Double.longBitsToDouble(0x5a62a9a8a05d09dL ^ 0x3a4519a9b936e3aeL);
        } else {
            kurtThresh = Double.longBitsToDouble(0x19ddd18596f53b2eL ^ 0x2604481c0f6ca2b4L);
        }

        double gcdThresh;
        if (inputMode == InputMode.TOUCH) {
            gcdThresh = Double.longBitsToDouble(0xb17a76b1001750b0L ^ 0x8eee0c5047b944cbL);
        } else if (inputMode == InputMode.CONTROLLER) {
            gcdThresh = Double.longBitsToDouble(0xc872fb990b89d814L ^ 0xf7e299d4d97871e8L);
        } else {
            gcdThresh = Double.longBitsToDouble(0x9e619e0f71991f6L ^ 0x36626301b0b7858dL);
        }

        // Each factor is how far the statistic falls below its threshold, clamped to [0, 1]
        double fLowStdYaw = clampUnit((stdThresh - stdYaw) / stdThresh);
        double fLowStdPitch = clampUnit((pitchStdThresh - stdPitch) / pitchStdThresh);
        double fLowJerk = clampUnit((accelStdThresh - jerkYaw) / accelStdThresh);
        double fLowAccelMean = clampUnit((accelMeanThresh - accelMean) / accelMeanThresh);
        double fFlatSkew = clampUnit((skewThresh - Math.abs(skewYaw)) / skewThresh);
        double fFlatKurt = clampUnit((kurtThresh - Math.abs(kurtosisYaw)) / kurtThresh);
        double fGcd = gcdScore > 0.0
                ? clampUnit((gcdThresh - gcdScore) / gcdThresh)
                : 0.0;

        double rawScore = fLowStdYaw * Double.longBitsToDouble(0xedd6c09872bcd8faL ^ 0xd21ae86db03384d3L)
                + fLowStdPitch * Double.longBitsToDouble(0xaf30d5cfb57e63caL ^ 0x908e6d9e5efb7d72L)
                + fLowJerk * Double.longBitsToDouble(0xc0518c5bc062357fL ^ 0xff9815c259fbace5L)
                + fLowAccelMean * Double.longBitsToDouble(0x95ff45e0e1ad9e82L ^ 0xaa46dc7978340718L)
                + fFlatSkew * Double.longBitsToDouble(0x768c87189cddfd1L ^ 0x38d151e81054464bL)
                + fFlatKurt * Double.longBitsToDouble(0xc68b5f2c5720b399L ^ 0xf932c6b5ceb92a03L)
                + fGcd * Double.longBitsToDouble(0x754181458bd31534L ^ 0x4a85fba4cc7d014fL);

        rawScore = clampUnit(rawScore);

        if (inputMode == InputMode.UNKNOWN) {
            rawScore = Math.max(0.0, rawScore - Double.longBitsToDouble(0xeea6d8429d5b0504L ^ 0xd11f41db04c29c9eL));
        }
        if (inputMode == InputMode.CONTROLLER) {
            rawScore = Math.max(0.0, rawScore - Double.longBitsToDouble(0x5fdb0db8f2f8c467L ^ 0x607294216b615dfdL));
        }

        FalsePositiveFilter.FilterResult filterResult = falsePositiveFilter.evaluate(
                player,
                data.platformKey(checkLabels[2]),
                rawScore,
                checkLabels[3]);

        if (filterResult.shouldFilter) {
            data.decrementBuffer(checkLabels[0], Double.longBitsToDouble(0x32e0926c9d392eb2L ^ 0xd3c5ea051f5e27fL));
            return;
        }

        double adjustedScore = filterResult.adjustedConfidence;

        if (rawScore > Double.longBitsToDouble(0x8f552047f2082790L ^ 0xb0b4b9de6b91be0aL) || adjustedScore > Double.longBitsToDouble(0xd08d0693b7581375L ^ 0xef6c9f0a2ec18aefL)) {
            data.incrementBuffer(checkLabels[0], Double.longBitsToDouble(0xba939229cb6dfc3cL ^ 0x857f5ee507a130f1L) + Math.max(0.0, rawScore - Double.longBitsToDouble(0x372d39b7ac4f53a8L ^ 0x8cd39b7ac4f53a8L)));
        } else {
            data.decrementBuffer(checkLabels[0], Double.longBitsToDouble(0xcc9d73a4626d6cL ^ 0x3f1fae4097515e5fL));
        }

        double currentBuffer = data.getBuffer(checkLabels[0]);
        if (currentBuffer > Double.longBitsToDouble(0x9a30be7d3c2f33e0L ^ 0xda2ebe7d3c2f33e0L)) {
            String details = String.format(checkLabels[4],
                    rawScore, adjustedScore, inputMode.tag(), stdYaw, stdPitch, jerkYaw, gcdScore);

            Main plugin = Main.getInstance();
            if (plugin != null) {
                plugin.sendAlert(player, checkLabels[0], details, null);
            }
            data.setBuffer(checkLabels[0], Double.longBitsToDouble(0xe36a54b114a832d1L ^ 0xa36654b114a832d1L));
        } else if (currentBuffer > Double.longBitsToDouble(0x1696f02e2c799386L ^ 0x569af02e2c799386L)) {
            data.decrementBuffer(checkLabels[0], Double.longBitsToDouble(0x5f29b90e7c38abe0L ^ 0x60902097e5a1327aL));
        }

        BedrockTouchHandler.touchBedrock(data, checkLabels[2], rawScore);
    }

    private static List<Double> absValues(List<Float> src, int max) {
        int limit = Math.min(src.size(), max);
        List<Double> out = new ArrayList<>(limit);
        for (int i = 0; i < limit; i++) out.add((double) Math.abs(src.get(i)));
        return out;
    }

    private static double stdDev(List<Double> vals) {
        if (vals.size() < 2) return 0.0;
        double mean = RotationMath.mean(vals);
        double sum = 0.0;
        for (double v : vals) {
            sum += (v - mean) * (v - mean);
        }
        return Math.sqrt(sum / (vals.size() - 1));
    }

    private static double jerkStdDev(List<Double> vals) {
        if (vals.size() < 4) return 0.0;
        List<Double> jerk = new ArrayList<>();
        for (int i = 2; i < vals.size(); i++) {
            double accel = vals.get(i) - vals.get(i - 1);
            double prevAccel = vals.get(i - 1) - vals.get(i - 2);
            jerk.add(Math.abs(accel - prevAccel));
        }
        return stdDev(jerk);
    }

    private static double meanAbsDelta(List<Double> vals) {
        if (vals.size() < 2) return 0.0;
        double sum = 0.0;
        for (int i = 1; i < vals.size(); i++) {
            sum += Math.abs(vals.get(i) - vals.get(i - 1));
        }
        return sum / (vals.size() - 1);
    }

    private static double skewness(List<Double> vals) {
        int n = vals.size();
        if (n < 3) return 0.0;
        double mean = RotationMath.mean(vals);
        double std = stdDev(vals);
        if (std < Double.longBitsToDouble(0x86cc9b05c61e45eL ^ 0x367de7bbb44732cbL)) return 0.0;
        double sum = 0.0;
        for (double v : vals) {
            double z = (v - mean) / std;
            sum += z * z * z;
        }
        return sum / n;
    }

    private static double kurtosis(List<Double> vals) {
        int n = vals.size();
        if (n < 4) return 0.0;
        double mean = RotationMath.mean(vals);
        double std = stdDev(vals);
        if (std < Double.longBitsToDouble(0xc2150333a1c040fcL ^ 0xfc042d3849e69669L)) return 0.0;
        double sum = 0.0;
        for (double v : vals) {
            double z = (v - mean) / std;
            double z2 = z * z;
            sum += z2 * z2;
        }
        return sum / n - Double.longBitsToDouble(0x54ddd4846d4185e3L ^ 0x14d5d4846d4185e3L);
    }

    private static double gcdOfValues(List<Double> vals, double epsilon) {
        List<Double> nonzero = new ArrayList<>();
        for (double v : vals) {
            if (v > Double.longBitsToDouble(0xe84494868d850e71L ^ 0xd7ed0d1f141c97ebL)) nonzero.add(v);
        }
        if (nonzero.size() < 3) return 0.0;

        double result = nonzero.get(0);
        for (int i = 1; i < nonzero.size(); i++) {
            double next = nonzero.get(i);
            result = euclidGcd(result, next, epsilon);
            if (result <= epsilon) break;
        }
        return Math.max(0.0, result);
    }

    private static double euclidGcd(double a, double b, double eps) {
        a = Math.abs(a);
        b = Math.abs(b);
        if (a < eps || b < eps) return 0.0;
        while (b > eps) {
            double temp = b;
            b = a % b;
            a = temp;
        }
        return a;
    }

    private static double clampUnit(double v) {
        return Math.max(0.0, Math.min(1.0, v));
    }

    // XORs the Base64-decoded bytes with a 16-byte keystream from a linear congruential generator
    private static byte[] decodeBytes(String encoded) {
        byte[] data = Base64.getDecoder().decode(encoded);
        int len = data.length;
        byte[] key = new byte[16];
        int seed = 1915019293;
        for (int i = 0; i < 16; i++) {
            seed = seed * 1103515245 + 12345;
            key[i] = (byte) (seed >>> 24);
        }
        for (int i = 0; i < len; i++) {
            data[i] = (byte) (data[i] ^ key[i % 16]);
        }
        return data;
    }
}
