package anticheat;

import com.alpha.ghostac.Main;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;

public class RoboticMovementCheck extends AbstractCheck implements Listener {

    private final Main plugin;
    private final FalsePositiveFilter falsePositiveFilter;

    private final Map<UUID, MovementState> movementStates = new ConcurrentHashMap<>();

    private static final int historySize = 60;
    private static double defaultThreshold;

    private static final String[] strings = {
        new String(decode48(""), StandardCharsets.UTF_8),
        new String(decode48(""), StandardCharsets.UTF_8),
        new String(decode48(""), StandardCharsets.UTF_8),
        new String(decode48(""), StandardCharsets.UTF_8),
        new String(decode48(""), StandardCharsets.UTF_8),
        new String(decode48(""), StandardCharsets.UTF_8),
    };

    public RoboticMovementCheck(Main plugin) {
        this.plugin = plugin;
        this.falsePositiveFilter = plugin.getFalsePositiveFilter();
    }

    @Override
    public String getCheckName() {
        return strings[0];
    }

    @Override
    public String getCategory() {
        return strings[1];
    }

    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        if (!plugin.isAnticheatEnabled()) return;
        if (!plugin.isCheckEnabled(strings[1], strings[2])) return;

        Player player = event.getPlayer();
        if (!PlayerStates.isSurvival(player)) return;
        if (player.isGliding()) return;

        PlayerData data = plugin.getData(player);
        if (data == null) return;

        if (data.isLagSpiking() || data.isMobile() || data.getPing() > 120) return;
        if (data.getPingVariance() > 45.0) return;
        if (data.getCPS() > 9) return;

        Location to = event.getTo();
        Location from = event.getFrom();

        double dX = to.getX() - from.getX();
        double dZ = to.getZ() - from.getZ();
        double distH = Math.sqrt(dX * dX + dZ * dZ);

        if (distH < 0.01) return;

        MovementState pData = movementStates.computeIfAbsent(player.getUniqueId(), k -> new MovementState());

        float currentYaw = to.getYaw();
        float yawDiff = Math.abs(currentYaw - pData.lastYaw);
        if (yawDiff > 0.01 && yawDiff < 180f) {
            pData.yawChanges.addLast(yawDiff);
            if (pData.yawChanges.size() > historySize) {
                pData.yawChanges.removeFirst();
            }
        }

        double accel = Math.abs(distH - pData.lastDistH);
        pData.accelHistory.addLast(accel);
        if (pData.accelHistory.size() > historySize) {
            pData.accelHistory.removeFirst();
        }

        if (pData.accelHistory.size() >= historySize) {
            checkRoboticMovement(player, data, pData);
        }

        boolean currentOnGround = data.isActuallyOnGround();
        if (!currentOnGround && pData.wasOnGround) {
            long now = System.currentTimeMillis();
            if (pData.lastJumpTime != 0) {
                pData.jumpIntervals.addLast(now - pData.lastJumpTime);
                if (pData.jumpIntervals.size() > 15) {
                    pData.jumpIntervals.removeFirst();
                }
                if (pData.jumpIntervals.size() >= 10) {
                    checkJumpTiming(player, data, pData);
                }
            }
            pData.lastJumpTime = now;
        }

