package anticheat;

import com.alpha.ghostac.Main;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Deque;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public class CombatCheck3 {

    private final Main plugin;

    public CombatCheck3(Main plugin) {
        this.plugin = plugin;
    }

    public void analyzeAimAssist(Player player, PlayerData data, Entity target) {
        if (target == null || !(target instanceof LivingEntity)) {
            return;
        }

        if (!isRecentCombat(player, data)) {
            return;
        }

        Deque<RotationSample> history = data.getRotationHistory();
        if (history.size() < 30) {
            return;
        }

        if (data.getRecentYawOffsetsToTarget().size() < 12 || data.getRecentPitchOffsetsToTarget().size() < 12) {
            return;
        }

        List<RotationSample> rotList = new ArrayList<>(history);

        checkSmoothAim(player, data, rotList);
        checkSnapAim(player, data, rotList);
        checkAttackAngle(player, data, target);
        checkPredictiveAim(player, data, target);
        analyzeCriticals(player, data, target);
    }

    private void checkSmoothAim(Player player, PlayerData data, List<RotationSample> rotList) {
        List<Double> yawDeltas = new ArrayList<>();
        List<Double> pitchDeltas = new ArrayList<>();

        for (int i = 0; i < rotList.size() - 1; i++) {
            double dyaw = RotationMath.normalizeYaw(rotList.get(i).yaw() - rotList.get(i + 1).yaw());
            yawDeltas.add((double) Math.abs((float) dyaw));
            double dpitch = Math.abs(rotList.get(i).pitch() - rotList.get(i + 1).pitch());
            pitchDeltas.add(dpitch);
        }

        double yawVar = RotationMath.variance(yawDeltas);
        double pitchVar = RotationMath.variance(pitchDeltas);
        double yawMean = yawDeltas.stream().mapToDouble(d -> d).average().orElse(0);

        boolean isSmooth = yawVar < 0.012 && pitchVar < 0.008 && yawMean > 0.35;

        if (isSmooth && yawDeltas.size() >= 24) {
            data.setSmoothAimViolations(data.getSmoothAimViolations() + 1);

            if (data.getSmoothAimViolations() > 10) {
                plugin.sendAlert(player, String.valueOf(new String(decode6(""), StandardCharsets.UTF_8)), String.format(String.valueOf(new String(decode6(""), StandardCharsets.UTF_8)), yawVar, yawMean), null);
                data.setSmoothAimViolations(5);
            }
        } else {
            if (System.currentTimeMillis() - data.getLastSmoothViolation() > 5000) {
                data.setSmoothAimViolations(Math.max(0, data.getSmoothAimViolations() - 1));
            }
        }
    }

    private void checkSnapAim(Player player, PlayerData data, List<RotationSample> rotList) {
        int inhumanSnaps = 0;
        for (int i = 0; i < rotList.size() - 1; i++) {
            long dt = rotList.get(i).timestamp() - rotList.get(i + 1).timestamp();
            double dyaw = RotationMath.normalizeYaw(rotList.get(i).yaw() - rotList.get(i + 1).yaw());
            double dpitch = rotList.get(i).pitch() - rotList.get(i + 1).pitch();
            double delta = Math.sqrt(dyaw * dyaw + dpitch * dpitch);

            if (dt > 0 && dt < 100 && delta > 15.0) {
                inhumanSnaps++;
            }
        }

        if (inhumanSnaps >= 10) {
            data.setSnapAimViolations(data.getSnapAimViolations() + 1);
            if (data.getSnapAimViolations() > 8) {
                plugin.sendAlert(player, String.valueOf(new String(decode6(""), StandardCharsets.UTF_8)), "inhuman-corrections (snaps=" + inhumanSnaps + ")", null);
                data.setSnapAimViolations(4);
            }
        } else {
            if (System.currentTimeMillis() - data.getLastSnapViolation() > 6400) {
                data.setSnapAimViolations(Math.max(0, data.getSnapAimViolations() - 1));
            }
        }
    }

    private void checkAttackAngle(Player player, PlayerData data, Entity target) {
        if (data.isLagSpiking() || data.isMobile() || data.getPing() > 150) {
            return;
        }

        Location eyeLoc = player.getEyeLocation();
        Vector playerView = eyeLoc.getDirection().normalize();

        Location targetCenter = target.getLocation().clone().add(0, target.getHeight() * 0.5, 0);
        Vector toTarget = targetCenter.toVector().subtract(eyeLoc.toVector()).normalize();

        double dot = playerView.dot(toTarget);
        double angle = Math.toDegrees(Math.acos(Math.max(-1d, Math.min(1d, dot))));
        data.addAttackAngle(angle);

        if (angle > 55.0) {
            long highAngleHits = data.getRecentAttackAngles().stream().filter(a -> a > 55.0).count();
            if (highAngleHits >= 6) {
                long now = System.currentTimeMillis();
                double automationSuspicion = AutomationAnalyzer.automationSuspicion(data, now);
                data.incrementBuffer(String.valueOf(new String(decode6(""), StandardCharsets.UTF_8)), 2.5 * automationSuspicion);
                double trigger = 8.0 - data.getGrimCombatBoost() * 2.5;
                if (data.getBuffer(String.valueOf(new String(decode6(""), StandardCharsets.UTF_8))) >= trigger) {
                    plugin.sendAlert(player, String.valueOf(new String(decode6(""), StandardCharsets.UTF_8)), String.format(String.valueOf(new String(decode6(""), StandardCharsets.UTF_8)), angle, highAngleHits), null);
                    data.setBuffer(String.valueOf(new String(decode6(""), StandardCharsets.UTF_8)), 4.0);
                }
            }
        }
    }

    private void checkPredictiveAim(Player player, PlayerData data, Entity target) {
        if (!(target instanceof LivingEntity)) {
            return;
        }
        List<TrackedPosition> history = data.getCombatTrackingEngine().history(target.getEntityId());
        if (history.size() < 4) {
            return;
        }
        TrackedPosition current = history.get(0);
        TrackedPosition prev = history.get(1);
        long dt = current.getTimestamp() - prev.getTimestamp();
        if (dt <= 0L || dt > 150L) {
            return;
        }
        Vector velocity = data.getCombatTrackingEngine().velocity(target.getEntityId());
        if (velocity.length() < 0.05) {
            return;
        }
        Location eyeLoc = player.getEyeLocation();
        Vector playerView = eyeLoc.getDirection().normalize();
        TrackedPosition predictedData = data.getCombatTrackingEngine().predict(target.getEntityId(),
                Math.min(140L, Math.max(50L, data.getPing() / 2L)));
        Vector predicted = predictedData != null
                ? predictedData.toLocation(player.getWorld()).toVector()
                : current.toLocation(player.getWorld()).toVector().add(velocity);
        Vector toPredicted = predicted.subtract(eyeLoc.toVector()).normalize();
        double predAngle = Math.toDegrees(Math.acos(Math.max(-1d, Math.min(1d, playerView.dot(toPredicted)))));
        Vector actualDir = current.toLocation(player.getWorld()).toVector().subtract(eyeLoc.toVector()).normalize();
        double actualAngle = Math.toDegrees(Math.acos(Math.max(-1d, Math.min(1d, playerView.dot(actualDir)))));

        double accuracy = Math.max(0, 1.0 - predAngle / 10.0);
        data.setPredAccuracyEwma(0.1 * accuracy + 0.9 * data.getPredAccuracyEwma());

        boolean predictiveMismatch = predAngle < 1.5 && actualAngle > 8.0;
        if (predictiveMismatch) {
            if (data.getPredAccuracyEwma() > 0.94 && data.getTotalCombatHits() > 15) {
                data.incrementBuffer(String.valueOf(new String(decode6(""), StandardCharsets.UTF_8)), 1.0);
                if (data.getBuffer(String.valueOf(new String(decode6(""), StandardCharsets.UTF_8))) > 8.0) {
                    plugin.sendAlert(player, String.valueOf(new String(decode6(""), StandardCharsets.UTF_8)), String.format(String.valueOf(new String(decode6(""), StandardCharsets.UTF_8)), data.getPredAccuracyEwma() * 100.0), null);
                    data.setBuffer(String.valueOf(new String(decode6(""), StandardCharsets.UTF_8)), 4.0);
                }
            }
        } else {
            data.decrementBuffer(String.valueOf(new String(decode6(""), StandardCharsets.UTF_8)), 0.25);
        }

        if (eyeLoc.getWorld() != null && player.getWorld() != null && eyeLoc.getWorld().equals(player.getWorld())) {
            int ping = data.getPing();
            double pingAngleTol = Math.max(0.0, (ping - 30) * 0.002) * 50.0;
            double hitboxAngle = Math.toDegrees(Math.atan2(0.4, Math.max(1.0, eyeLoc.distance(current.toLocation(player.getWorld())))));
            double adjustedThreshold = 12.0 + hitboxAngle + pingAngleTol;
            if (predAngle < 1.5 && actualAngle > adjustedThreshold) {
                data.setPredictionAimViolations(data.getPredictionAimViolations() + 1);
                double trustAdjustedAlertThreshold = plugin.getCombatProcessor().getTrustAdjustedAlertThreshold(data, 10.0);
                if (data.getPredictionAimViolations() > trustAdjustedAlertThreshold) {
                    if (plugin.getCombatProcessor().passesLayer2HeuristicFiltering(player, data, String.valueOf(new String(decode6(""), StandardCharsets.UTF_8)))) {
                        plugin.sendAlert(player, String.valueOf(new String(decode6(""), StandardCharsets.UTF_8)), String.format(String.valueOf(new String(decode6(""), StandardCharsets.UTF_8)), predAngle, actualAngle, adjustedThreshold), null);
                    }
                    data.setPredictionAimViolations(5);
                }
            } else {
                data.setPredictionAimViolations(Math.max(0, data.getPredictionAimViolations() - 1));
            }
        }
    }

    private boolean isRecentCombat(Player player, PlayerData data) {
        if (data.isLagSpiking() || data.isMobile() || data.getPing() > 120) {
            return false;
        }
        if (data.getPingVariance() > 35.0) {
            return false;
        }
        if (data.getRecentAttackIntervals().size() < 10) {
            return false;
        }
        if (data.getTotalCombatHits() < 16) {
            return false;
        }
        return System.currentTimeMillis() - data.getLastAttackTime() <= 800;
    }

    public void analyzeKillaura(Player player, PlayerData data, Entity target) {
        if (target == null || data.isLagSpiking() || data.isMobile() || data.getTotalCombatHits() < 8) {
            return;
        }
        if (player.isSprinting()) {
            Vector dir = player.getLocation().getDirection().setY(0).normalize();
            Vector toTarget = target.getLocation().toVector().subtract(player.getLocation().toVector()).setY(0).normalize();
            double dot = dir.dot(toTarget);
            if (dot < -0.75 && data.getPing() < 150) {
                data.incrementBuffer(String.valueOf(new String(decode6(""), StandardCharsets.UTF_8)), 2.0);
                if (data.getBuffer(String.valueOf(new String(decode6(""), StandardCharsets.UTF_8))) >= 7.0 - data.getGrimCombatBoost() * 2.0) {
                    plugin.sendAlert(player, String.valueOf(new String(decode6(""), StandardCharsets.UTF_8)), String.format(String.valueOf(new String(decode6(""), StandardCharsets.UTF_8)), dot), null);
                    data.setBuffer(String.valueOf(new String(decode6(""), StandardCharsets.UTF_8)), 3.5);
                }
            }
        }

        checkSprintToggles(player, data);

        List<Long> intervals = data.getRecentAttackIntervals();
        if (intervals.size() >= 8) {
            double avg = intervals.stream().mapToLong(l -> l).average().orElse(0);
            double variance = 0;
            for (long v : intervals) {
                variance += (v - avg) * (v - avg);
            }
            double stdDev = Math.sqrt(variance / intervals.size());
            if (stdDev < 4.0) {
                if (avg < 120) {
                    double automationSuspicion = AutomationAnalyzer.automationSuspicion(data, System.currentTimeMillis());
                    data.incrementBuffer(String.valueOf(new String(decode6(""), StandardCharsets.UTF_8)), 2.0 * automationSuspicion);
                    double timingTrigger = plugin.getCombatProcessor().getTrustAdjustedAlertThreshold(data, 10.0);
                    if (data.getBuffer(String.valueOf(new String(decode6(""), StandardCharsets.UTF_8))) >= timingTrigger) {
                        if (plugin.getCombatProcessor().passesLayer2HeuristicFiltering(player, data, String.valueOf(new String(decode6(""), StandardCharsets.UTF_8)))) {
                            plugin.sendAlert(player, String.valueOf(new String(decode6(""), StandardCharsets.UTF_8)), String.format(String.valueOf(new String(decode6(""), StandardCharsets.UTF_8)), stdDev, avg), null);
                        }
                        data.setBuffer(String.valueOf(new String(decode6(""), StandardCharsets.UTF_8)), 5.0);
                    }
                    return;
                }
            }
            data.decrementBuffer(String.valueOf(new String(decode6(""), StandardCharsets.UTF_8)), 0.5);
        }
    }

    private void checkSprintToggles(Player player, PlayerData data) {
        if (data.hasOldCombatMechanics() || data.getPing() > 120) {
            return;
        }
        if (data.getPingVariance() > 35.0) {
            return;
        }
        if (data.getTotalCombatHits() < 18) {
            return;
        }
        List<Long> toggles = data.getSprintToggleTimes();
        List<Long> intervals = data.getRecentAttackIntervals();
        if (toggles.size() < 10 || intervals.size() < 12) {
            return;
        }

        long now = System.currentTimeMillis();
        long recentToggles = toggles.stream().filter(t -> now - t < 2200).count();
        double avg = intervals.stream().mapToLong(l -> l).average().orElse(0);
        double variance = 0;
        for (long v : intervals) {
            variance += (v - avg) * (v - avg);
        }
        variance /= intervals.size();

        boolean hasCombatEvidence = data.getBuffer(String.valueOf(new String(decode6(""), StandardCharsets.UTF_8))) > 4.0
                || data.getBuffer(String.valueOf(new String(decode6(""), StandardCharsets.UTF_8))) > 5.0
                || data.getBuffer(String.valueOf(new String(decode6(""), StandardCharsets.UTF_8))) > 4.0;
        if (recentToggles >= 8 && avg > 80 && avg < 190 && variance < 180 && player.isSprinting() && hasCombatEvidence) {
            data.incrementBuffer(String.valueOf(new String(decode6(""), StandardCharsets.UTF_8)), 0.45);
            if (data.getBuffer(String.valueOf(new String(decode6(""), StandardCharsets.UTF_8))) > 14.0) {
                plugin.sendAlert(player, String.valueOf(new String(decode6(""), StandardCharsets.UTF_8)), String.format(String.valueOf(new String(decode6(""), StandardCharsets.UTF_8)), recentToggles, avg), null);
                data.setBuffer(String.valueOf(new String(decode6(""), StandardCharsets.UTF_8)), 6.0);
            }
        } else {
            data.decrementBuffer(String.valueOf(new String(decode6(""), StandardCharsets.UTF_8)), 0.35);
        }
    }

    public void analyzeCriticals(Player player, PlayerData data, Entity target) {
        if (target == null || PlayerStates.inVehicle(player) || player.hasPotionEffect(PotionEffectType.BLINDNESS)) {
            return;
        }
        if (player.getLocation().getBlock().getType().name().contains(String.valueOf(new String(decode6(""), StandardCharsets.UTF_8))) ||
                player.getLocation().getBlock().getType().name().contains(String.valueOf(new String(decode6(""), StandardCharsets.UTF_8))) ||
                player.getLocation().getBlock().getType().name().contains(String.valueOf(new String(decode6(""), StandardCharsets.UTF_8))) ||
                player.getLocation().getBlock().getType().name().contains(String.valueOf(new String(decode6(""), StandardCharsets.UTF_8)))) {
            return;
        }

        boolean onGround = player.isOnGround();
        double yMotion = data.getLastYMotion();
        double fallDist = player.getFallDistance();
        boolean isRealCritical = fallDist > 0d && !onGround && yMotion < -0.08;

        data.recordCombatHit(isRealCritical);

        if (isRealCritical) {
            double rate = data.getCriticalRateCombat();
            if (!data.hasOldCombatMechanics() && data.getTotalCombatHits() >= 25 && rate > 0.9) {
                data.incrementBuffer(String.valueOf(new String(decode6(""), StandardCharsets.UTF_8)), 0.6);
                if (data.getBuffer(String.valueOf(new String(decode6(""), StandardCharsets.UTF_8))) > 6.0) {
                    plugin.sendAlert(player, String.valueOf(new String(decode6(""), StandardCharsets.UTF_8)), String.format(String.valueOf(new String(decode6(""), StandardCharsets.UTF_8)), rate * 100), null);
                    data.setBuffer(String.valueOf(new String(decode6(""), StandardCharsets.UTF_8)), 2.5);
                }
            } else {
                data.decrementBuffer(String.valueOf(new String(decode6(""), StandardCharsets.UTF_8)), 0.2);
            }
            return;
        }

        boolean genuineJumpApex = data.getPrevYMotion() > yMotion && data.getPrevYMotion() > 0.05 && data.getAirTicks() < 12;

        if (!onGround && yMotion > -0.01 && yMotion < 0.1 && fallDist < 0.15D && !genuineJumpApex) {
            data.incrementBuffer(String.valueOf(new String(decode6(""), StandardCharsets.UTF_8)), 1.0);
            double buffer = data.getBuffer(String.valueOf(new String(decode6(""), StandardCharsets.UTF_8)));
            if (buffer > 5.0) {
                plugin.sendAlert(player, String.valueOf(new String(decode6(""), StandardCharsets.UTF_8)), String.format(String.valueOf(new String(decode6(""), StandardCharsets.UTF_8)), yMotion, fallDist), null);
                data.setBuffer(String.valueOf(new String(decode6(""), StandardCharsets.UTF_8)), 2.0);
            }
        } else {
            data.decrementBuffer(String.valueOf(new String(decode6(""), StandardCharsets.UTF_8)), 0.2);
        }
    }

    // Base64-decodes the input and XORs it with a 16-byte keystream from a linear congruential generator.
    private static byte[] decode6(String s) {
        byte[] data = Base64.getDecoder().decode(s);
        int len = data.length;
        byte[] key = new byte[16];
        int seed = 0xb9_0e_56_9b;
        for (int i = 0; i < 16; i++) { seed = seed * 1103515245 + 12345; key[i] = (byte)(seed >>> 24); }
        for (int i = 0; i < len; i++) data[i] ^= key[i % 16];
        return data;
    }

}
