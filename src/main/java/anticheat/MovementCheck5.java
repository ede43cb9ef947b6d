package anticheat;

import com.alpha.ghostac.Main;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;

/**
 * CHECK: movement (predictive)
 * Detects movement hacks by predicting expected position and comparing to actual.
 */
public class MovementCheck5 {

    private static class PlayerState {
        double lastVelY = 0;
        double lastGroundHorizontalSpeed = 0.1;
        int airTicks = 0;
        int groundTicks = 0;
        int violationStreak = 0;
        long lastViolationTime = 0;
    }

    private static final ConcurrentHashMap<UUID, PlayerState> playerStates = new ConcurrentHashMap<>();
    
    private static final String[] decodedStrings = {
        new String(decodeBytes(""), StandardCharsets.UTF_8),
        new String(decodeBytes(""), StandardCharsets.UTF_8),
        new String(decodeBytes(""), StandardCharsets.UTF_8),
        new String(decodeBytes(""), StandardCharsets.UTF_8),
        new String(decodeBytes(""), StandardCharsets.UTF_8),
        new String(decodeBytes(""), StandardCharsets.UTF_8),
        new String(decodeBytes(""), StandardCharsets.UTF_8),
        new String(decodeBytes(""), StandardCharsets.UTF_8),
        new String(decodeBytes(""), StandardCharsets.UTF_8),
    };

    /**
     * Main entry point - runs movement predictive check.
     */
    public static void process(Player player, PlayerData data, Location from, Location to) {
        if (player == null || data == null || from == null || to == null) return;
        if (!from.getWorld().equals(to.getWorld())) return;
        
        if (data.getWorldCache().hasKnownData() && 
            !data.getWorldCache().isKnownMovement(from.getBlockX(), from.getBlockZ(), to.getBlockX(), to.getBlockZ())) {
            return;
        }

        UUID uuid = player.getUniqueId();
        PlayerState state = playerStates.computeIfAbsent(uuid, k -> new PlayerState());

        if (isExempt(player, data)) {
            resetState(state);
            return;
        }
        double dx = to.getX() - from.getX();
        double dy = to.getY() - from.getY();
        double dz = to.getZ() - from.getZ();
        boolean onGround = checkOnGround(player, data, to);
        
        if (onGround) {
            state.groundTicks++;
            state.airTicks = 0;
        } else {
            state.airTicks++;
            state.groundTicks = 0;
        }
        double pingVariance = data.getPingVariance();
        double ping = pingVariance > 40.0 ? 0.04 : 0.0;
        double uncertainty = ping;

        MovementAnalyzer3.PlayerState movState = MovementAnalyzer3.analyze(player, data, from, to);
        if (movState.lastMovementWasZeroPointZeroThree) {
            uncertainty += 0.025;
        }
        if (movState.headHitterDetected) {
            uncertainty += 0.015;
        }

        MovementPredictor3.PredictionResult prediction = MovementPredictor3.predict(player, data, from, to, uncertainty);
        double expectedHSpeed = getExpectedHorizontalSpeed(player, data, from, to, state, onGround);
        double expectedVSpeed = getExpectedVerticalSpeed(player, data, from, to, state, onGround);
        double actualHSpeed = Math.sqrt(dx * dx + dz * dz);
        double hDeviation = Math.abs(actualHSpeed - expectedHSpeed);
        double vDeviation = Math.abs(dy - expectedVSpeed);
        double severity = 0.0;
        String reason = null;
        
        if (prediction.isZeroToleranceEligible) {
            if (prediction.horizontalDeviation > 0.006 && state.airTicks > 2) {
                severity += prediction.horizontalDeviation * 6.5;
                reason = decodedStrings[0];
            }

            if (prediction.verticalDeviation > 0.005 && !onGround) {
                severity += prediction.verticalDeviation * 7.5;
                if (reason == null) reason = decodedStrings[1];
                else reason += "+micro-fly";
            }
        }
        
        // Check horizontal speed
        if (hDeviation > 0.12 && state.airTicks > 2) {
            severity += hDeviation * 2.4;
            if (reason == null) reason = decodedStrings[2];
        }

        // Check vertical speed
        if (vDeviation > 0.09 && state.airTicks > 1) {
            if (!onGround) {
                severity += vDeviation * 3.0;
                if (reason == null) reason = decodedStrings[3];
                else reason += "+vertical";
            }
        }

        // Check Y increase
        double expectedJumpY = 0.42;
        if (dy > expectedJumpY) {
            if (onGround && !hasJumpBoost(player)) {
                severity += 0.225;
                if (reason == null) reason = decodedStrings[4];
                else reason += "+jump";
            }
        }
        
        // Check sprint speed
        if (actualHSpeed > 0.32 && onGround && player.isSprinting() && !hasSpeedEffect(player)) {
            double maxSprintSpeed = 0.2873;
            double tolerance = 0.06;
            if (actualHSpeed > maxSprintSpeed + tolerance) {
                severity += (actualHSpeed - maxSprintSpeed) * 3.5;
                if (reason == null) reason = decodedStrings[5];
                else reason += "+sprint";
            }
        }
        
        state.lastVelY = dy;
        
        if (severity > 0.5) {
            long now = System.currentTimeMillis();
            if (now - state.lastViolationTime < 500) {
                state.violationStreak++;
            } else {
                state.violationStreak = 1;
            }
            state.lastViolationTime = now;
            
            if (state.violationStreak >= 3) {
                double buffer = Math.min(1.0, severity * 0.3);
                CheckReporter.report(player, data, CheckReporter.CheckType.GENERAL, buffer, 
                    reason != null ? reason : decodedStrings[6]);
            }
        } else {
            state.violationStreak = Math.max(0, state.violationStreak - 1);
        }
    }