        pData.lastYaw = currentYaw;
        pData.lastDistH = distH;
        pData.wasOnGround = currentOnGround;
        pData.recentlySneaking = player.isSneaking();
    }

    private void checkRoboticMovement(Player player, PlayerData data, MovementState pData) {
        double yawSum = 0;
        for (float yaw : pData.yawChanges) yawSum += yaw;
        double avgYawChange = yawSum / pData.yawChanges.size();

        double yawVarSum = 0;
        for (Float yaw : pData.yawChanges) {
            double diff = yaw - avgYawChange;
            yawVarSum += diff * diff;
        }
        double yawVariance = yawVarSum / pData.yawChanges.size();

        double accelSum = 0;
        for (Double acc : pData.accelHistory) accelSum += acc;
        double avgAccel = accelSum / pData.accelHistory.size();

        double accelVarSum = 0;
        for (Double acc : pData.accelHistory) {
            double diff = acc - avgAccel;
            accelVarSum += diff * diff;
        }
        double accelVariance = accelVarSum / pData.accelHistory.size();

        if (yawVariance < 0.00025 && avgYawChange > 0.22) {
            if (pData.recentlySneaking) {
                pData.buffer = Math.max(0, pData.buffer - 0.1);
                return;
            }
            pData.buffer += 1.5;
            if (pData.buffer > 16.0) {
                double severity = Math.max(0, Math.min(1.0, 1.0 - (yawVariance / 0.00025)));
                String reason = "robotic-yaw-stability (var=" + String.format(strings[3], yawVariance) + ")";

                FalsePositiveFilter.FilterResult result = falsePositiveFilter.evaluate(
                        player, data, strings[0], severity, reason
                );

                if (!result.shouldFilter) {
                    plugin.sendAlert(player, strings[0], reason, null);
                }
                pData.buffer = 0;
            }
        } else if (accelVariance < 3.0E-6 && avgAccel > 0.003) {
            pData.buffer += 1.2;
            if (pData.buffer > 18.0) {
                double severity = Math.max(0, Math.min(1.0, 1.0 - (accelVariance / 3.0E-6)));
                String reason = "robotic-acceleration (var=" + String.format(strings[4], accelVariance) + ")";

                FalsePositiveFilter.FilterResult result = falsePositiveFilter.evaluate(
                        player, data, strings[0], severity, reason
                );

                if (!result.shouldFilter) {
                    plugin.sendAlert(player, strings[0], reason, null);
                }
                pData.buffer = 6.0;
            }
        } else {
            pData.buffer = Math.max(0, pData.buffer - 0.2);
        }
    }

    private void checkJumpTiming(Player player, PlayerData data, MovementState pData) {
        List<Long> intervals = new ArrayList<>(pData.jumpIntervals);
        double sum = 0;
        for (Long interval : intervals) sum += interval;
        double avg = sum / intervals.size();

        double sumSq = 0;
        for (Long interval : intervals) {
            double diff = interval - avg;
            sumSq += diff * diff;
        }
        double variance = sumSq / intervals.size();
        double stdDev = Math.sqrt(variance);

        if (stdDev < 1.0 && avg > 130) {
            data.incrementBuffer(strings[0], 2.0);
            if (data.getBuffer(strings[0]) > 14.0) {
                double severity = Math.max(0, Math.min(1.0, 1.0 - stdDev));
                String reason = "perfect-jump-timing (stdDev=" + String.format(strings[5], stdDev) + "ms)";

                FalsePositiveFilter.FilterResult result = falsePositiveFilter.evaluate(
                        player, data, strings[0], severity, reason
                );

                if (!result.shouldFilter) {
                    plugin.sendAlert(player, strings[0], reason, null);
                }
                data.setBuffer(strings[0], 4.0);
            }
        }
    }

    private static class MovementState {
        final Deque<Float> yawChanges = new ArrayDeque<>();
        final Deque<Double> accelHistory = new ArrayDeque<>();
        final Deque<Long> jumpIntervals = new ArrayDeque<>();
        long lastJumpTime = 0;
        double buffer = 0.0;
        boolean wasOnGround = true;
        float lastYaw = Float.NaN;
        double lastDistH = 0.0;
        boolean recentlySneaking = false;
    }

    @Override
    public void handleCheck(Player player, PlayerData data, Object event) {
    }

    public void cleanup(Player player) {
        movementStates.remove(player.getUniqueId());
    }

    // XORs the Base64-decoded bytes with a 16-byte key stream from a linear congruential generator
    private static byte[] decode48(String encoded) {
        byte[] bytes = Base64.getDecoder().decode(encoded);
        int length = bytes.length;

        int key = 0x46B7126B;
        byte[] keyBytes = new byte[16];
        for (int i = 0; i < 16; i++) {
            key = key * 1103515245 + 12345;
            keyBytes[i] = (byte) (key >>> 24);
        }

        for (int i = 0; i < length; i++) {
            bytes[i] ^= keyBytes[i % 16];
        }

        return bytes;
    }
}
