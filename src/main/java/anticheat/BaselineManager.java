package anticheat;

import com.alpha.ghostac.Main;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Tracks behavioural baselines per player and detects profile shifts.
 */
public class BaselineManager {

    private final Main plugin;

    // UUID -> baseline metrics
    private final Map<UUID, Baseline> baselines;
    private final Map<UUID, Session> sessions;

    private final File dataFile;
    private FileConfiguration baselineConfig;

    private static double lastSample;

    // Minimum samples for reliable baseline
    private static final int MIN_SAMPLES = 10;

    // Encoded metric names and messages
    private static final String[] metricNames;

    static {
        metricNames = new String[] {
                new String(decode54(""), StandardCharsets.UTF_8),
                new String(decode54(""), StandardCharsets.UTF_8),
                new String(decode54(""), StandardCharsets.UTF_8),
                new String(decode54(""), StandardCharsets.UTF_8),
                new String(decode54(""), StandardCharsets.UTF_8),
                new String(decode54(""), StandardCharsets.UTF_8),
                new String(decode54(""), StandardCharsets.UTF_8),
                new String(decode54(""), StandardCharsets.UTF_8),
                new String(decode54(""), StandardCharsets.UTF_8)
        };
    }

    public BaselineManager(Main plugin) {
        this.plugin = plugin;
        this.baselines = new ConcurrentHashMap<>();
        this.sessions = new ConcurrentHashMap<>();
        this.dataFile = PluginFiles.dataFile(plugin, "behavioral_baseline.yml");
        loadBaselines();
    }

    /**
     * Called when player joins - starts a new session, keeps the stored baseline.
     */
    public void onPlayerJoin(Player player) {
        UUID uuid = player.getUniqueId();

        // Always start a fresh in-memory session.
        Session session = new Session();
        sessions.put(uuid, session);

        Baseline baseline = baselines.get(uuid);

        // Baseline is already loaded from the data file at startup, just note it
        if (baseline != null && baseline.hasEnoughData()) {
            plugin.getLogger().info("Loaded behavioral baseline for " + player.getName());
        }
    }

    /**
     * Called when player quits - save current session to baseline.
     */
    public void onPlayerQuit(Player player) {
        UUID uuid = player.getUniqueId();

        // Merge session data into baseline before clearing
        Session session = sessions.remove(uuid);
        if (session != null && session.hasEnoughData()) {
            mergeSession(uuid, session);
        }
    }

    public void recordCpsSample(Player player, int cps) {
        Session session = sessions.get(player.getUniqueId());
        if (session != null) {
            session.addCpsSample(cps);
            evaluateMetric(player, metricNames[0], cps);
        }
    }

    public void recordRotationSample(Player player, float yawDelta, float pitchDelta) {
        Session session = sessions.get(player.getUniqueId());
        if (session != null) {
            session.addRotationSample(yawDelta, pitchDelta);
        }
    }

    public void recordMoveSample(Player player, double horizontalDistance) {
        Session session = sessions.get(player.getUniqueId());
        if (session != null) {
            session.addMoveSample(horizontalDistance);
        }
    }

    public void recordAccuracySample(Player player, double accuracy) {
        Session session = sessions.get(player.getUniqueId());
        if (session != null) {
            session.addAccuracySample(accuracy);
            evaluateMetric(player, metricNames[1], accuracy);
        }
    }

    public void recordPlaceInterval(Player player, long delta) {
        Session session = sessions.get(player.getUniqueId());
        if (session != null) {
            session.addPlaceInterval(delta);
            evaluateMetric(player, metricNames[2], delta);
        }
    }

    public void recordBreakDelta(Player player, long delta) {
        Session session = sessions.get(player.getUniqueId());
        if (session != null) {
            session.addBreakDelta(delta);
            evaluateMetric(player, metricNames[3], delta);
        }
    }

