package anticheat;

import com.alpha.ghostac.Main;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;

public class TimerCheck {

    private static final int MIN_SAMPLE_COUNT = 24;

    private static double shortTermWeight;
    private static double longTermWeight;
    private static double stabilityWeight;

    private static final long MAX_DELTA_MS = 350;

    private static final long STALL_WINDOW_MS = 2000;

    private static final Map<UUID, EwmaStabilityTracker> shortTermEwmas = new ConcurrentHashMap<>();
    private static final Map<UUID, EwmaStabilityTracker> longTermEwmas = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> lastResetTimes = new ConcurrentHashMap<>();

    private static EwmaStabilityTracker getShortTermEwma(Player player) {
        return shortTermEwmas.computeIfAbsent(
            player.getUniqueId(),
            k -> new EwmaStabilityTracker()
        );
    }

    private static EwmaStabilityTracker getLongTermEwma(Player player) {
        return longTermEwmas.computeIfAbsent(
            player.getUniqueId(),
            k -> new EwmaStabilityTracker()
        );
    }

    public static void processTimer(Player player, PlayerData data, long timeDiffMS, int ping, double pingDiff, Main plugin) {
        if (!plugin.isCheckEnabled(lookupStrings[0], lookupStrings[1])) return;
        if (data.isInventoryOpen() || data.getTicksSinceVelocity() < 20) return;
        if (data.isTeleportExempt() || data.getTimeSinceTeleport() < MAX_DELTA_MS) {
            reset(player, data);
            return;
        }

        if (Objects.equals(PlayerStates.gameMode(player), GameMode.SPECTATOR) || PlayerStates.inVehicle(player)) {
            return;
        }

        if (data.isLagSpiking() && ping > 250) return;
        if (timeDiffMS <= 0) return;

        if (timeDiffMS > MAX_DELTA_MS) {
            reset(player, data);
            return;
        }

        long clampedDelta = Math.max(8, Math.min(250, timeDiffMS));

        EwmaStabilityTracker ewma = getShortTermEwma(player);
        EwmaStabilityTracker ewmaLong = getLongTermEwma(player);

        if (pingDiff > 90.0) {
            data.decrementBuffer(lookupStrings[2], 0.2);
            data.decayTimerSubtleCount();
            data.resetTimerDrift();
            ewma.update(50.0);
            ewmaLong.update(50.0);
            lastResetTimes.put(player.getUniqueId(), System.currentTimeMillis());
            return;
        }

        if (player.isGliding() || player.isSwimming() || player.isRiptiding()) {
            data.decrementBuffer(lookupStrings[2], 0.25);
            ewma.update(50.0);
            ewmaLong.update(50.0);
            lastResetTimes.put(player.getUniqueId(), System.currentTimeMillis());
            return;
        }

        ewma.update(clampedDelta);
        ewmaLong.update(clampedDelta);

        checkTimerDrift(player, data, timeDiffMS, ping, pingDiff, plugin);

        double shortTermStability = Math.max(10.0, ewma.getShortTerm());

        double longTermStability = Math.max(10.0, ewmaLong.getLongTerm());
        // movements per second from the average interval in milliseconds
        double estimatedRate = 1000.0 / shortTermStability;
        data.recordTimerMovement(estimatedRate, clampedDelta);

        List<Double> samples = data.getTimerSamples();
        if (samples.size() < MIN_SAMPLE_COUNT) return;

        List<Long> deltas = data.getTimerDeltas();
        double shortTermValue = estimatedRate;
        double longTermValue = 1000.0 / longTermStability;
        double stability = ewma.getStability();
        double meanDelta = mean(deltas);
        double deltaStdDev = standardDeviation(deltas, meanDelta);
        double fastFraction = fastFraction(deltas);
        boolean stableConnection = ping < 170 && pingDiff < 45.0 && !data.isLagSpiking();
        boolean likelyExploit = stableConnection
            && deltas.size() >= 30
            && meanDelta > 0
            && meanDelta < 49.2
            && deltaStdDev < 4.5
            && fastFraction > 0.7;
        boolean sustainedMicroAcceleration = stableConnection
            && data.getTimerBurstDebt() > 145.0
            && data.getTimerAccelerationScore() > 18.0
            && fastFraction > 0.55;
        double currentBalance = data.getTimerScore();
        double tpsScale = 1.0;
        if (plugin.getTpsMonitor() != null) {
            tpsScale = Math.max(1.0, 20.0 / Math.max(plugin.getTpsMonitor().getTPS(), 10.0));
        }
        double pingThreshold = (ping > 200) ? 3.5 : (ping > 120) ? 2.0 : 0.5;

        double balanceBuffer = (ping > 200) ? 35.0 : (ping > 120) ? 20.0 : 8.0;
        double maxPingDiff = 80.0;
        double adjustedPingDiff = Math.min(2.0, pingDiff / maxPingDiff);
        double stabilityAdjustment = (stability > 0.3) ? 1.5 : (stability > 0.15) ? 0.8 : 0.0;

        double strictAverageThreshold = 20.0 * tpsScale + pingThreshold + adjustedPingDiff;
        double pingAdjustedThreshold = 22.2 * tpsScale + pingThreshold + adjustedPingDiff + stabilityAdjustment;

        boolean recentReset = System.currentTimeMillis() - lastResetTimes.getOrDefault(player.getUniqueId(), 0L) < 1000;
        if (!recentReset
                && shortTermValue > strictAverageThreshold && shortTermValue < 50.0
                && stability > 0.25
                && deltaStdDev < 4.0 && !data.isMobile()
                && ping < 150 && !data.isLagSpiking()) {
            data.incrementBuffer(lookupStrings[2], 0.8);
            if (data.getBuffer(lookupStrings[2]) >= 8.0) {
                plugin.sendAlert(player, lookupStrings[2],
                        String.format(lookupStrings[3], shortTermValue, stability), null);
                data.setBuffer(lookupStrings[2], 3.0);
                data.compensateTimer();
                return;
            }
        }
        if (likelyExploit || sustainedMicroAcceleration) {
            if (!data.isMobile()) {
                data.incrementBuffer(lookupStrings[2], likelyExploit ? 0.75 : 0.55);
                if (data.getBuffer(lookupStrings[2]) >= 10.0) {
                    plugin.sendAlert(player, lookupStrings[2], String.format(lookupStrings[4], meanDelta, deltaStdDev, fastFraction * 100.0, data.getTimerBurstDebt()), null);
                    data.setBuffer(lookupStrings[2], 4.5);
                    data.compensateTimer();
                }
            }
            return;
        }

        if (shortTermValue > pingAdjustedThreshold && currentBalance > 56.0 + balanceBuffer) {
            if (!data.isMobile() && ping < 170) {
                data.incrementBuffer(lookupStrings[2], 0.5);
                if (data.getBuffer(lookupStrings[2]) >= 12.0) {
                    plugin.sendAlert(player, lookupStrings[2], String.format(lookupStrings[5], shortTermValue, shortTermValue, longTermValue, currentBalance, ping), null);
                    data.setBuffer(lookupStrings[2], 5.0);
                    data.compensateTimer();
                }
            }
            return;
        }

        if (shortTermValue > 21.7 * tpsScale + pingThreshold + adjustedPingDiff
                && currentBalance > 38.0 + balanceBuffer
                && samples.size() >= 28) {
            data.incrementTimerSubtleCount();
            int subtleHits = data.getTimerSubtleCount();
            if (subtleHits >= 6 && !data.isMobile() && ping < 170) {
                data.incrementBuffer(lookupStrings[2], 0.4);
                if (data.getBuffer(lookupStrings[2]) >= 14.0) {
                    plugin.sendAlert(player, lookupStrings[2], String.format(lookupStrings[6], shortTermValue, shortTermValue, longTermValue, currentBalance), null);
                    data.setBuffer(lookupStrings[2], 6.0);
                    data.resetTimerSubtleCount();
                    data.compensateTimer();
                }
            }
            return;
        }

        data.decrementBuffer(lookupStrings[2], 0.25);
        data.decayTimerSubtleCount();
        if (currentBalance > 20.0) {
            data.addTimerScore(-2.0);
        }
        data.addTimerBurstDebt(-6.0);
    }

