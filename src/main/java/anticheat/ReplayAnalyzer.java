package anticheat;

import anticheat.ReplayManager.ReplayAction;
import anticheat.ReplayManager.ReplayFrame;
import anticheat.ReplayManager.ReplaySession;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.ToDoubleFunction;

/**
 * Offline audit of recorded {@code .arc} replays (the files {@link ReplayManager} writes and
 * {@link ReplayManager#loadArcFile(File)} reads), behind {@code /ghost replayaudit} and
 * {@code /ghost mlexport}.
 *
 * <p>Per replay it measures the movement between consecutive frames (horizontal and upward speed
 * in blocks per tick, sharp turns, air-like frames) and counts the recorded actions, and predicts a
 * replay suspicious when any metric reaches its threshold. Actions count as alerts when their type
 * contains {@code alert} or {@code flag}, and as reach context when their type or details contain
 * {@code reach} or {@code hitbox} (case-insensitive).
 *
 * <p>Labels for the suite audit come from the file name: the name without {@code .arc} is split
 * into tokens at every character that is not a letter or digit; a token {@code clean} labels the
 * replay {@link ReplayLabel#CLEAN}, a token {@code cheat} labels it {@link ReplayLabel#CHEAT}, and
 * neither or both leave it {@link ReplayLabel#UNKNOWN}. For example {@code cheat_Steve_1700000000000.arc}
 * is a cheating replay, {@code Alex-clean-2.arc} a clean one.
 */
public class ReplayAnalyzer {

    private static final String REPLAY_EXTENSION = ".arc";
    /** Frames are captured once per server tick. */
    private static final double TICK_MILLIS = 50.0;
    /** A move longer than this between two frames is a teleport and is left out of the speeds. */
    private static final double TELEPORT_DISTANCE = 8.0;
    /** Rotation (yaw and pitch combined) within one tick that counts as a sharp turn. */
    private static final double SHARP_TURN_DEGREES = 45.0;
    /** Vertical move below which an off-ground frame neither rises nor falls. */
    private static final double HOVER_EPSILON = 0.01;

    /** Labels taken from a replay's file name. */
    public enum ReplayLabel {
        UNKNOWN,
        CLEAN,
        CHEAT
    }

    /** The metrics a replay is judged by, each with the threshold from which it counts as suspicious. */
    private enum Metric {
        MAX_HORIZONTAL_SPEED("max_horizontal_speed", 1.0, r -> r.maxHorizontalSpeed),
        MAX_VERTICAL_SPEED("max_vertical_speed", 0.7, r -> r.maxVerticalSpeed),
        SHARP_TURNS("sharp_turns", 10, r -> r.sharpTurnCount),
        AIRLIKE_FRAMES("airlike_frames", 10, r -> r.airLikeFrameCount),
        ALERT_ACTIONS("alert_actions", 1, r -> r.alertActions),
        REACH_ACTIONS("reach_actions", 3, r -> r.reachRelatedActions);

        final String key;
        final double threshold;
        final ToDoubleFunction<ReplayFileResult> value;

        Metric(String key, double threshold, ToDoubleFunction<ReplayFileResult> value) {
            this.key = key;
            this.threshold = threshold;
            this.value = value;
        }
    }

    /** Analysis of one replay file. */
    public static final class ReplayFileResult {
        public final String fileName;
        public final String playerName;
        public final int frameCount;
        public final int actionCount;
        public final int alertActions;
        /** Fastest horizontal move, blocks per tick, teleports left out. */
        public final double maxHorizontalSpeed;
        /** Fastest upward move, blocks per tick, teleports left out. */
        public final double maxVerticalSpeed;
        public final int sharpTurnCount;
        /** Off-ground frames that neither rise nor fall, following another such frame. */
        public final int airLikeFrameCount;
        public final int reachRelatedActions;
        /** The metrics that reached their thresholds. */
        public final List<String> findings;
        /** Why the replay was recorded and what its alerts said. */
        public final List<String> reasons;