    private void evaluateMetric(Player player, String metric, double currentValue) {
        UUID uuid = player.getUniqueId();
        Baseline baseline = baselines.get(uuid);

        if (baseline == null || !baseline.hasEnoughData()) {
            return;
        }

        Session session = sessions.get(uuid);
        if (session == null || !session.hasEnoughData()) {
            return;
        }

        if (metricNames[0].equals(metric)) {
            if (baseline.getAvgCps() < Double.longBitsToDouble(0xFAD61D9551D7FEBEL ^ 0xBAD61D9551D7FEBEL))
                return;
        }

        PlayerData data = plugin.getData(player);
        if (data == null)
            return;
        if (data.isLagSpiking())
            return;
        if (data.isMobile())
            return;

        double zScore = computeZScore(currentValue, baseline, metric);

        if (zScore > Double.longBitsToDouble(0x4ADEB86AC6AA0D38L ^ 0xAC6B86AC6AA0D38L)) {
            String signal = "profile-shift-" + metric;
            double signalStrength = Double.longBitsToDouble(0x21F7C7D259FB7150L ^ 0x61F7C7D259FB7150L); // Upper cap
            signalStrength = Math.min(signalStrength,
                    zScore / Double.longBitsToDouble(0x3AAC0F6D45B99A6BL ^ 0x7AB40F6D45B99A6BL));
            data.registerSignal(signal, signalStrength, System.currentTimeMillis());

            String key = "ProfileShift_" + metric;
            data.incrementBuffer(key, Double.longBitsToDouble(0xDC2E627072363B24L ^ 0xE3F8041614505D42L));

            if (data.getBuffer(key) > Double.longBitsToDouble(0xBCBF9CA0CB03E585L ^ 0xFC979CA0CB03E585L)) {
                double baselineValue = baselineMean(baseline, metric);
                Double zScoreBoxed = zScore;
                plugin.sendAlert(player, metricNames[4],
                        String.format(metricNames[5], metric, currentValue, baselineValue, zScoreBoxed),
                        null);
                data.setBuffer(key, Double.longBitsToDouble(0xE2D4430C1BF13104L ^ 0xA2C4430C1BF13104L));
            }
        } else {
            data.decrementBuffer("ProfileShift_" + metric, Double.longBitsToDouble(0xDE74D156529C2463L ^ 0xE1A4D156529C2463L));
        }
    }

    /**
     * Calculate z-score for current value vs baseline.
     */
    private double computeZScore(double currentValue, Baseline baseline, String metric) {
        double mean = baselineMean(baseline, metric);
        double stddev = baselineStdDev(baseline, metric);

        if (stddev < Double.longBitsToDouble(0x2678FF2DD780B55FL ^ 0x19289D6005711CA3L)) {
            stddev = Double.longBitsToDouble(0xB15A6B3B7714AFF2L ^ 0x8E0A0976A5E5060EL); // Avoid division by zero / scaling issues
        }

        return Math.abs(currentValue - mean) / stddev;
    }

    private double baselineMean(Baseline baseline, String metric) {
        if (metric.equals(metricNames[0])) {
            return baseline.getAvgCps();
        }
        if (metric.equals(metricNames[1])) {
            return baseline.getAvgAccuracy();
        }
        if (metric.equals(metricNames[2])) {
            return baseline.getAvgPlaceInterval();
        }
        if (metric.equals(metricNames[3])) {
            return baseline.getAvgBreakDelta();
        }
        if (metric.equals(metricNames[6])) {
            return baseline.getAvgRotation();
        }
        return 0.0;
    }

    private double baselineStdDev(Baseline baseline, String metric) {
        if (metric.equals(metricNames[0])) {
            return Math.sqrt(baseline.getCpsVariance());
        }
        if (metric.equals(metricNames[1])) {
            return Math.sqrt(baseline.getAccuracyVariance());
        }
        if (metric.equals(metricNames[2])) {
            return Math.sqrt(baseline.getPlaceIntervalVariance());
        }
        if (metric.equals(metricNames[3])) {
            return Math.sqrt(baseline.getBreakDeltaVariance());
        }
        if (metric.equals(metricNames[6])) {
            return Math.sqrt(baseline.getRotationVariance());
        }
        return 1.0;
    }