    private static void checkTimerDrift(Player player, PlayerData data, long timeDiffMs, int ping, double pingDiff, Main plugin) {
        double driftMs = data.recordTimerDrift(timeDiffMs);
        if (plugin.getTpsMonitor() != null && plugin.getTpsMonitor().hadRecentStall(STALL_WINDOW_MS)) {
            data.resetTimerDrift();
            data.decrementBuffer(lookupStrings[7], 0.5);
            return;
        }

        if (data.isMobile()) {
            data.decrementBuffer(lookupStrings[7], 0.5);
            return;
        }
        if (ping >= 250 || pingDiff >= 70.0 || data.isLagSpiking()) {
            data.decrementBuffer(lookupStrings[7], 0.5);
            return;
        }

        double allowedDriftMs = 150.0 + Math.min(150.0, pingDiff * 2.0);

        if (driftMs > allowedDriftMs) {
            data.incrementBuffer(lookupStrings[7], 1.0);
            if (data.getBuffer(lookupStrings[7]) >= 6.0) {
                plugin.sendAlert(player, lookupStrings[2], String.format(lookupStrings[8], driftMs, allowedDriftMs, ping), null);
                data.setBuffer(lookupStrings[7], 2.0);
                data.scaleTimerDrift(0.35);
            }
        } else {
            data.decrementBuffer(lookupStrings[7], 0.5);
        }
    }

