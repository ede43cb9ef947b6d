package anticheat;

import com.alpha.ghostac.Main;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class MovementListener4 implements Listener {

    private final Main plugin;
    private final Map<UUID, PathTracker> paths = new ConcurrentHashMap<>();
    private final Map<UUID, Deque<RotationTerm>> rotationTerms = new ConcurrentHashMap<>();

    @SuppressWarnings({"unused", "SpellCheckingInspection"})
    private static final String[] encodedStrings = {
        new String(decrypt(""), StandardCharsets.UTF_8),
        new String(decrypt(""), StandardCharsets.UTF_8),
        new String(decrypt(""), StandardCharsets.UTF_8),
        new String(decrypt(""), StandardCharsets.UTF_8),
        new String(decrypt(""), StandardCharsets.UTF_8),
        new String(decrypt(""), StandardCharsets.UTF_8),
        new String(decrypt(""), StandardCharsets.UTF_8)
    };

    public MovementListener4(Main plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onMove(PlayerMoveEvent event) {
        if (!plugin.isCheckEnabled(encodedStrings[0], encodedStrings[1])) return;
        Player player = event.getPlayer();
        if (player.hasPermission(encodedStrings[2])) return;
        PlayerData data = plugin.getData(player);
        if (data == null) return;
        if (PlayerStates.inVehicle(player)) return;
        if (data.isLagSpiking() || data.isTeleportExempt() || data.isVelocityExempt()) return;

        UUID uuid = player.getUniqueId();
        PathTracker path = paths.computeIfAbsent(uuid,
            (UUID u) -> new PathTracker()
        );

        Location to = event.getTo();
        if (to == null) return;
        path.addPoint(to);

        if (path.getSize() >= 20) {
            evaluatePath(player, data, path);
            path.clear();
        }
    }

    private void evaluatePath(Player player, PlayerData data, PathTracker path) {
        double straightness = computeStraightness(path);
        double timingConsistency = computeTimingConsistency(path);
        double yawConsistency = computeYawConsistency(path);
        double snapScore = computeSnapScore(path);
        double machineRotationScore = computeMachineRotationScore(player, path);

        final double STRAIGHTNESS_WEIGHT = 0.35;
        final double TIMING_WEIGHT = 0.25;
        final double YAW_WEIGHT = 0.15;
        final double SNAP_WEIGHT = 0.15;
        final double MACHINE_ROT_WEIGHT = 0.10;

        double baritoneScore = (straightness * STRAIGHTNESS_WEIGHT)
            + (timingConsistency * TIMING_WEIGHT)
            + (yawConsistency * YAW_WEIGHT)
            + (snapScore * SNAP_WEIGHT)
            + (machineRotationScore * MACHINE_ROT_WEIGHT);

        boolean strongPath = straightness > 0.96 && timingConsistency > 0.94;
        boolean strongRotation = machineRotationScore > 0.86 && snapScore > 0.35;
        boolean combined = (baritoneScore > 0.84 && strongPath) && (strongRotation || yawConsistency > 0.55);

        if (!combined && !strongRotation) {
            data.decrementBuffer(encodedStrings[4], 0.35);
            return;
        }

        int violationLevel = data.incrementCheckViolation(encodedStrings[3]);
        double bufferIncrement = combined ? 0.7 : 0.45;
        data.incrementBuffer(encodedStrings[4], bufferIncrement);

        if (violationLevel >= 7) {
            double buffer = data.getBuffer(encodedStrings[4]);
            if (buffer > 8.0) {
                plugin.sendAlert(player, encodedStrings[5], String.format(encodedStrings[6],
                    baritoneScore, straightness, timingConsistency, machineRotationScore), null);
                data.setBuffer(encodedStrings[4], 3.0);
            }
        }
    }

    private double computeStraightness(PathTracker path) {
        if (path.getSize() < 10) return 0;

        Location start = path.getFirst();
        Location end = path.getLast();
        if (!LocationWorlds.sameWorld(start, end)) return 0;

        double directDistance = start.distance(end);
        double pathLength = path.getTotalLength();

        if (pathLength == 0) return 0;

        double deviation = Math.abs(pathLength - directDistance);
        double ratio = deviation / pathLength;

        return Math.max(0, 1 - ratio);
    }

    private double computeTimingConsistency(PathTracker path) {
        long[] intervals = path.getTimeIntervals();
        if (intervals.length < 5) return 0;

        double mean = 0;
        for (long interval : intervals) mean += interval;
        mean /= intervals.length;

        double variance = 0;
        for (long interval : intervals) {
            variance += (interval - mean) * (interval - mean);
        }
        variance /= intervals.length;

        double cv = Math.sqrt(variance) / mean;

        final double CV_SCALE = 2.0;
        return Math.max(0, 1 - (cv * CV_SCALE));
    }

    private double computeYawConsistency(PathTracker path) {
        float[] yaws = path.getYaws();
        if (yaws.length < 10) return 0;

        int suddenChanges = 0;
        for (int i = 1; i < yaws.length; i++) {
            float yawDiff = Math.abs((float) RotationMath.normalizeYaw(yaws[i] - yaws[i - 1]));
            if (yawDiff > 45.0f && yawDiff < 90.0f) {
                suddenChanges++;
            }
        }

        return Math.min(1.0, (double) suddenChanges / yaws.length * 2.0);
    }

    private double computeSnapScore(PathTracker path) {
        float[] yaws = path.getYaws();

        int snaps = 0;
        for (int i = 1; i < yaws.length; i++) {
            float yawDiff = Math.abs((float) RotationMath.normalizeYaw(yaws[i] - yaws[i - 1]));
            if (yawDiff > 40.0f && yawDiff < 50.0f) {
                snaps++;
            }
        }

        return Math.min(1.0, snaps / 5.0);
    }

    private double computeMachineRotationScore(Player player, PathTracker path) {
        float[] yaws = path.getYaws();
        float[] pitches = path.getPitches();
        if (yaws.length < 18 || pitches.length < 18) return 0;

        List<Double> deltaYawAbs = new ArrayList<>();
        List<Double> deltaPitchAbs = new ArrayList<>();

        for (int i = 1; i < yaws.length; i++) {
            deltaYawAbs.add((double) Math.abs((float) RotationMath.normalizeYaw(yaws[i] - yaws[i - 1])));
            deltaPitchAbs.add((double) Math.abs(pitches[i] - pitches[i - 1]));
        }

        double minPitch = minValue(deltaPitchAbs);
        double maxPitch = maxValue(deltaPitchAbs);
        double pitchRange = maxPitch - minPitch;
        double yawMoveMass = sumValues(deltaYawAbs);
        int distinctPitchRounded = countDistinct(deltaPitchAbs, 100.0);
        double yawSegmentRange = maxValue(deltaYawAbs) - minValue(deltaYawAbs);
        RotationTerm term = new RotationTerm(yawSegmentRange, pitchRange, yawMoveMass, distinctPitchRounded);

        Deque<RotationTerm> terms = rotationTerms.computeIfAbsent(player.getUniqueId(),
            (UUID u) -> new ArrayDeque<>()
        );
        terms.addLast(term);
        while (terms.size() > 5) terms.removeFirst();

        double score = 0;

        boolean lowRange = pitchRange < 0.009 || distinctPitchRounded < 8;
        if (lowRange && yawMoveMass > 18.0) score += 0.42;

        if (yawSegmentRange < 3.0 && pitchRange < 2.5 && yawMoveMass > 24.0) score += 0.28;

        if (terms.size() >= 5) {
            List<Double> pitchDistinctRounds = new ArrayList<>();
            List<Double> yawSegmentRanges = new ArrayList<>();
            List<Double> pitchRanges = new ArrayList<>();
            List<Double> yawMoveMasses = new ArrayList<>();

            for (RotationTerm rotationTerm : terms) {
                pitchDistinctRounds.add((double) rotationTerm.pitchDistinct);
                yawSegmentRanges.add(rotationTerm.yawRange);
                pitchRanges.add(rotationTerm.pitchRange);
                yawMoveMasses.add(rotationTerm.yawSum);
            }

            double pitchDRV = varianceValue(pitchDistinctRounds);
            double pitchDMean = meanValue(pitchDistinctRounds);
            double yawSegMean = meanValue(yawSegmentRanges);
            double pitchMean = meanValue(pitchRanges);
            double yawMoveMean = meanValue(yawMoveMasses);

            if (pitchDRV < 4.0 && pitchDMean < 36.0 && yawSegMean < 3.5 && pitchMean < 3.0 && yawMoveMean > 70.0) {
                score += 0.45;
            }
        }

        return Math.min(1.0, score);
    }

    private int countDistinct(List<Double> values, double scale) {
        Set<Integer> distinct = new HashSet<>();
        for (double value : values) {
            distinct.add((int) Math.round(Math.abs(value) * scale));
        }
        return distinct.size();
    }

    private double minValue(List<Double> values) {
        double min = Double.MAX_VALUE;
        for (double value : values) min = Math.min(min, value);
        return min == Double.MAX_VALUE ? 0.0 : min;
    }

    private double maxValue(List<Double> values) {
        double max = -Double.MAX_VALUE;
        for (double value : values) max = Math.max(max, value);
        return max == -Double.MAX_VALUE ? 0.0 : max;
    }

    private double sumValues(List<Double> values) {
        double sum = 0;
        for (double value : values) sum += value;
        return sum;
    }

    private double meanValue(List<Double> values) {
        if (values.isEmpty()) return 0.0;
        return sumValues(values) / values.size();
    }

    private double varianceValue(List<Double> values) {
        if (values.size() < 2) return 0.0;
        double mean = meanValue(values);
        double sum = 0;
        for (double value : values) {
            double diff = value - mean;
            sum += diff * diff;
        }
        return sum / values.size();
    }

    public void cleanup(UUID uuid) {
        if (uuid == null) return;
        paths.remove(uuid);
        rotationTerms.remove(uuid);
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        cleanup(event.getPlayer().getUniqueId());
    }

    private static class PathTracker {

        private final Deque<PathPoint> points = new ArrayDeque<>();

        public void addPoint(Location loc) {
            points.addLast(new PathPoint(loc, System.currentTimeMillis()));
            if (points.size() > 50) points.removeFirst();
        }

        public int getSize() {
            return points.size();
        }

        public void clear() {
            points.clear();
        }

        public Location getFirst() {
            PathPoint pathPoint = points.peekFirst();
            return pathPoint != null ? pathPoint.getLocation() : null;
        }

        public Location getLast() {
            PathPoint pathPoint = points.peekLast();
            return pathPoint != null ? pathPoint.getLocation() : null;
        }

        public double getTotalLength() {
            double length = 0;
            Location prev = null;

            for (PathPoint point : points) {
                if (prev != null && LocationWorlds.sameWorld(prev, point.getLocation())) {
                    length += prev.distance(point.getLocation());
                }
                prev = point.getLocation();
            }

            return length;
        }

        public long[] getTimeIntervals() {
            long[] intervals = new long[Math.max(0, points.size() - 1)];
            int index = 0;
            long lastTime = 0;

            for (PathPoint point : points) {
                if (lastTime > 0) {
                    intervals[index++] = point.getTimestamp() - lastTime;
                }
                lastTime = point.getTimestamp();
            }

            return intervals;
        }

        public float[] getYaws() {
            float[] yaws = new float[points.size()];
            int index = 0;
            for (PathPoint p : points) {
                yaws[index++] = p.getLocation().getYaw();
            }
            return yaws;
        }

        public float[] getPitches() {
            float[] pitches = new float[points.size()];
            int index = 0;
            for (PathPoint pathPoint : points) {
                PathPoint point = pathPoint;
                pitches[index++] = point.getLocation().getPitch();
            }
            return pitches;
        }
    }

    private static class PathPoint {
        private final Location location;
        private final long timestamp;
        public PathPoint(Location location, long timestamp) {
            this.location = location;
            this.timestamp = timestamp;
        }

        public Location getLocation() { return location; }
        public long getTimestamp() { return timestamp; }
    }

    private static class RotationTerm {
        private final double yawRange;
        private final double pitchRange;
        private final double yawSum;
        private final int pitchDistinct;

        private RotationTerm(double yawRange, double pitchRange, double yawSum, int pitchDistinct) {
            this.yawRange = yawRange;
            this.pitchRange = pitchRange;
            this.yawSum = yawSum;
            this.pitchDistinct = pitchDistinct;
        }
    }

    // XORs the Base64-decoded bytes with a 16-byte key stream from a linear congruential generator.
    @SuppressWarnings("SameParameterValue")
    private static byte[] decrypt(String encoded) {
        byte[] bytes = Base64.getDecoder().decode(encoded);

        int keyLen = 16;
        byte[] key = new byte[keyLen];
        int seed = -960141269;
        for (int i = 0; i < keyLen; i++) {
            seed = seed * 1103515245 + 12345;
            key[i] = (byte)(seed >>> 24);
        }
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] ^= key[i % keyLen];
        }
        return bytes;
    }

}