    private void mergeSession(UUID uuid, Session session) {
        Baseline existing = baselines.get(uuid);
        Baseline newBaseline;

        if (existing == null) {
            newBaseline = Baseline.fromSession(session);
        } else {
            // Merge using weighted average
            newBaseline = Baseline.merge(existing, session);
        }

        baselines.put(uuid, newBaseline);
        saveBaseline(uuid, newBaseline);
    }

    private synchronized void loadBaselines() {
        if (!dataFile.exists()) {
            try {
                dataFile.createNewFile();
            } catch (IOException e) {
                plugin.getLogger().warning(metricNames[7]);
                return;
            }
        }

        baselineConfig = YamlConfiguration.loadConfiguration(dataFile);

        for (String uuidStr : baselineConfig.getKeys(false)) {
            try {
                UUID uuid = UUID.fromString(uuidStr);
                Baseline baseline = Baseline.fromConfig(baselineConfig, uuidStr);
                if (baseline.hasEnoughData()) {
                    baselines.put(uuid, baseline);
                }
            } catch (IllegalArgumentException ignored) {}
        }
    }

    private synchronized void saveBaseline(UUID uuid, Baseline baseline) {
        String path = uuid.toString();

        baselineConfig.set(path + ".avgCps", baseline.getAvgCps());

        baselineConfig.set(path + ".cpsVariance", baseline.getCpsVariance());

        baselineConfig.set(path + ".avgRotation", baseline.getAvgRotation());

        baselineConfig.set(path + ".rotationVariance", baseline.getRotationVariance());

        baselineConfig.set(path + ".moveVariance", baseline.getMoveVariance());

        baselineConfig.set(path + ".avgAccuracy", baseline.getAvgAccuracy());

        baselineConfig.set(path + ".accuracyVariance", baseline.getAccuracyVariance());

        baselineConfig.set(path + ".avgPlaceInterval", baseline.getAvgPlaceInterval());

        baselineConfig.set(path + ".placeIntervalVariance", baseline.getPlaceIntervalVariance());

        baselineConfig.set(path + ".avgBreakDelta", baseline.getAvgBreakDelta());

        baselineConfig.set(path + ".breakDeltaVariance", baseline.getBreakDeltaVariance());

        baselineConfig.set(path + ".samples", baseline.getSampleCount());

        baselineConfig.set(path + ".lastUpdate", System.currentTimeMillis());

        try {
            baselineConfig.save(dataFile);
        } catch (IOException e) {
            plugin.getLogger().warning(metricNames[8]);
        }
    }

    public Baseline getBaseline(UUID uuid) {
        return baselines.get(uuid);
    }

    public Session getCurrentSession(UUID uuid) {
        return sessions.get(uuid);
    }

    public void cleanup(UUID uuid) {
        Session session = sessions.remove(uuid);
        if (session != null && session.hasEnoughData()) {
            mergeSession(uuid, session);
        }
    }

    // --- Baseline data class ---
    public static class Baseline {
        private final double avgCps;
        private final double cpsVariance;
        private final double avgRotation;
        private final double rotationVariance;
        private final double moveVariance;
        private final double avgAccuracy;
        private final double accuracyVariance;
        private final double avgPlaceInterval;
        private final double placeIntervalVariance;
        private final double avgBreakDelta;
        private final double breakDeltaVariance;
        private final int sampleCount;

