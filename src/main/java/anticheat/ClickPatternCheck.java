package anticheat;

import com.alpha.ghostac.Main;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class ClickPatternCheck extends AbstractCheck {

    private static final int MIN_SAMPLES = 65;
    private static final long EVALUATION_INTERVAL_MS = 750L;

    // Reference distribution: click interval (x) against cumulative probability (y)
    private static final double[] CURVE_X;
    private static final double[] CURVE_Y;

    static {
        CURVE_X = new double[11];
        CURVE_X[0] = Double.longBitsToDouble(0xEB61AF4838C5D301L ^ 0xAB24AF4838C5D301L);
        CURVE_X[1] = Double.longBitsToDouble(0xC4C7E743583323BDL ^ 0x848FE743583323BDL);
        CURVE_X[2] = Double.longBitsToDouble(0x47982418BA88E0F6L ^ 0x7D3A418BA88E0F6L);
        CURVE_X[3] = Double.longBitsToDouble(0x70204E58C8F10001L ^ 0x306FCE58C8F10001L);
        CURVE_X[4] = Double.longBitsToDouble(0x36B88EB037DCEF5DL ^ 0x76EA8EB037DCEF5DL);
        CURVE_X[5] = Double.longBitsToDouble(0xAD0BFDCBDAC7D5FCL ^ 0xED5EFDCBDAC7D5FCL);
        CURVE_X[6] = Double.longBitsToDouble(0xD916BC991B579CC6L ^ 0x994E3C991B579CC6L);
        CURVE_X[7] = Double.longBitsToDouble(0x29FD29546CA4D033L ^ 0x69A0A9546CA4D033L);
        CURVE_X[8] = Double.longBitsToDouble(0x1401AD4B4C421E20L ^ 0x54638D4B4C421E20L);
        CURVE_X[9] = Double.longBitsToDouble(0x1F0D98472F557456L ^ 0x5F6AB8472F557456L);
        CURVE_X[10] = Double.longBitsToDouble(0xECF9F9E506929E5BL ^ 0xAC9759E506929E5BL);

        CURVE_Y = new double[11];
        CURVE_Y[0] = Double.longBitsToDouble(0xC6B4AC9461A251FBL ^ 0xF930D675260C4580L);
        CURVE_Y[1] = Double.longBitsToDouble(0x9CE1C4882AC6AF5L ^ 0x3650A4196929744DL);
        CURVE_Y[2] = Double.longBitsToDouble(0xF9FB44D2A0B8D2C7L ^ 0xC64F3E33E716C6BCL);
        CURVE_Y[3] = Double.longBitsToDouble(0xCCA63A8699BF46A2L ^ 0xF3624067DE1152D9L);
        CURVE_Y[4] = Double.longBitsToDouble(0x5D1E643C232AF027L ^ 0x62CF8FB93D92A1CBL);
        CURVE_Y[5] = Double.longBitsToDouble(0x9D6BEA90629E3CCBL ^ 0xA2B06F8EDACFD74EL);
        CURVE_Y[6] = Double.longBitsToDouble(0x8A307A9BD6B4C510L ^ 0xB5D349A8E587F623L);
        CURVE_Y[7] = Double.longBitsToDouble(0xF5FA1B407FC61A0CL ^ 0xCA121B407FC61A0CL);
        CURVE_Y[8] = Double.longBitsToDouble(0x21389E1AFF244812L ^ 0x1ED4B6EF3DAB143BL);
        CURVE_Y[9] = Double.longBitsToDouble(0x31521244F0F23BD5L ^ 0xEBCAA151B77256DL);
        CURVE_Y[10] = Double.longBitsToDouble(0xC447CBDABF896EABL ^ 0xFBA865CEC5682905L);
    }

    private static final String[] DECODED_STRINGS = {
        new String(decodeBytes(""), StandardCharsets.UTF_8),
        new String(decodeBytes(""), StandardCharsets.UTF_8),
        new String(decodeBytes(""), StandardCharsets.UTF_8),
        new String(decodeBytes(""), StandardCharsets.UTF_8),
        new String(decodeBytes(""), StandardCharsets.UTF_8),
        new String(decodeBytes(""), StandardCharsets.UTF_8),
        new String(decodeBytes(""), StandardCharsets.UTF_8),
        new String(decodeBytes(""), StandardCharsets.UTF_8)
    };

    private static byte[] decodeBytes(String encoded) {
        byte[] data = Base64.getDecoder().decode(encoded);
        int dataLength = data.length;
        byte[] key = new byte[16];
        int seed = -1618559848;
        for (int i = 0; i < 16; i++) {
            seed = seed * 1103515245 + 12345;
            key[i] = (byte) (seed >>> 24);
        }
        for (int i = 0; i < dataLength; i++) {
            data[i] = (byte) (data[i] ^ key[i % 16]);
        }
        return data;
    }

    @Override
    public String getCheckName() {
        return DECODED_STRINGS[0];
    }

    @Override
    public String getCategory() {
        return DECODED_STRINGS[1];
    }

    @Override
    public void handleCheck(Player player, PlayerData data, Object command) {
        List<Long> attackDeltas = data.getAttackDeltas();
        if (attackDeltas == null || attackDeltas.size() < MIN_SAMPLES) {
            return;
        }

        long currentTime = System.currentTimeMillis();
        long lastEval = data.getLastKolmogorovEvaluation();
        if (currentTime - lastEval < EVALUATION_INTERVAL_MS) {
            return;
        }
        data.setLastKolmogorovEvaluation(currentTime);

        List<Double> clickIntervals = new ArrayList<>();
        for (Long delta : attackDeltas) {
            if (delta != null && delta >= 35L && delta <= 500L) {
                clickIntervals.add(delta.doubleValue());
            }
        }

        if (clickIntervals.size() < MIN_SAMPLES) {
            data.decrementBuffer(DECODED_STRINGS[0], Double.longBitsToDouble(0x707A489B37E4D2B7L ^ 0x4F9A489B37E4D2B7L));
            return;
        }

        double ksStatistic = kolmogorovSmirnovStatistic(clickIntervals);
        double criticalValue = Math.max(Double.longBitsToDouble(0x30BE539814B4900CL ^ 0xF6FB81D0A0CC1E0L), Double.longBitsToDouble(0x1F3804632070504EL ^ 0x20CDC6EC7C58A58DL) / Math.sqrt(clickIntervals.size()));
        double cv = coefficientOfVariation(clickIntervals);

        // Compare attack intervals against general click intervals
        List<Long> rawClicks = data.getClickIntervals();
        if (rawClicks != null && rawClicks.size() >= 30 && clickIntervals.size() >= 30) {
            List<Double> recentPops = new ArrayList<>();
            for (Long c : rawClicks) {
                if (c != null && c >= 35L && c <= 500L) {
                    recentPops.add(c.doubleValue());
                }
            }
            if (recentPops.size() >= 30) {
                double ksRecent = twoSampleKsStatistic(clickIntervals, recentPops);
                if (ksRecent < Double.longBitsToDouble(0x7B12B4DAF174B02FL ^ 0x44BB2D4368ED29B5L)) {
                    if (cv < Double.longBitsToDouble(0xFC8F1E9A71CFB06BL ^ 0xC35EF51F6F77E187L)
                            && reciprocalOfMean(clickIntervals) > Double.longBitsToDouble(0x90D6CEFC77DAF9DBL ^ 0xD0FECEFC77DAF9DBL)) {
                        data.incrementBuffer(DECODED_STRINGS[0], Double.longBitsToDouble(0x7DB812E07BFE96C9L ^ 0x424B21D348CDA5FAL));
                    }
                }
            }
        }

        double dynamicCvThreshold = Double.longBitsToDouble(0xB1685EE5A9AC3DFAL ^ 0x8EBD9C6AF584C839L);
        JavaPlugin plugin = JavaPlugin.getPlugin(Main.class);
        BaselineManager sessionTracker = ((Main) plugin).getSessionTracker();
        BaselineManager.Baseline baseline = sessionTracker.getBaseline(player.getUniqueId());

        // Scale the threshold to the player's own click variability
        if (baseline != null && baseline.hasEnoughData() && baseline.getAvgCps() >= Double.longBitsToDouble(0x727BD1348F71FA01L ^ 0x327BD1348F71FA01L)) {
            double baselineCvScale = Math.sqrt(baseline.getCpsVariance()) / baseline.getAvgCps();
            dynamicCvThreshold = Math.max(Double.longBitsToDouble(0x1E6CF17293E9F421L ^ 0x21ABFB4FE34A232BL), Math.min(Double.longBitsToDouble(0x97CE5BF56EC6CF72L ^ 0xA817C26CF75F56E8L), baselineCvScale * Double.longBitsToDouble(0x654A4FAEE90A0FB5L ^ 0x5AA17C9DDA393C86L)));
        }

        boolean isRegularDistribution = cv < dynamicCvThreshold;
        boolean isRegularPopDist = data.getBuffer(DECODED_STRINGS[2]) > Double.longBitsToDouble(0x2DDE585B17ABF4CDL ^ 0x6DDA585B17ABF4CDL) || data.getBuffer(DECODED_STRINGS[3]) > Double.longBitsToDouble(0x6801D64A130DC0D8L ^ 0x2809D64A130DC0D8L) || data.getBuffer(DECODED_STRINGS[4]) > Double.longBitsToDouble(0x8CA459822FF8BD84L ^ 0xCCAC59822FF8BD84L);

        InputMode mode = ClientPlatformDetector.detect(player);
        boolean isNonMouseDevice = data.isMobile() || mode == InputMode.CONTROLLER || mode == InputMode.TOUCH;
        String clientTypeStr = data.getClientType();
        boolean isUnidentifiedClient = clientTypeStr == null || clientTypeStr.isEmpty() || clientTypeStr.equalsIgnoreCase(DECODED_STRINGS[5]) || clientTypeStr.contains(DECODED_STRINGS[6]);

        boolean strongStandaloneAnomaly = !isNonMouseDevice && !isUnidentifiedClient
                && ksStatistic > criticalValue * Double.longBitsToDouble(0xC97C1556289C6DC0L ^ 0xF68B26651BAF5EF3L)
                && cv < dynamicCvThreshold * Double.longBitsToDouble(0xDA1708771F113A88L ^ 0xE5F43B442C2209BBL);
        boolean hasAnomalySignal = (ksStatistic > criticalValue && isRegularDistribution && (isRegularPopDist || strongStandaloneAnomaly));

        if (hasAnomalySignal) {
            double increment = (isRegularPopDist ? 1.0 : Double.longBitsToDouble(0x9D854AF5E60B5A36L ^ 0xA264D36C7F92C3ACL))
                    + Math.min(Double.longBitsToDouble(0xA82B6C4EB75C8C5EL ^ 0x97C36C4EB75C8C5EL), ksStatistic - criticalValue);
            data.incrementBuffer(DECODED_STRINGS[0], increment);

            double decisionThreshold = isRegularPopDist ? Double.longBitsToDouble(0xE4B9DDE55480DE0L ^ 0x4E6B9DDE55480DE0L) : Double.longBitsToDouble(0x6A4F52572DAB103CL ^ 0x2A6952572DAB103CL);

            if (data.getBuffer(DECODED_STRINGS[0]) > decisionThreshold) {
                ((Main) plugin).sendAlert(player, DECODED_STRINGS[0], String.format(DECODED_STRINGS[7], ksStatistic, criticalValue, cv, clickIntervals.size(), isRegularPopDist), null);
                data.setBuffer(DECODED_STRINGS[0], Double.longBitsToDouble(0x46ACB70F4EADFEB7L ^ 0x6BCB70F4EADFEB7L));
            }
        } else {
            double penalty = isRegularPopDist ? Double.longBitsToDouble(0x959D89634C598D8CL ^ 0xAA4BEF052A3FEBEAL) : Double.longBitsToDouble(0x436368A22B68F3B6L ^ 0x7C8AF13BB2F16A2CL);
            data.decrementBuffer(DECODED_STRINGS[0], penalty);
        }
    }

    private double coefficientOfVariation(List<Double> intervals) {
        double avg = intervals.stream().mapToDouble(Double::doubleValue).average().orElse(0.0);
        if (avg <= 0.0) {
            return Double.longBitsToDouble(0x759E9FD1F2D8B018L ^ 0xA71602E0D274FE7L);
        }
        double variance = 0.0;
        for (double val : intervals) {
            double diff = val - avg;
            variance += diff * diff;
        }
        variance /= intervals.size();
        double stdDev = Math.sqrt(variance);
        return stdDev / avg;
    }

    private double kolmogorovSmirnovStatistic(List<Double> intervals) {
        List<Double> sorted = new ArrayList<>(intervals);
        Collections.sort(sorted);
        int n = sorted.size();
        double maxDiff = 0.0;
        for (int i = 0; i < n; i++) {
            double fi = (double) (i + 1) / n;
            double z = sorted.get(i);
            double cdfVal = interpolateCdf(z);
            double diff = Math.abs(fi - cdfVal);
            if (diff > maxDiff) {
                maxDiff = diff;
            }
        }
        return maxDiff;
    }

    // Piecewise-linear lookup on the reference curve
    private double interpolateCdf(double x) {
        if (x <= CURVE_X[0]) {
            return CURVE_Y[0];
        }
        for (int i = 1; i < CURVE_X.length; i++) {
            if (x <= CURVE_X[i]) {
                double x0 = CURVE_X[i - 1], x1 = CURVE_X[i];
                double y0 = CURVE_Y[i - 1], y1 = CURVE_Y[i];
                double ratio = (x1 - x0 <= 0.0) ? 0.0 : (x - x0) / (x1 - x0);
                return y0 + ratio * (y1 - y0);
            }
        }
        return CURVE_Y[CURVE_Y.length - 1];
    }

    private double reciprocalOfMean(List<Double> intervals) {
        if (intervals == null || intervals.isEmpty()) return 0.0;
        double total = 0.0;
        for (double interval : intervals) total += interval;
        double mean = total / intervals.size();
        if (mean <= 1.0) return 0.0;
        return Double.longBitsToDouble(0x73891CDE75F4ABCCL ^ 0x33065CDE75F4ABCCL) / mean;
    }

    private double twoSampleKsStatistic(List<Double> s1, List<Double> s2) {
        List<Double> l1 = new ArrayList<>(s1);
        List<Double> l2 = new ArrayList<>(s2);
        Collections.sort(l1);
        Collections.sort(l2);
        int n = l1.size();
        int m = l2.size();
        if (n == 0 || m == 0) return 1.0;

        int i = 0, j = 0;
        double maxDiff = 0.0;

        while (i < n && j < m) {
            double v1 = l1.get(i);
            double v2 = l2.get(j);
            double d = Math.min(v1, v2);
            while (i < n && l1.get(i) <= d) {
                i++;
            }
            while (j < m && l2.get(j) <= d) {
                j++;
            }
            double diff = Math.abs((double) i / n - (double) j / m);
            maxDiff = Math.max(maxDiff, diff);
        }
        while (i < n) {
            i++;
            maxDiff = Math.max(maxDiff, Math.abs((double) i / n - 1.0));
        }
        while (j < m) {
            j++;
            maxDiff = Math.max(maxDiff, Math.abs(1.0 - (double) j / m));
        }

        return maxDiff;
    }
}