        ReplayFileResult(String fileName, String playerName, int frameCount, int actionCount, int alertActions,
                         double maxHorizontalSpeed, double maxVerticalSpeed, int sharpTurnCount,
                         int airLikeFrameCount, int reachRelatedActions, List<String> reasons) {
            this.fileName = fileName;
            this.playerName = playerName;
            this.frameCount = frameCount;
            this.actionCount = actionCount;
            this.alertActions = alertActions;
            this.maxHorizontalSpeed = maxHorizontalSpeed;
            this.maxVerticalSpeed = maxVerticalSpeed;
            this.sharpTurnCount = sharpTurnCount;
            this.airLikeFrameCount = airLikeFrameCount;
            this.reachRelatedActions = reachRelatedActions;
            this.reasons = Collections.unmodifiableList(reasons);
            List<String> found = new ArrayList<>();
            for (Metric metric : Metric.values()) {
                double v = metric.value.applyAsDouble(this);
                if (v >= metric.threshold) {
                    found.add(metric.key + " " + formatPlain(v) + " >= " + formatPlain(metric.threshold));
                }
            }
            this.findings = Collections.unmodifiableList(found);
        }

        public boolean isPredictedSuspicious() {
            return !findings.isEmpty();
        }
    }

    /** A replay of the suite with its file-name label. */
    public static final class ReplayAuditEntry {
        public final ReplayFileResult report;
        public final ReplayLabel label;

        ReplayAuditEntry(ReplayFileResult report, ReplayLabel label) {
            this.report = report;
            this.label = label;
        }

        /** How the prediction compares with the label. */
        public String outcome() {
            if (label == ReplayLabel.UNKNOWN) {
                return "unlabeled";
            }
            boolean suspicious = report.isPredictedSuspicious();
            if (label == ReplayLabel.CHEAT) {
                return suspicious ? "true_positive" : "false_negative";
            }
            return suspicious ? "false_positive" : "true_negative";
        }
    }

    /** The best threshold found for one metric over the labeled replays. */
    public static final class ThresholdRecommendation {
        public final String metric;
        public final double threshold;
        public final double precision;
        public final double recall;
        public final double f1;
        public final int falsePositives;
        public final int falseNegatives;

        ThresholdRecommendation(String metric, double threshold, double precision, double recall, double f1,
                                int falsePositives, int falseNegatives) {
            this.metric = metric;
            this.threshold = threshold;
            this.precision = precision;
            this.recall = recall;
            this.f1 = f1;
            this.falsePositives = falsePositives;
            this.falseNegatives = falseNegatives;
        }
    }

    /** Analysis of every replay in a folder against the labels in their file names. */
    public static final class ReplayAuditReport {
        public final int totalFiles;
        public final int labeled;
        public final int unlabeled;
        public final int expectedClean;
        public final int expectedSuspicious;
        public final int truePositive;
        public final int falsePositive;
        public final int falseNegative;
        public final int trueNegative;
        public final List<ReplayAuditEntry> entries;
        public final List<ThresholdRecommendation> recommendations;

        ReplayAuditReport(List<ReplayAuditEntry> entries, List<ThresholdRecommendation> recommendations) {
            int clean = 0;
            int cheat = 0;
            int tp = 0;
            int fp = 0;
            int fn = 0;
            int tn = 0;
            for (ReplayAuditEntry entry : entries) {
                if (entry.label == ReplayLabel.UNKNOWN) {
                    continue;
                }
                boolean suspicious = entry.report.isPredictedSuspicious();
                if (entry.label == ReplayLabel.CHEAT) {
                    cheat++;
                    if (suspicious) tp++; else fn++;
                } else {
                    clean++;
                    if (suspicious) fp++; else tn++;
                }
            }
            this.totalFiles = entries.size();
            this.labeled = clean + cheat;
            this.unlabeled = entries.size() - clean - cheat;
            this.expectedClean = clean;
            this.expectedSuspicious = cheat;
            this.truePositive = tp;
            this.falsePositive = fp;
            this.falseNegative = fn;
            this.trueNegative = tn;
            this.entries = Collections.unmodifiableList(entries);
            this.recommendations = Collections.unmodifiableList(recommendations);
        }

        /** Share of replays predicted suspicious that are labeled cheat; 0 when none is predicted. */
        public double precision() {
            return ratio(truePositive, truePositive + falsePositive);
        }

        /** Share of replays labeled cheat that are predicted suspicious; 0 when none is labeled cheat. */
        public double recall() {
            return ratio(truePositive, truePositive + falseNegative);
        }
    }

    /** Movement between two consecutive frames. */
    private static final class Step {
        final long dtMillis;
        final double dx;
        final double dy;
        final double dz;
        final double horizontalSpeed;
        final double verticalSpeed;
        final double yawDelta;
        final double pitchDelta;
        final boolean teleport;
        final boolean sharpTurn;
        final boolean hover;