        public Baseline(double avgCps, double cpsVariance,
                double avgRotation, double rotationVariance,
                double moveVariance, double avgAccuracy,
                double accuracyVariance, double avgPlaceInterval,
                double placeIntervalVariance, double avgBreakDelta,
                double breakDeltaVariance, int sampleCount) {
            this.avgCps = avgCps;

            this.cpsVariance = cpsVariance;

            this.avgRotation = avgRotation;

            this.rotationVariance = rotationVariance;

            this.moveVariance = moveVariance;

            this.avgAccuracy = avgAccuracy;

            this.accuracyVariance = accuracyVariance;

            this.avgPlaceInterval = avgPlaceInterval;

            this.placeIntervalVariance = placeIntervalVariance;

            this.avgBreakDelta = avgBreakDelta;

            this.breakDeltaVariance = breakDeltaVariance;

            this.sampleCount = sampleCount;
        }

        public boolean hasEnoughData() {
            return sampleCount >= MIN_SAMPLES;
        }

        public static Baseline fromSession(Session session) {
            // A metric the session has no samples of keeps the built-in default.
            return merge(fromConfig(new YamlConfiguration(), ""), session);
        }

        public static Baseline merge(Baseline existing, Session session) {
            int newSamples = session.getTotalSamples();

            int totalSamples = existing.sampleCount + newSamples;
            double weightOld = (double) existing.sampleCount / totalSamples;

            double weightNew = (double) newSamples / totalSamples;

            double newAvgCps = blend(session.cpsSamples, existing.avgCps,
                    session.getAvgCps(), weightOld, weightNew);
            double newCpsVariance = blend(session.cpsSamples, existing.cpsVariance,
                    session.getCpsVariance(), weightOld, weightNew);

            double newAvgRotation = blend(session.yawSamples, existing.avgRotation,
                    session.getAvgRotation(), weightOld, weightNew);
            double newRotationVariance = blend(session.yawSamples, existing.rotationVariance,
                    session.getRotationVariance(), weightOld, weightNew);

            double newMoveVariance = blend(session.moveSamples, existing.moveVariance,
                    session.getMoveVariance(), weightOld, weightNew);

            double newAvgAccuracy = blend(session.accuracySamples, existing.avgAccuracy,
                    session.getAvgAccuracy(), weightOld, weightNew);
            double newAccuracyVariance = blend(session.accuracySamples, existing.accuracyVariance,
                    session.getAccuracyVariance(), weightOld, weightNew);

            double newAvgPlaceInterval = blend(session.placeIntervals, existing.avgPlaceInterval,
                    session.getAvgPlaceInterval(), weightOld, weightNew);
            double newPlaceIntervalVariance = blend(session.placeIntervals, existing.placeIntervalVariance,
                    session.getPlaceIntervalVariance(), weightOld, weightNew);
            double newAvgBreakDelta = blend(session.breakDeltas, existing.avgBreakDelta,
                    session.getAvgBreakDelta(), weightOld, weightNew);
            double newBreakDeltaVariance = blend(session.breakDeltas, existing.breakDeltaVariance,
                    session.getBreakDeltaVariance(), weightOld, weightNew);

            return new Baseline(newAvgCps, newCpsVariance, newAvgRotation, newRotationVariance,
                    newMoveVariance, newAvgAccuracy, newAccuracyVariance,
                    newAvgPlaceInterval, newPlaceIntervalVariance,
                    newAvgBreakDelta, newBreakDeltaVariance, totalSamples);
        }

        // The weighted mean of the old and the session's value; a metric the session has no samples
        // of keeps the old value.
        private static double blend(List<?> samples, double old, double fresh, double weightOld,
                double weightNew) {
            return samples.isEmpty() ? old : old * weightOld + fresh * weightNew;
        }