    private static boolean isExempt(Player player, PlayerData data) {
        if (Objects.equals(PlayerStates.gameMode(player), GameMode.CREATIVE)
                || Objects.equals(PlayerStates.gameMode(player), GameMode.SPECTATOR)) {
            return true;
        }
        if (PlayerStates.inVehicle(player)) {
            return true;
        }
        if (player.isGliding()) {
            return true;
        }
        if (data.isTeleportExempt() || data.isVelocityExempt()) {
            return true;
        }
        if (data.isWindChargeExempt() || data.isGeyserExempt()) {
            return true;
        }
        if (data.isLagSpiking()) {
            return true;
        }

        double pingVariance = data.getPingVariance();
        if (pingVariance > 80.0) {
            return true;
        }

        int ticksSinceLiquid = data.getTickCount() - data.getLastLiquidTick();
        if (ticksSinceLiquid < 5) {
            return true;
        }
        if (isOnClimbable(player, data)) {
            return true;
        }
        if (isInBubbleOrMagma(player, data)) {
            return true;
        }
        return false;
    }

    private static boolean isOnClimbable(Player player, PlayerData data) {
        Location loc = player.getLocation();
        Material feetBlock = data.getWorldCache().getBlockType(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
        Material bodyBlock = data.getWorldCache().getBlockType(loc.getBlockX(), loc.getBlockY() + 1, loc.getBlockZ());

        if (feetBlock == Material.LADDER || feetBlock == Material.VINE ||
            feetBlock == Material.SCAFFOLDING ||
            feetBlock.name().contains(decodedStrings[7]) ||
            feetBlock.name().contains(decodedStrings[8])) {
            return true;
        }
        if (bodyBlock == Material.LADDER || bodyBlock == Material.VINE ||
            bodyBlock == Material.SCAFFOLDING ||
            bodyBlock.name().contains(decodedStrings[7]) ||
            bodyBlock.name().contains(decodedStrings[8])) {
            return true;
        }

        return false;
    }

    private static boolean isInBubbleOrMagma(Player player, PlayerData data) {
        Location loc = player.getLocation();
        Material feetBlock = data.getWorldCache().getBlockType(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
        Material belowBlock = data.getWorldCache().getBlockType(loc.getBlockX(), loc.getBlockY() - 1, loc.getBlockZ());

        if (feetBlock == Material.BUBBLE_COLUMN || belowBlock == Material.BUBBLE_COLUMN) {
            return true;
        }

        if (feetBlock == Material.MAGMA_BLOCK || belowBlock == Material.MAGMA_BLOCK) {
            return true;
        }

        return false;
    }

    private static boolean checkOnGround(Player player, PlayerData data, Location to) {
        if (data.isActuallyOnGround()) return true;
        return BlockFriction.isOnGround(data.getWorldCache(), to.getX(), to.getY(), to.getZ());
    }

    private static double getExpectedHorizontalSpeed(Player player, PlayerData data, Location from, Location to,
                                                      PlayerState state, boolean onGround) {
        Material blockMaterial = data.getWorldCache().getBlockType(from.getBlockX(), from.getBlockY() - 1, from.getBlockZ());
        double slipperiness = Acceleration.slipperinessFor(blockMaterial != null ? blockMaterial.name() : null);
        double movementSpeed = 0.1;
        float walkSpeed = player.getWalkSpeed();
        if (walkSpeed != 0.2f) {
            movementSpeed = movementSpeed * (walkSpeed / 0.2f);
        }

        if (player.hasPotionEffect(PotionEffectType.SPEED)) {
            int amplifier = player.getPotionEffect(PotionEffectType.SPEED).getAmplifier();
            movementSpeed = movementSpeed * (1.0 + (amplifier + 1) * 0.2);
        }

        if (player.hasPotionEffect(PotionEffectType.SLOWNESS)) {
            int amplifier = player.getPotionEffect(PotionEffectType.SLOWNESS).getAmplifier();
            movementSpeed = movementSpeed * Math.max(0, 1.0 - (amplifier + 1) * 0.15);
        }
        
        if (player.isBlocking() || data.isBlocking()) {
            movementSpeed *= 0.2;
        }

        if (onGround) {
            double forwardAccel = Acceleration.groundAcceleration(movementSpeed, slipperiness, player.isSprinting());
            if (player.isSneaking()) forwardAccel *= 0.3;
            
            PhysicsMode physics = getPhysicsVersion(player, data);
            state.lastGroundHorizontalSpeed = Math.max(forwardAccel, state.lastGroundHorizontalSpeed * slipperiness * physics.airDragXZ);

            return Math.max(forwardAccel, state.lastGroundHorizontalSpeed);
        } else {
            PhysicsMode physics = getPhysicsVersion(player, data);
            double airSpeed = state.lastGroundHorizontalSpeed * physics.airDragXZ;
            
            double airAccel = Acceleration.airAcceleration(player.isSprinting());
            if (player.isSneaking()) airAccel *= 0.3;
            
            return Math.max(airSpeed + airAccel, airAccel);
        }
    }

    private static double getExpectedVerticalSpeed(Player player, PlayerData data, Location from, Location to,
                                                    PlayerState state, boolean onGround) {
        if (onGround && state.lastVelY > 0.1) {
            PhysicsMode physics = getPhysicsVersion(player, data);
            int jumpBoost = hasJumpBoost(player) ? player.getPotionEffect(PotionEffectType.JUMP_BOOST).getAmplifier() + 1 : 0;
            return physics.jumpMotion + jumpBoost * 0.1;
        }

        PhysicsMode physics = getPhysicsVersion(player, data);
        double expectedVel;

        if (player.hasPotionEffect(PotionEffectType.LEVITATION)) {
            int levAmp = player.getPotionEffect(PotionEffectType.LEVITATION).getAmplifier();
            expectedVel = Acceleration.applyLevitation(state.lastVelY, levAmp);
        } else {
            boolean hasSlowFalling = player.hasPotionEffect(PotionEffectType.SLOW_FALLING) && state.lastVelY <= 0;
            expectedVel = physics.endOfTickVertical(
                    state.lastVelY,
                    player.hasGravity(),
                    hasSlowFalling
            );

            if (player.hasPotionEffect(PotionEffectType.SLOW_FALLING)) {
                expectedVel = Math.max(expectedVel, -0.04);
            }
        }
        if (expectedVel < -3.92) {
            expectedVel = -3.92;
        }

        if (onGround && expectedVel < 0) {
            expectedVel = 0;
        }

        return expectedVel;
    }

    private static PhysicsMode getPhysicsVersion(Player player, PlayerData data) {
        Main plugin = Main.getInstance();
        if (plugin != null && plugin.getProtocolVersionAdapter() != null) {
            ProtocolAdapter.ProtocolProfile profile = plugin.getProtocolVersionAdapter().getProfile(player, data);
            if (profile != null && profile.physics != null) {
                return profile.physics;
            }
            return PhysicsMode.MODERN;
        }
        return PhysicsMode.MODERN;
    }

    private static boolean hasJumpBoost(Player player) {
        return player.hasPotionEffect(PotionEffectType.JUMP_BOOST);
    }

    private static boolean hasSpeedEffect(Player player) {
        return player.hasPotionEffect(PotionEffectType.SPEED);
    }

    private static void resetState(PlayerState state) {
        state.lastVelY = 0;
        state.lastGroundHorizontalSpeed = 0.1;
        state.airTicks = 0;
        state.groundTicks = 0;
        state.violationStreak = 0;
    }

    public static void cleanup(UUID uuid) {
        playerStates.remove(uuid);
    }

    private static byte[] decodeBytes(String encoded) {
        byte[] data = Base64.getDecoder().decode(encoded);
        int len = data.length;
        byte[] key = new byte[16];
        int seed = -1038208878;
        for (int i = 0; i < 16; i++) {
            seed = seed * 1103515245 + 12345;
            key[i] = (byte)(seed >>> 24);
        }
        for (int i = 0; i < len; i++) {
            data[i] = (byte)(data[i] ^ key[i % 16]);
        }
        return data;
    }
}