        Step(ReplayFrame prev, ReplayFrame cur) {
            this.dtMillis = cur.time - prev.time;
            // Frames are one tick apart; a longer gap (lag) spreads the move over the ticks it took.
            int ticks = (int) Math.max(1L, Math.round(dtMillis / TICK_MILLIS));
            this.dx = cur.x - prev.x;
            this.dy = cur.y - prev.y;
            this.dz = cur.z - prev.z;
            this.horizontalSpeed = Math.hypot(dx, dz) / ticks;
            this.verticalSpeed = dy / ticks;
            this.yawDelta = wrapDegrees(cur.yaw - prev.yaw);
            this.pitchDelta = cur.pitch - prev.pitch;
            this.teleport = Math.sqrt(dx * dx + dy * dy + dz * dz) > TELEPORT_DISTANCE;
            this.sharpTurn = Math.hypot(yawDelta, pitchDelta) >= SHARP_TURN_DEGREES;
            this.hover = !cur.ground && !teleport && Math.abs(dy) < HOVER_EPSILON;
        }
    }

    /** Reads one replay and measures it. */
    public ReplayFileResult analyze(File file) throws IOException {
        ReplaySession session = ReplayManager.loadArcFile(file);
        List<ReplayFrame> frames = session.getFrames();

        double maxHorizontal = 0;
        double maxVertical = 0;
        int sharpTurns = 0;
        int airLike = 0;
        boolean previousHover = false;
        for (int i = 1; i < frames.size(); i++) {
            Step step = new Step(frames.get(i - 1), frames.get(i));
            if (!step.teleport) {
                maxHorizontal = Math.max(maxHorizontal, step.horizontalSpeed);
                maxVertical = Math.max(maxVertical, step.verticalSpeed);
            }
            if (step.sharpTurn) {
                sharpTurns++;
            }
            // Vanilla gravity allows one such frame at a jump's peak; a second in a row is air-like.
            if (step.hover && previousHover) {
                airLike++;
            }
            previousHover = step.hover;
        }

        Set<String> reasons = new LinkedHashSet<>();
        if (session.getReason() != null && !session.getReason().isBlank()) {
            reasons.add(session.getReason());
        }
        int alerts = 0;
        int reach = 0;
        for (ReplayAction action : session.getActions()) {
            String type = action.type != null ? action.type.toLowerCase(Locale.ROOT) : "";
            String details = action.details != null ? action.details : "";
            if (type.contains("alert") || type.contains("flag")) {
                alerts++;
                if (!details.isBlank()) {
                    reasons.add(details);
                }
            }
            String text = type + " " + details.toLowerCase(Locale.ROOT);
            if (text.contains("reach") || text.contains("hitbox")) {
                reach++;
            }
        }

        return new ReplayFileResult(file.getName(), session.getPlayerName(), frames.size(),
            session.getActions().size(), alerts, maxHorizontal, maxVertical, sharpTurns, airLike, reach,
            new ArrayList<>(reasons));
    }

    /**
     * Analyzes every {@code .arc} file in the folder (sorted by name), compares the predictions with
     * the file-name labels and sweeps each metric for the threshold with the best F1. Files that
     * cannot be read as replays (for example one still being written) are left out.
     */
    public ReplayAuditReport analyzeDirectory(File folder) throws IOException {
        List<ReplayAuditEntry> entries = new ArrayList<>();
        for (File file : listReplays(folder)) {
            ReplayFileResult result;
            try {
                result = analyze(file);
            } catch (IOException ex) {
                continue;
            }
            entries.add(new ReplayAuditEntry(result, labelOf(file.getName())));
        }

        List<ThresholdRecommendation> recommendations = new ArrayList<>();
        for (Metric metric : Metric.values()) {
            ThresholdRecommendation rec = sweep(metric, entries);
            if (rec != null) {
                recommendations.add(rec);
            }
        }
        return new ReplayAuditReport(entries, recommendations);
    }