        public static Baseline fromConfig(FileConfiguration config, String path) {
            return new Baseline(
                    config.getDouble(path + ".avgCps", Double.longBitsToDouble(0xB3A668D7550D367FL ^ 0xF3BE68D7550D367FL)),
                    config.getDouble(path + ".cpsVariance", Double.longBitsToDouble(0x0BD5BAA8FE09FAF4L ^ 0x4BC5BAA8FE09FAF4L)),
                    config.getDouble(path + ".avgRotation", Double.longBitsToDouble(0xBBE1845701819C7FL ^ 0xFBCF845701819C7FL)),
                    config.getDouble(path + ".rotationVariance", Double.longBitsToDouble(0x3B64597B936C9D2CL ^ 0x7B5D597B936C9D2CL)),
                    config.getDouble(path + ".moveVariance", Double.longBitsToDouble(0x4D38D83BFA3DEB60L ^ 0x728141A263A472FAL)),
                    config.getDouble(path + ".avgAccuracy", Double.longBitsToDouble(0xE207C5FA412BCF57L ^ 0xDDE1A39C274DA931L)),
                    config.getDouble(path + ".accuracyVariance", Double.longBitsToDouble(0xC9ABCE68B0E17062L ^ 0xF60257F12978E9F8L)),
                    config.getDouble(path + ".avgPlaceInterval", Double.longBitsToDouble(0x3BB3AB42F13BAAEBL ^ 0x7BD16B42F13BAAEBL)),
                    config.getDouble(path + ".placeIntervalVariance", Double.longBitsToDouble(0x044FC7D10818E8BDL ^ 0x4436C7D10818E8BDL)),
                    config.getDouble(path + ".avgBreakDelta", Double.longBitsToDouble(0xD954B58AEAB6913AL ^ 0x993BF58AEAB6913AL)),
                    config.getDouble(path + ".breakDeltaVariance", Double.longBitsToDouble(0xAE5A524B75B5C017L ^ 0xEED6724B75B5C017L)),
                    config.getInt(path + ".samples", 0));
        }

        public double getAvgCps() {
            return avgCps;
        }

        public double getCpsVariance() {
            return cpsVariance;
        }

        public double getAvgRotation() {
            return avgRotation;
        }

        public double getRotationVariance() {
            return rotationVariance;
        }

        public double getMoveVariance() {
            return moveVariance;
        }

        public double getAvgAccuracy() {
            return avgAccuracy;
        }

        public double getAccuracyVariance() {
            return accuracyVariance;
        }

        public double getAvgPlaceInterval() {
            return avgPlaceInterval;
        }

        public double getPlaceIntervalVariance() {
            return placeIntervalVariance;
        }

        public double getAvgBreakDelta() {
            return avgBreakDelta;
        }

        public double getBreakDeltaVariance() {
            return breakDeltaVariance;
        }

        public int getSampleCount() {
            return sampleCount;
        }
    }

    // --- Session class ---
    public static class Session {
        private final List<Integer> cpsSamples;
        private final List<Double> yawSamples;
        private final List<Double> pitchSamples;
        private final List<Double> moveSamples;
        private final List<Double> accuracySamples;
        private final List<Long> placeIntervals;
        private final List<Long> breakDeltas;

        public Session() {
            this.cpsSamples = new ArrayList<>();

            this.yawSamples = new ArrayList<>();

            this.pitchSamples = new ArrayList<>();

            this.moveSamples = new ArrayList<>();

            this.accuracySamples = new ArrayList<>();

            this.placeIntervals = new ArrayList<>();

            this.breakDeltas = new ArrayList<>();
        }

        public void addCpsSample(int cps) {
            cpsSamples.add(cps);

            if (cpsSamples.size() > 100)
                cpsSamples.remove(0);
        }

        public void addRotationSample(float yawDelta, float pitchDelta) {
            yawSamples.add((double) yawDelta);

            pitchSamples.add((double) pitchDelta);

            if (yawSamples.size() > 100) {
                yawSamples.remove(0);
                pitchSamples.remove(0);
            }
        }

        public void addMoveSample(double distance) {
            moveSamples.add(distance);

            if (moveSamples.size() > 100)
                moveSamples.remove(0);
        }

        public void addAccuracySample(double accuracy) {
            accuracySamples.add(accuracy);

            if (accuracySamples.size() > 50)
                accuracySamples.remove(0);
        }