    private static double mean(List<Long> values) {
        if (values == null || values.isEmpty()) return 0.0;
        double sum = 0.0;
        for (long value : values) sum += value;
        return sum / values.size();
    }

    private static double standardDeviation(List<Long> values, double mean) {
        if (values == null || values.size() < 2) return 0.0;
        double sumSquares = 0.0;
        for (long value : values) {
            double deviation = value - mean;
            sumSquares += deviation * deviation;
        }
        return Math.sqrt(sumSquares / (values.size() - 1));
    }

    private static double fastFraction(List<Long> values) {
        if (values == null || values.isEmpty()) return 0.0;
        int fast = 0;
        for (long value : values) {
            if (value > 0 && value < 49) fast++;
        }
        return (double) fast / (double) values.size();
    }

    public static void cleanup(Player player) {
        shortTermEwmas.remove(player.getUniqueId());
        longTermEwmas.remove(player.getUniqueId());
        lastResetTimes.remove(player.getUniqueId());
    }

    public static void reset(Player player, PlayerData data) {
        if (player == null || data == null) return;
        UUID uuid = player.getUniqueId();
        shortTermEwmas.remove(uuid);
        longTermEwmas.remove(uuid);
        lastResetTimes.put(uuid, System.currentTimeMillis());
        data.resetTimerTracking();
        data.setBuffer(lookupStrings[2], 0);
    }

	private static final String[] lookupStrings = {
	    new String(decodeString(""), StandardCharsets.UTF_8),
	    new String(decodeString(""), StandardCharsets.UTF_8),
	    new String(decodeString(""), StandardCharsets.UTF_8),
	    new String(decodeString(""), StandardCharsets.UTF_8),
	    new String(decodeString(""), StandardCharsets.UTF_8),
	    new String(decodeString(""), StandardCharsets.UTF_8),
	    new String(decodeString(""), StandardCharsets.UTF_8),
	    new String(decodeString(""), StandardCharsets.UTF_8),
	    new String(decodeString(""), StandardCharsets.UTF_8)
	};

	// XORs the decoded bytes with a 16-byte keystream from a linear congruential generator
	private static byte[] decodeString(String input) {
	    byte[] encoded = Base64.getDecoder().decode(input);
	    int len = encoded.length;

	    byte[] rand = new byte[16];

	    int seed = 875518202;
	    for (int i = 0; i < 16; i++) {
	        seed = seed * 1103515245 + 12345;
	        rand[i] = (byte) (seed >>> 24);
	    }

	    for (int i = 0; i < len; i++) {
	        encoded[i] ^= rand[i % 16];
	    }

	    return encoded;
	}

}