    /**
     * Writes one CSV row per replay in the folder: {@code file, player, label, predicted_suspicious,
     * outcome, frames, actions, alert_actions, max_horizontal_speed, max_vertical_speed, sharp_turns,
     * airlike_frames, reach_actions, findings, reasons} (findings and reasons joined by {@code "; "}).
     */
    public File exportDataset(File folder, File output) throws IOException {
        ReplayAuditReport report = analyzeDirectory(folder);
        try (BufferedWriter out = Files.newBufferedWriter(output.toPath(), StandardCharsets.UTF_8)) {
            out.write("file,player,label,predicted_suspicious,outcome,frames,actions,alert_actions,"
                + "max_horizontal_speed,max_vertical_speed,sharp_turns,airlike_frames,reach_actions,findings,reasons");
            out.newLine();
            for (ReplayAuditEntry entry : report.entries) {
                ReplayFileResult r = entry.report;
                out.write(String.join(",",
                    csv(r.fileName),
                    csv(r.playerName),
                    entry.label.name().toLowerCase(Locale.ROOT),
                    String.valueOf(r.isPredictedSuspicious()),
                    entry.outcome(),
                    String.valueOf(r.frameCount),
                    String.valueOf(r.actionCount),
                    String.valueOf(r.alertActions),
                    formatNumber(r.maxHorizontalSpeed),
                    formatNumber(r.maxVerticalSpeed),
                    String.valueOf(r.sharpTurnCount),
                    String.valueOf(r.airLikeFrameCount),
                    String.valueOf(r.reachRelatedActions),
                    csv(String.join("; ", r.findings)),
                    csv(String.join("; ", r.reasons))));
                out.newLine();
            }
        }
        return output;
    }

    /**
     * Writes one CSV row per frame step of every readable replay in the folder, as training data:
     * {@code file, player, label, frame, dt_ms, dx, dy, dz, horizontal_speed, vertical_speed, yaw,
     * pitch, yaw_delta, pitch_delta, on_ground, sneaking, sprinting, velocity_x, velocity_y,
     * velocity_z, teleport, sharp_turn, hover, alerts_so_far}. The label comes from the file name;
     * {@code alerts_so_far} counts the replay's alert actions up to the frame's time.
     */
    public File exportMlTrainingData(File folder, File output) throws IOException {
        try (BufferedWriter out = Files.newBufferedWriter(output.toPath(), StandardCharsets.UTF_8)) {
            out.write("file,player,label,frame,dt_ms,dx,dy,dz,horizontal_speed,vertical_speed,yaw,pitch,"
                + "yaw_delta,pitch_delta,on_ground,sneaking,sprinting,velocity_x,velocity_y,velocity_z,"
                + "teleport,sharp_turn,hover,alerts_so_far");
            out.newLine();
            for (File file : listReplays(folder)) {
                ReplaySession session;
                try {
                    session = ReplayManager.loadArcFile(file);
                } catch (IOException ex) {
                    continue;
                }
                String name = csv(file.getName());
                String player = csv(session.getPlayerName());
                String label = labelOf(file.getName()).name().toLowerCase(Locale.ROOT);
                List<Long> alertTimes = new ArrayList<>();
                for (ReplayAction action : session.getActions()) {
                    String type = action.type != null ? action.type.toLowerCase(Locale.ROOT) : "";
                    if (type.contains("alert") || type.contains("flag")) {
                        alertTimes.add(action.time);
                    }
                }
                Collections.sort(alertTimes);
                List<ReplayFrame> frames = session.getFrames();
                int alertIndex = 0;
                for (int i = 1; i < frames.size(); i++) {
                    ReplayFrame cur = frames.get(i);
                    Step step = new Step(frames.get(i - 1), cur);
                    while (alertIndex < alertTimes.size() && alertTimes.get(alertIndex) <= cur.time) {
                        alertIndex++;
                    }
                    out.write(String.join(",",
                        name,
                        player,
                        label,
                        String.valueOf(i),
                        String.valueOf(step.dtMillis),
                        formatNumber(step.dx),
                        formatNumber(step.dy),
                        formatNumber(step.dz),
                        formatNumber(step.horizontalSpeed),
                        formatNumber(step.verticalSpeed),
                        formatNumber(cur.yaw),
                        formatNumber(cur.pitch),
                        formatNumber(step.yawDelta),
                        formatNumber(step.pitchDelta),
                        String.valueOf(cur.ground),
                        String.valueOf(cur.sneak),
                        String.valueOf(cur.sprint),
                        formatNumber(cur.vx),
                        formatNumber(cur.vy),
                        formatNumber(cur.vz),
                        String.valueOf(step.teleport),
                        String.valueOf(step.sharpTurn),
                        String.valueOf(step.hover),
                        String.valueOf(alertIndex)));
                    out.newLine();
                }
            }
        }
        return output;
    }