        public void addPlaceInterval(long delta) {
            placeIntervals.add(delta);

            if (placeIntervals.size() > 100)
                placeIntervals.remove(0);
        }

        public void addBreakDelta(long delta) {
            breakDeltas.add(delta);

            if (breakDeltas.size() > 100)
                breakDeltas.remove(0);
        }

        public boolean hasEnoughData() {
            return cpsSamples.size() >= MIN_SAMPLES ||
                    yawSamples.size() >= MIN_SAMPLES ||
                    placeIntervals.size() >= MIN_SAMPLES ||
                    breakDeltas.size() >= MIN_SAMPLES;
        }

        public double getAvgCps() {
            return cpsSamples.stream().mapToInt(Integer::intValue).average().orElse(Double.longBitsToDouble(0x85AC60330FF01A72L ^ 0xC5B460330FF01A72L));
        }

        public double getCpsVariance() {
            return RotationMath.variance(cpsSamples.stream().mapToDouble(Integer::doubleValue).toArray());
        }

        public double getAvgRotation() {
            double avgYaw = yawSamples.stream().mapToDouble(Double::doubleValue).average().orElse(Double.longBitsToDouble(0L));
            double avgPitch = pitchSamples.stream().mapToDouble(Double::doubleValue).average().orElse(Double.longBitsToDouble(0L));

            return (avgYaw + avgPitch) / Double.longBitsToDouble(0x21BB7E43F8412DF8L ^ 0x61BB7E43F8412DF8L);
        }

        public double getRotationVariance() {
            double yawVar = RotationMath
                    .variance(yawSamples.stream().mapToDouble(Double::doubleValue).toArray());
            double pitchVar = RotationMath
                    .variance(pitchSamples.stream().mapToDouble(Double::doubleValue).toArray());

            return (yawVar + pitchVar) / Double.longBitsToDouble(0x97EF1FA2A4C21406L ^ 0xD7EF1FA2A4C21406L);
        }

        public double getMoveVariance() {
            return RotationMath.variance(moveSamples.stream().mapToDouble(Double::doubleValue).toArray());
        }

        public double getAvgAccuracy() {
            return accuracySamples.stream().mapToDouble(Double::doubleValue).average()
                    .orElse(Double.longBitsToDouble(0x71015640E60CE025L ^ 0x4EE73026806A8643L));
        }

        public double getAccuracyVariance() {
            return RotationMath.variance(accuracySamples.stream().mapToDouble(Double::doubleValue).toArray());
        }

        public double getAvgPlaceInterval() {
            return placeIntervals.stream().mapToLong(Long::longValue).average()
                    .orElse(Double.longBitsToDouble(0xD9C8192CC99C6182L ^ 0x99AAD92CC99C6182L));
        }

        public double getPlaceIntervalVariance() {
            return RotationMath.variance(placeIntervals);
        }

        public double getAvgBreakDelta() {
            return breakDeltas.stream().mapToLong(Long::longValue).average()
                    .orElse(Double.longBitsToDouble(0xB36557BFF70514EAL ^ 0xF30A17BFF70514EAL));
        }

        public double getBreakDeltaVariance() {
            return RotationMath.variance(breakDeltas);
        }

        public int getTotalSamples() {
            return cpsSamples.size() + yawSamples.size() + moveSamples.size() +
                    accuracySamples.size() + placeIntervals.size() + breakDeltas.size();
        }
    }

    private static byte[] decode54(String s) {
        byte[] b = Base64.getDecoder().decode(s);
        int len = b.length;
        byte[] k = new byte[16];
        int seed = 259073644;
        for (int i = 0; i < 16; i++) {
            seed = seed * 1103515245 + 12345;
            k[i] = (byte) (seed >>> 24);
        }
        for (int i = 0; i < len; i++) {
            b[i] = (byte) (b[i] ^ k[i % 16]);
        }
        return b;
    }
}
