package anticheat;

import com.alpha.ghostac.Main;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Base64;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class RotationListener implements Listener {
    private final Main plugin;
    private final Map<UUID, RotationData> rotationDataByPlayer;

    private static final String[] keys = {
            new String(decodeKey(""), StandardCharsets.UTF_8),
            new String(decodeKey(""), StandardCharsets.UTF_8),
            new String(decodeKey(""), StandardCharsets.UTF_8),
            new String(decodeKey(""), StandardCharsets.UTF_8),
            new String(decodeKey(""), StandardCharsets.UTF_8)
    };

    public RotationListener(Main plugin) {
        this.plugin = plugin;
        this.rotationDataByPlayer = new ConcurrentHashMap<>();
    }

    @EventHandler
    public void onMove(PlayerMoveEvent e) {
        Player player = e.getPlayer();
        if (player.hasPermission(keys[0])) return;
        if (!plugin.isCheckEnabled(keys[1], keys[2])) return;

        Location from = e.getFrom();
        Location to = e.getTo();
        if (to == null) return;

        float yawDelta = Math.abs((float) RotationMath.normalizeYaw(to.getYaw() - from.getYaw()));
        float pitchDelta = Math.abs(to.getPitch() - from.getPitch());
        double totalRotation = yawDelta + pitchDelta;
        if (totalRotation < 0.035D) {
            RotationData rotationData = this.rotationDataByPlayer.computeIfAbsent(player.getUniqueId(), id -> new RotationData());
            rotationData.clear();
            PlayerData pd = plugin.getData(player);
            if (pd != null) pd.decrementBuffer(keys[3], 0.35D);
            return;
        }

        RotationData rotationData = this.rotationDataByPlayer.computeIfAbsent(player.getUniqueId(), id -> new RotationData());
        rotationData.addRotation(yawDelta, pitchDelta, System.currentTimeMillis());
        if (rotationData.getSize() >= 45) {
            checkRotation(player, rotationData);
            rotationData.clear();
        }
    }

    private void checkRotation(Player player, RotationData rotationData) {
        double smoothness = rotationSmoothness(rotationData);
        double linearity = rotationLinearity(rotationData);
        double consistency = rotationConsistency(rotationData);
        double totalRotation = rotationData.getTotalRotation();
        double averageRotation = totalRotation / Math.max(1, rotationData.getSize());
        // Weighted score of how cinematic (machine-smooth) the rotation pattern looks
        double cinematicScore = smoothness * 0.45D + linearity * 0.35D + consistency * 0.2D;
        PlayerData pd = plugin.getData(player);
        if (pd == null) return;
        if (totalRotation < 35.0D || averageRotation < 0.25D || averageRotation > 12.0D) {
            pd.decrementBuffer(keys[3], 1.0D);
            return;
        }
        if (cinematicScore > 0.965D
                && smoothness > 0.985D
                && linearity > 0.92D
                && consistency > 0.7D) {
            pd.incrementBuffer(keys[3], 1.0D);
            double buffer = pd.getBuffer(keys[3]);
            if (buffer >= 8.0D) {
                pd.incrementCheckViolation(keys[2]);
                plugin.sendAlert(player, keys[3], String.format(keys[4], cinematicScore, smoothness, linearity), null);
                pd.setBuffer(keys[3], Math.min(5.0D, pd.getBuffer(keys[3])));
            }
            return;
        }
        pd.decrementBuffer(keys[3], 0.75D);
    }

    private double rotationSmoothness(RotationData data) {
        double[] speeds = data.getRotationSpeeds();
        if (speeds.length < 20) return 0.0D;

        double mean = mean(speeds);
        if (mean < 0.05D) return 0.0D;

        double variance = variance(speeds, mean);
        double stdDev = Math.sqrt(variance);

        double coefficientOfVariation = stdDev / mean;

        return Math.max(0.0D, 1.0D - coefficientOfVariation * 2.35D);
    }

    private double rotationLinearity(RotationData data) {
        double[] speeds = data.getRotationSpeeds();
        if (speeds.length < 20) return 0.0D;

        int linearCount = 0;
        for (int i = 2; i < speeds.length; i++) {
            double prev = speeds[i - 1];
            double prevPrev = speeds[i - 2];
            double expectedDelta = prev - prevPrev;
            double actualDelta = speeds[i] - speeds[i - 1];
            if (Math.abs(actualDelta - expectedDelta) < 0.035D) {
                linearCount++;
            }
        }

        return (double) linearCount / (speeds.length - 2);
    }

    private double rotationConsistency(RotationData data) {
        long[] times = data.getTimestamps();
        if (times.length < 20) return 0.0D;

        double[] intervals = new double[times.length - 1];
        for (int i = 1; i < times.length; i++) {
            intervals[i - 1] = Math.max(1L, times[i] - times[i - 1]);
        }

        double mean = mean(intervals);
        if (mean <= 0.0D) return 0.0D;

        double variance = variance(intervals, mean);
        double stdDev = Math.sqrt(variance);
        double coefficientOfVariation = stdDev / mean;

        return Math.max(0.0D, 1.0D - coefficientOfVariation * 3.0D);
    }

    private double mean(double[] values) {
        double sum = 0.0D;

        for (double value : values) 
            sum += value;

        return sum / values.length;
    }

    private double variance(double[] values, double mean) {
        double sum = 0.0D;

        for (double value : values) {
            double diff = value - mean;
            sum += diff * diff;
        }

        return sum / values.length;
    }

    public void cleanup(UUID playerUUID) {
        if (playerUUID == null) return;

        this.rotationDataByPlayer.remove(playerUUID);
    }

    private static class RotationData {
        private final Deque<RotationSample> samples;

        public RotationData() {
            this.samples = new ArrayDeque<>();
        }

        public void addRotation(float yawDelta, float pitchDelta, long time) {
            samples.addLast(new RotationSample(yawDelta, pitchDelta, time));
            if (samples.size() > 60) samples.removeFirst();
        }

        public int getSize() {
            return samples.size();
        }

        public void clear() {
            samples.clear();
        }

        public double[] getRotationSpeeds() {

            int i = 0;
            double[] speeds = new double[samples.size()];
            for (RotationSample sample : samples) {
                speeds[i++] = sample.getRotationSpeed();
            }

            return speeds;
        }

        public double getTotalRotation() {
            double sum = 0.0D;

            for (RotationSample sample : samples) {
                sum += sample.getRotationSpeed();
            }

            return sum;
        }

        public long[] getTimestamps() {

            int i = 0;
            long[] times = new long[samples.size()];
            for (RotationSample sample : samples) {
                times[i++] = sample.getTime();
            }

            return times;
        }
    }

    private static class RotationSample {
        private final float yawDelta;
        private final float pitchDelta;
        private final long time;

        public RotationSample(float yawDelta, float pitchDelta, long time) {
            this.yawDelta = yawDelta;
            this.pitchDelta = pitchDelta;
            this.time = time;
        }

        public double getRotationSpeed() {
            return yawDelta + pitchDelta;
        }

        public long getTime() {
            return time;
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        this.cleanup(player.getUniqueId());
    }

    // Decodes Base64 and XORs it with a 16-byte keystream from a linear congruential generator
    private static byte[] decodeKey(String encoded) {
        byte[] data = Base64.getDecoder().decode(encoded);
        int len = data.length;
        byte[] key = new byte[16];
        int seed = -1058975206;
        for (int i = 0; i < 16; i++) {
            seed = seed * 1103515245 + 12345;
            key[i] = (byte) (seed >>> 24);
        }
        for (int i = 0; i < len; i++) {
            data[i] = (byte) (data[i] ^ key[i % key.length]);
        }
        return data;
    }
}