    /**
     * Tries every value the labeled replays reach for the metric as a threshold ({@code value >=
     * threshold} predicts suspicious) and returns the one with the best F1, fewer false positives
     * breaking ties; null when no replay is labeled cheat or no threshold catches one.
     */
    private static ThresholdRecommendation sweep(Metric metric, List<ReplayAuditEntry> entries) {
        List<Double> candidates = new ArrayList<>();
        boolean anyCheat = false;
        for (ReplayAuditEntry entry : entries) {
            if (entry.label == ReplayLabel.UNKNOWN) {
                continue;
            }
            anyCheat |= entry.label == ReplayLabel.CHEAT;
            // Rounded down to three decimals, so the printed threshold is the one that was scored.
            double v = Math.floor(metric.value.applyAsDouble(entry.report) * 1000.0) / 1000.0;
            if (v > 0 && !candidates.contains(v)) {
                candidates.add(v);
            }
        }
        if (!anyCheat) {
            return null;
        }
        ThresholdRecommendation best = null;
        for (double threshold : candidates) {
            int tp = 0;
            int fp = 0;
            int fn = 0;
            for (ReplayAuditEntry entry : entries) {
                if (entry.label == ReplayLabel.UNKNOWN) {
                    continue;
                }
                boolean suspicious = metric.value.applyAsDouble(entry.report) >= threshold;
                if (entry.label == ReplayLabel.CHEAT) {
                    if (suspicious) tp++; else fn++;
                } else if (suspicious) {
                    fp++;
                }
            }
            double precision = ratio(tp, tp + fp);
            double recall = ratio(tp, tp + fn);
            double f1 = precision + recall > 0 ? 2 * precision * recall / (precision + recall) : 0;
            if (f1 <= 0) {
                continue;
            }
            if (best == null || f1 > best.f1 || (f1 == best.f1 && fp < best.falsePositives)) {
                best = new ThresholdRecommendation(metric.key, threshold, precision, recall, f1, fp, fn);
            }
        }
        return best;
    }

    private static List<File> listReplays(File folder) throws IOException {
        File[] files = folder.listFiles((dir, name) -> name.toLowerCase(Locale.ROOT).endsWith(REPLAY_EXTENSION));
        if (files == null) {
            throw new IOException("cannot list " + folder.getPath());
        }
        List<File> list = new ArrayList<>(Arrays.asList(files));
        list.removeIf(f -> !f.isFile());
        list.sort(Comparator.comparing(File::getName));
        return list;
    }

    /** The label in a replay's file name (see the class comment). */
    private static ReplayLabel labelOf(String fileName) {
        String base = fileName.toLowerCase(Locale.ROOT);
        if (base.endsWith(REPLAY_EXTENSION)) {
            base = base.substring(0, base.length() - REPLAY_EXTENSION.length());
        }
        boolean clean = false;
        boolean cheat = false;
        for (String token : base.split("[^a-z0-9]+")) {
            clean |= token.equals("clean");
            cheat |= token.equals("cheat");
        }
        if (clean == cheat) {
            return ReplayLabel.UNKNOWN;
        }
        return clean ? ReplayLabel.CLEAN : ReplayLabel.CHEAT;
    }

    private static double ratio(int part, int whole) {
        return whole > 0 ? (double) part / whole : 0.0;
    }

    // Wraps an angle difference into [-180, 180)
    private static double wrapDegrees(double degrees) {
        double d = degrees % 360.0;
        if (d >= 180.0) {
            d -= 360.0;
        }
        if (d < -180.0) {
            d += 360.0;
        }
        return d;
    }

    private static String formatNumber(double value) {
        return String.format(Locale.ROOT, "%.4f", value);
    }

    /** Whole numbers without decimals, others with three. */
    private static String formatPlain(double value) {
        if (value == Math.rint(value) && Math.abs(value) < 1.0e9) {
            return String.valueOf((long) value);
        }
        return String.format(Locale.ROOT, "%.3f", value);
    }

    /** Quotes a CSV field when it holds a comma, quote or line break. */
    private static String csv(String value) {
        if (value == null) {
            return "";
        }
        if (value.indexOf(',') < 0 && value.indexOf('"') < 0 && value.indexOf('\n') < 0 && value.indexOf('\r') < 0) {
            return value;
        }
        return '"' + value.replace("\"", "\"\"") + '"';
    }
}
