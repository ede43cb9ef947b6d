package anticheat;

import com.alpha.ghostac.Main;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Deque;
import java.util.List;
import java.util.OptionalDouble;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;

public class MovementPatternCheck implements Listener {

    private static final String[] strings = {
        new String(decodeXor(""), StandardCharsets.UTF_8),
        new String(decodeXor(""), StandardCharsets.UTF_8),
        new String(decodeXor(""), StandardCharsets.UTF_8),
        new String(decodeXor(""), StandardCharsets.UTF_8),
        new String(decodeXor(""), StandardCharsets.UTF_8),
        new String(decodeXor(""), StandardCharsets.UTF_8)
    };

    private final Main plugin;
    private static final int minHistorySize = 48;

    public MovementPatternCheck(final Main plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onMove(final PlayerMoveEvent event) {
        if (!plugin.isCheckEnabled(strings[0], strings[1])) return;

        final Player player = event.getPlayer();
        if (player.hasPermission(strings[2])) return;
        if (PlayerStates.inVehicle(player)) return;

        final PlayerData data = plugin.getData(player);
        if (data == null) return;

        final Deque<TickFrame> history = data.getPositionHistory();
        if (history == null || history.size() < minHistorySize) return;
        if (data.isLagSpiking()) {
            data.decrementBuffer(strings[3], 0.6);
            return;
        }
        if (data.isTeleportExempt() || data.isVelocityExempt()) {
            data.decrementBuffer(strings[3], 0.6);
            return;
        }

        final List<Location> locations = new ArrayList<>(minHistorySize);
        final int skip = Math.max(0, history.size() - minHistorySize);
        int index = 0;
        for (final TickFrame position : history) {
            if (index++ < skip) continue;
            locations.add(position.location);
        }
        if (locations.size() < 2) return;

        final Location current = player.getLocation();
        locations.removeIf(location -> !LocationWorlds.sameWorld(location, current));
        if (locations.size() < 2) return;

        final double straightness = straightness(locations);
        final double consistency = speedConsistency(locations);
        final double yawGrid = yawAlignment(locations);
        final double yawVariance = yawVariance(locations);
        final double verticalNoise = verticalNoise(locations);
        final double horizontalDistance = horizontalDistance(locations);

        final boolean movingEnough = horizontalDistance > 12.0;
        // Very straight, evenly paced, grid-aligned and flat movement looks scripted
        final boolean machinePath =
            straightness > 0.965
                && consistency > 0.965
                && yawGrid > 0.72
                && yawVariance < 2.4
                && verticalNoise < 0.04
                && movingEnough;

        if (machinePath) {
            data.incrementBuffer(strings[3], 0.7);
            data.registerSignal(strings[4], 0.7, System.currentTimeMillis());

            if (data.getBuffer(strings[3]) > 10.0) {
                plugin.sendAlert(
                    player,
                    strings[3],
                    String.format(strings[5], straightness, consistency, yawGrid, yawVariance, horizontalDistance),
                    event
                );
                data.setBuffer(strings[3], 3.0);
            }
        } else {
            data.decrementBuffer(strings[3], 0.45);
        }
    }

    private double straightness(final List<Location> positions) {
        if (positions.size() < 2) return 0;
        double totalDistance = 0;
        final Location first = positions.get(0);
        final Location last = positions.get(positions.size() - 1);
        final double directDistance = first.distance(last);

        for (int i = 0; i < positions.size() - 1; i++) {
            totalDistance += positions.get(i).distance(positions.get(i + 1));
        }
        if (totalDistance <= 0) return 0;
        return directDistance / totalDistance;
    }

    private double speedConsistency(final List<Location> positions) {
        if (positions.size() < 3) return 0;
        final List<Double> distances = new ArrayList<>();
        for (int i = 0; i < positions.size() - 1; i++) {
            distances.add(positions.get(i).distance(positions.get(i + 1)));
        }
        final double mean = distances.stream().mapToDouble(Double::doubleValue).average().orElse(0);
        if (mean <= 0) return 0;
        final double variance = distances.stream()
            .mapToDouble(distance -> {
                final double delta = distance - mean;
                return delta * delta;
            })
            .average()
            .orElse(0);
        final double deviation = Math.sqrt(variance);
        final double coefficient = deviation / mean;
        return Math.max(0, 1.0 - coefficient);
    }

    // Share of moving steps whose heading lies close to a multiple of 45 degrees
    private double yawAlignment(final List<Location> positions) {
        if (positions.size() < 8) return 0;
        int aligned = 0;
        int moving = 0;

        for (int i = 1; i < positions.size(); i++) {
            final Location from = positions.get(i - 1);
            final Location to = positions.get(i);
            final double dx = to.getX() - from.getX();
            final double dz = to.getZ() - from.getZ();
            final double distance = Math.hypot(dx, dz);
            if (distance < 0.06) continue;
            moving++;
            final double yaw = Math.toDegrees(Math.atan2(-dx, dz));
            final double normalized = ((yaw % 45.0) + 45.0) % 45.0;
            if (normalized < 1.25 || normalized > 43.75) aligned++;
        }

        if (moving == 0) return 0;
        return (double) aligned / moving;
    }

    private double yawVariance(final List<Location> positions) {
        if (positions.size() < 8) return Double.MAX_VALUE;
        final List<Double> deltas = new ArrayList<>();
        for (int i = 1; i < positions.size(); i++) {
            final float yaw = positions.get(i).getYaw();
            final double delta = Math.abs(normalizeYaw(yaw - positions.get(i - 1).getYaw()));
            if (delta > 0.05) deltas.add(delta);
        }
        if (deltas.size() < 6) return Double.MAX_VALUE;

        final double mean = deltas.stream().mapToDouble(Double::doubleValue).average().orElse(0);
        final OptionalDouble variance = deltas.stream()
            .mapToDouble(delta -> {
                final double centered = delta - mean;
                return centered * centered;
            })
            .average();
        return variance.orElse(Double.MAX_VALUE);
    }

    private double verticalNoise(final List<Location> positions) {
        if (positions.size() < 2) return 1.0;
        double total = Double.longBitsToDouble(0x5bbc9435a0000000L ^ 0x5bbc9435a0000000L);
        for (int i = 1; i < positions.size(); i++) {
            total += Math.abs(positions.get(i).getY() - positions.get(i - 1).getY());
        }
        return total / (positions.size() - 1);
    }

    private double horizontalDistance(final List<Location> positions) {
        double total = Double.longBitsToDouble(0x1544875300000000L ^ 0x1544875300000000L);
        for (int i = 1; i < positions.size(); i++) {
            final Location from = positions.get(i - 1);
            final Location to = positions.get(i);
            total += Math.hypot(to.getX() - from.getX(), to.getZ() - from.getZ());
        }
        return total;
    }

    private double normalizeYaw(double yaw) {
        yaw = yaw % 360.0;
        if (yaw >= 180.0) yaw -= 360.0;
        if (yaw < -180.0) yaw += 360.0;
        return yaw;
    }

    private static byte[] decodeXor(final String encoded) {
        final byte[] data = Base64.getDecoder().decode(encoded);
        final byte[] key = new byte[16];
        int seed = 167201419;
        // Key bytes come from a linear congruential generator
        for (int i = 0; i < key.length; i++) {
            seed = seed * 1103515245 + 12345;
            key[i] = (byte) (seed >>> 24);
        }
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (data[i] ^ key[i % key.length]);
        }
        return data;
    }
}
