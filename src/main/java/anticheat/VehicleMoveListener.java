package anticheat;

import com.alpha.ghostac.Main;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Vehicle;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.vehicle.VehicleMoveEvent;

public class VehicleMoveListener implements Listener
{

    private final Main plugin;
    private final Map<UUID, VehicleState> playerStates;

    private static double lastLimitA;
    private static double lastLimitB;

    // Obfuscated string table
    private static final String[] decodedStrings = {
        new String(decodeString(""), StandardCharsets.UTF_8),
        new String(decodeString(""), StandardCharsets.UTF_8),
        new String(decodeString(""), StandardCharsets.UTF_8),
        new String(decodeString(""), StandardCharsets.UTF_8),
        new String(decodeString(""), StandardCharsets.UTF_8),
        new String(decodeString(""), StandardCharsets.UTF_8),
        new String(decodeString(""), StandardCharsets.UTF_8),
        new String(decodeString(""), StandardCharsets.UTF_8)
    };

    /**
     * Constructs a new VehicleMoveListener
     * 
     * @param plugin The main plugin instance
     */
    public VehicleMoveListener(Main plugin)
    {
        this.plugin = plugin;
        this.playerStates = new ConcurrentHashMap<>();
    }

    @EventHandler
    public void onVehicleMove(VehicleMoveEvent event)
    {
        Vehicle vehicle = event.getVehicle();

        if (vehicle == null)
            return;

        // Only handle matching vehicle types
        if (!vehicle.getType().name().contains(decodedStrings[0]))
            return;

        // Get the player riding the vehicle
        List<Entity> passengers = vehicle.getPassengers();
        if (passengers.isEmpty())
            return;

        if (!(passengers.get(0) instanceof Player))
            return;

        Player player = (Player) passengers.get(0);
        if (player.hasPermission(decodedStrings[1]))
            return;

        PlayerData data = plugin.getData(player);
        if (data == null)
            return;

        Location from = event.getFrom();
        Location to = event.getTo();
        if (from != null && to != null) {
            if (data.checks() != null) {
                data.checks().dispatchVehicleMove(player, vehicle, from, to);
            }
            VehicleMovementCheck.check(player, data, from, to, plugin);
            VehicleMoveProcessor.process(player, data, from, to);
        }

        if (!plugin.isCheckEnabled(decodedStrings[2], decodedStrings[3])) {
            return;
        }

        if (data.isMobile() || data.isLagSpiking()) {
            return;
        }

        // Skip players that are currently exempt because of a teleport
        if (data.isTeleportExempt()) {
            return;
        }

        // Only check players in survival or adventure mode
        if (!PlayerStates.isSurvival(player) && player.getGameMode() != org.bukkit.GameMode.ADVENTURE) {
            return;
        }

        UUID playerId = player.getUniqueId();
        VehicleState bdata = playerStates.computeIfAbsent(playerId, k -> new VehicleState());

        // Calculate the horizontal movement speed
        long now = System.currentTimeMillis();
        double horizontalSpeed = Math
                .sqrt((event.getTo().getX() - event.getFrom().getX()) * (event.getTo().getX() - event.getFrom().getX())
                        + (event.getTo().getZ() - event.getFrom().getZ())
                                * (event.getTo().getZ() - event.getFrom().getZ()));

        // Calculate the maximum allowed speed based on player status
        double maxSpeed = 0.38;

        // Raise the limit while the player is sprinting
        if (player.isSprinting()) {
            maxSpeed = 0.46;
        }

        // Apply ping compensation
        if (data.getPing() > 150) {
            maxSpeed += 0.05;
        }

        // Apply TPS compensation
        if (plugin.getTpsMonitor() != null) {
            double tps = plugin.getTpsMonitor().getTPS();
            double currentLimitA = 19.0;
            if (tps < currentLimitA) {
                maxSpeed += 0.05;
            }
        }

        Location boatLoc = vehicle.getLocation();
        // Raise the limit for certain block types below the vehicle
        Material below = boatLoc.clone().subtract(0, 0.1, 0).getBlock().getType();
        String belowName = below.name();

        if (belowName.contains(decodedStrings[4])) {
            maxSpeed = Math.max(maxSpeed, 0.95);
        } else if (belowName.contains(decodedStrings[5])) {
            maxSpeed = Math.max(maxSpeed, 0.95);
        }

        // Check if player is moving too fast
        if (horizontalSpeed > maxSpeed * 1.25) {
            data.incrementBuffer(decodedStrings[6], 1.2);

            // Report if buffer exceeds threshold
            double buffer = data.getBuffer(decodedStrings[6]);
            if (buffer > 6.0) {
                plugin.sendAlert(player,
                        decodedStrings[6],
                        String.format(decodedStrings[7],
                                horizontalSpeed,
                                maxSpeed,
                                player.isSprinting()),
                        null);
                data.setBuffer(decodedStrings[6], 2.5);
            }
        } else {
            // Decrement buffer for legitimate movement
            data.decrementBuffer(decodedStrings[6], 0.3);
        }

        // Update state
        bdata.setLastSpeed(horizontalSpeed);
        bdata.setLastCheckTime(now);
    }

    @EventHandler
    private void onPlayerQuit(PlayerQuitEvent event)
    {
        playerStates.remove(event.getPlayer().getUniqueId());
    }

    // Decodes an obfuscated string (Base64, then XOR with an LCG-generated key)
    private static byte[] decodeString(String data) {
        byte[] input = Base64.getDecoder().decode(data);
        int keyLen = 16;
        byte[] key = new byte[keyLen];
        int seed = -1415123609;
        for (int i = 0; i < keyLen; i++) {
            seed = (seed * 1103515245) + 12345; // LCG
            key[i] = (byte) (seed >>> 24);
        }
        for (int i = 0; i < input.length; i++) {
            input[i] ^= key[i % keyLen];
        }
        return input;
    }

    private static class VehicleState {
        private double lastSpeed = 0.0;
        private long lastCheckTime = 0;

        public VehicleState() {}

        public double getLastSpeed() { return lastSpeed; }
        public void setLastSpeed(double speed) { this.lastSpeed = speed; }
        public long getLastCheckTime() { return lastCheckTime; }
        public void setLastCheckTime(long time) { this.lastCheckTime = time; }
    }
}
