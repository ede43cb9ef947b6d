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
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;

public class FluidMovementCheck {

    // Vertical offsets of the fluid sample points, relative to the player's feet
    private static final double[] SAMPLE_Y_OFFSETS = {-0.2, -0.05, 0.0, 0.6, 1.2, 1.7};

    // Horizontal offsets of the fluid sample points
    private static final double[][] SAMPLE_XZ_OFFSETS = {
            {0.0, 0.0},
            {-0.299, -0.299},
            {-0.299, 0.299},
            {0.299, -0.299},
            {0.299, 0.299}
    };

    private static final long FLAG_MISMATCH_WINDOW_MS = 150L;

    private static final int TRACKING_THRESHOLD = 4;
    private static final int MAX_TRACKING_CONFIDENCE = 40;
    private static final ConcurrentHashMap<UUID, TrackingState> stateByPlayer = new ConcurrentHashMap<>();
    private static final String[] reasonLabels = {
            new String(decodeString(""), StandardCharsets.UTF_8),
            new String(decodeString(""), StandardCharsets.UTF_8),
            new String(decodeString(""), StandardCharsets.UTF_8),
            new String(decodeString(""), StandardCharsets.UTF_8),
            new String(decodeString(""), StandardCharsets.UTF_8),
            new String(decodeString(""), StandardCharsets.UTF_8),
            new String(decodeString(""), StandardCharsets.UTF_8),
            new String(decodeString(""), StandardCharsets.UTF_8),
            new String(decodeString(""), StandardCharsets.UTF_8),
            new String(decodeString(""), StandardCharsets.UTF_8),
            new String(decodeString(""), StandardCharsets.UTF_8),
            new String(decodeString(""), StandardCharsets.UTF_8)};

    private static class TrackingState {
        final EwmaStabilityTracker verticalBias = new EwmaStabilityTracker(0.08, 0.01);
        final EwmaStabilityTracker horizontalBias = new EwmaStabilityTracker(0.08, 0.01);
        final EwmaStabilityTracker horizontalDecayBias = new EwmaStabilityTracker(0.1, 0.015);
        double simVelY;
        double simVelX;
        double simVelZ;
        int liquidTicks;
        int violationStreak;
        int flagMismatchStreak;
        int trackingConfidence;
        long lastViolationTime;
        long lastFlagMismatchTime;
        boolean wasInLiquid;
        boolean simInitialized;
    }

    private static final class FluidSample {
        int totalSamples;
        int overlappingSamples;
        int lavaSamples;
        int bubbleColumnSamples;
        double overlapFraction;
    }

    public static void process(final Player player,
                                final PlayerData data,
                                final Location from,
                                final Location to) {
        if (player == null || data == null) {
            return;
        }
        if (from == null || to == null) {
            return;
        }
        if (!from.getWorld().equals(to.getWorld())) {
            return;
        }
        LayeredBlockView worldCache = data.getWorldCache();
        if (worldCache.hasKnownData()) {
            if (!worldCache.isKnownMovement(from.getBlockX(), from.getBlockZ(),
                    to.getBlockX(), to.getBlockZ())) {
                return;
            }
        }
        final UUID playerId = player.getUniqueId();

        final TrackingState state = stateByPlayer.computeIfAbsent(playerId, ignored -> new TrackingState());
        final LayeredBlockView world = data.getWorldCache();
        final boolean swimmingSupported = supportsSwimming(player, data);
        final PhysicsMode physics = resolvePhysics(player, data);
        final boolean isSwimming = swimmingSupported && player.isSwimming();
        if (PlayerStates.inVehicle(player)) {
            resetState(state);
            return;
        }
        final FluidSample sample = sampleFluids(world, to);
        final boolean inLiquid = sample.overlappingSamples > 0;
        final boolean inLava = sample.lavaSamples > 0;
        final boolean touchesBubbleColumn = sample.bubbleColumnSamples > 0;
        if (inLiquid) {
            // Capped just past the sinking-check threshold so the exit grace stays short
            state.liquidTicks = Math.min(6, state.liquidTicks + 1);
            state.wasInLiquid = true;
        } else if (state.wasInLiquid) {
            state.liquidTicks = Math.max(0, state.liquidTicks - 1);
            if (state.liquidTicks == 0) {
                state.wasInLiquid = false;
            }
        }
        if (!inLiquid && !state.wasInLiquid) {
            resetState(state);
            return;
        }
        if (isExemptFromMovementCheck(player, data)) {
            resetState(state);
            return;
        }

        boolean clientClaimsSubmerged = player.isSwimming() || player.isInWater();
        boolean serverConfirmsSubmerged = sample.overlapFraction >= 0.5;
        if (serverConfirmsSubmerged && !clientClaimsSubmerged) {
            long flagMismatchNow = System.currentTimeMillis();
            if (flagMismatchNow - state.lastFlagMismatchTime > FLAG_MISMATCH_WINDOW_MS) {
                state.flagMismatchStreak++;
                state.lastFlagMismatchTime = flagMismatchNow;
            }
        } else {
            state.flagMismatchStreak = Math.max(0, state.flagMismatchStreak - 1);
        }

        double horizontalDx = to.getX() - from.getX();
        double verticalDy = to.getY() - from.getY();
        double verticalDz = to.getZ() - from.getZ();
        double horizontalDiffSq = horizontalDx * horizontalDx;
        double depthStriderSq = verticalDz * verticalDz;
        double horizontalDiff = Math.sqrt(horizontalDiffSq + depthStriderSq);
        double actualVelocity = verticalDy;
        double totalViolation = 0;
        String reason = null;
        double gravity = inLava ? physics.lavaGravity : (swimmingSupported ? physics.waterGravity : 0.02);
        double drag = inLava ? physics.lavaDrag : physics.waterDrag;
        int seaLevel = (int) Math.floor(from.getX());
        int depolLevel = (int) Math.floor(from.getY());
        int plexLevel = (int) Math.floor(from.getZ());
        double flowSpeed = physics.fluidFlowScale;
        double flowSpeedLava = physics.lavaFlowScale;
        double lavaDragScale = flowSpeedLava / Math.max(1.0E-9, physics.fluidFlowScale);
        double[] flow = FlowEstimator.estimate(world, seaLevel, depolLevel, plexLevel,
                inLava, flowSpeed, lavaDragScale);
        if (!state.simInitialized) {
            state.simVelY = actualVelocity;
            state.simVelX = horizontalDx;
            state.simVelZ = verticalDz;
            state.simInitialized = true;
            state.trackingConfidence = 0;
        }
        double simUpwardTarget = state.simVelY - gravity;
        double simUpwardVelocity = simUpwardTarget * drag;
        if (isSwimming && player.isSprinting()) {
            simUpwardVelocity += 0.045;
        }
        if (flow != null) {
            simUpwardVelocity += flow[1];
        }
        simUpwardVelocity = Math.max(-0.7, Math.min(0.85, simUpwardVelocity));
        double verticalDeviation = verticalDy - simUpwardVelocity;
        state.verticalBias.update(verticalDeviation);
        boolean trackedCleanly = Math.abs(verticalDeviation) < 0.03;
        if (trackedCleanly) {
            state.simVelY = actualVelocity;
            state.trackingConfidence = Math.min(MAX_TRACKING_CONFIDENCE, state.trackingConfidence + 1);
        } else {
            state.simVelY = simUpwardVelocity;
            state.trackingConfidence = Math.max(0, state.trackingConfidence - 2);
        }
        boolean trackingConfident = state.trackingConfidence >= TRACKING_THRESHOLD;
        if (trackingConfident && Math.abs(state.verticalBias.getShortTerm()) > 0.02
                && Math.abs(verticalDeviation) > 0.02) {
            totalViolation += Math.abs(verticalDeviation) * 2.4;
            reason = reasonLabels[0];
        }
        // Rising in liquid without swimming or Depth Strider
        if (verticalDy > 0.12 && !isSwimming && !hasDepthStrider(player)) {
            double fallSpeed = verticalDy * 3.0;
            totalViolation += fallSpeed;
            reason = appendReason(reason, reasonLabels[1]);
        }
        // Sinking straight down after staying in liquid for a while
        if (inLiquid && horizontalDiff < 0.02 && verticalDy < -0.1 && state.liquidTicks > 5) {
            double surfaceViolation = Math.abs(verticalDy) * 1.5;
            totalViolation += surfaceViolation;
            reason = appendReason(reason, reasonLabels[2]);
        }
        double maxHorizontalSpeed = maxHorizontalSpeed(player, inLiquid, inLava, isSwimming);
        double horizontalOverSpeed = horizontalDiff - maxHorizontalSpeed;
        state.horizontalBias.update(Math.max(0.0, horizontalOverSpeed));
        if (horizontalOverSpeed > 0.0) {
            totalViolation += horizontalOverSpeed * 2.5;
            reason = appendReason(reason, reasonLabels[3]);
        }
        boolean trackedWell = !touchesBubbleColumn && state.trackingConfidence > 0
                && !data.hasActiveDirectionalInput();
        if (trackedWell) {
            // Without directional input, horizontal momentum should only decay
            double predictedHorizontalDx = state.simVelX * drag;
            double predictedHorizontalDz = state.simVelZ * drag;
            if (flow != null) {
                predictedHorizontalDx += flow[0];
                predictedHorizontalDz += flow[2];
            }
            double predictedHorizontalSpeed = Math.sqrt(predictedHorizontalDx * predictedHorizontalDx
                            + predictedHorizontalDz * predictedHorizontalDz);
            double measuredHorizontalDecel = horizontalDiff - predictedHorizontalSpeed;
            state.horizontalDecayBias.update(Math.max(0.0, measuredHorizontalDecel));
            // Requires persisted drag bias over time before flagging
            if (trackingConfident && measuredHorizontalDecel > 0.015
                    && state.horizontalDecayBias.getShortTerm() > 0.015) {
                totalViolation += measuredHorizontalDecel * 2.2;
                reason = appendReason(reason, reasonLabels[4]);
            }
            state.simVelX = trackedCleanly ? horizontalDx : predictedHorizontalDx;
            state.simVelZ = trackedCleanly ? verticalDz : predictedHorizontalDz;
        } else {
            state.simVelX = horizontalDx;
            state.simVelZ = verticalDz;
        }
        // Upward velocity inside lava
        if (inLava && verticalDy > 0.08) {
            totalViolation += verticalDy * 3.0;
            reason = appendReason(reason, reasonLabels[5]);
        }
        double surfaceFraction = sample.overlapFraction;
        boolean _nearSurface = surfaceFraction > 0.0 && surfaceFraction < 0.45;
        if (_nearSurface && !isSwimming) {
            double fallSpeed = Math.abs(verticalDy);
            if (horizontalDiff > 0.18 && fallSpeed < 0.1) {
                totalViolation += Math.max(0.0, horizontalDiff - 0.15) * 3.0;
                reason = appendReason(reason, reasonLabels[6]);
                if (data.isClientOnGround() && fallSpeed < 0.05) {
                    totalViolation += 0.8;
                    reason = appendReason(reason, reasonLabels[7]);
                }
            }
        }
        boolean sustainedTrackingAnomaly = trackingConfident
                && (Math.abs(state.verticalBias.getShortTerm() - state.verticalBias.getLongTerm()) > 0.03
                || Math.abs(state.horizontalBias.getShortTerm() - state.horizontalBias.getLongTerm()) > 0.03
                || (state.horizontalDecayBias.getShortTerm() - state.horizontalDecayBias.getLongTerm()) > 0.02);
        long now = System.currentTimeMillis();
        if (totalViolation > 0.5 || sustainedTrackingAnomaly || state.flagMismatchStreak >= 2) {
            if (now - state.lastViolationTime < 500) {
                state.violationStreak++;
            } else {
                state.violationStreak = 1;
            }
            state.lastViolationTime = now;
            String detailed = reason != null ? reason : reasonLabels[8];
            if (state.flagMismatchStreak >= 2) {
                detailed = appendReason(detailed, reasonLabels[9]);
                totalViolation = Math.max(totalViolation, 0.6);
            }
            // Need fewer anomalous ticks when serverConfirmsSubmerged contradicts the flag
            int requiredStreak = state.flagMismatchStreak >= 2 ? 1 : 3;
            if (state.violationStreak >= requiredStreak) {
                // Confidence scales from 0.6 up to 1.0 at full tracking confidence (40)
                double confidence = 0.6 + 0.4 * Math.min(1.0, state.trackingConfidence / 40.0);
                CheckReporter.report(player, data, CheckReporter.CheckType.LIQUID,
                        Math.min(1.0, totalViolation * 0.3 * confidence),
                        detailed);
            }
        } else {
            state.violationStreak = Math.max(0, state.violationStreak - 1);
        }
    }

    private static String appendReason(String existing, String extra) {
        return existing == null ? extra : existing + "+" + extra;
    }

    // Adapter may not exist or return null
    private static PhysicsMode resolvePhysics(Player player, PlayerData data) {
        Main plugin = Main.getInstance();
        if (plugin == null || plugin.getProtocolVersionAdapter() == null) {
            return PhysicsMode.MODERN;
        }
        ProtocolAdapter.ProtocolProfile profile = plugin.getProtocolVersionAdapter().getProfile(player, data);
        if (profile == null || profile.physics == null) {
            return PhysicsMode.MODERN;
        }
        return profile.physics;
    }

    // Profiles without the swimming mechanic skip anything conditioned on isSwimming()
    private static boolean supportsSwimming(Player player, PlayerData data) {
        Main plugin = Main.getInstance();
        if (plugin == null || plugin.getProtocolVersionAdapter() == null) {
            return true;
        }
        ProtocolAdapter.ProtocolProfile profile = plugin.getProtocolVersionAdapter().getProfile(player, data);
        return profile == null || profile.supportsSwimmingMechanic;
    }

    private static boolean isExemptFromMovementCheck(Player player, PlayerData data) {
        if (Objects.equals(PlayerStates.gameMode(player), GameMode.CREATIVE)
                || Objects.equals(PlayerStates.gameMode(player), GameMode.SPECTATOR)) {
            return true;
        }
        if (data.isTeleportExempt()) {
            return true;
        }
        if (data.isVelocityExempt()) {
            return true;
        }
        if (data.isWindChargeExempt()) {
            return true;
        }
        if (data.isGeyserExempt()) {
            return true;
        }
        return false;
    }

    private static FluidSample sampleFluids(LayeredBlockView world, Location location) {
        FluidSample sample = new FluidSample();
        double baseY = location.getY();
        double baseX = location.getX();
        double baseZ = location.getZ();
        for (double yOffset : SAMPLE_Y_OFFSETS) {
            for (double[] xzOffset : SAMPLE_XZ_OFFSETS) {
                sample.totalSamples++;
                int sampleX = (int) Math.floor(baseX + xzOffset[0]);
                int sampleY = (int) Math.floor(baseY + yOffset);
                int sampleZ = (int) Math.floor(baseZ + xzOffset[1]);
                Material type = world.getBlockType(sampleX, sampleY, sampleZ);
                if (!isLiquidBlock(type)) {
                    continue;
                }
                sample.overlappingSamples++;
                if (type == Material.LAVA) {
                    sample.lavaSamples++;
                }
                if (type == Material.BUBBLE_COLUMN) {
                    sample.bubbleColumnSamples++;
                }
            }
        }
        sample.overlapFraction = sample.totalSamples == 0 ? 0.0
                : (double) sample.overlappingSamples / sample.totalSamples;
        return sample;
    }

    private static boolean isLiquidBlock(Material type) {
        return type == Material.WATER || type == Material.LAVA || type == Material.SEAGRASS
                || type == Material.TALL_SEAGRASS || type == Material.BUBBLE_COLUMN
                || type.name().contains(reasonLabels[10]) || type.name().contains(reasonLabels[11]);
    }

    private static double maxHorizontalSpeed(Player player, boolean inLiquid, boolean inLava, boolean isSwimming) {
        double base = inLava ? 0.1 : 0.15;
        if (isSwimming) {
            base *= 1.5;
        }
        if (hasDepthStrider(player)) {
            int level = player.getEquipment() != null && player.getEquipment().getBoots() != null
                    && player.getEquipment().getBoots().getEnchantments().containsKey(Enchantment.DEPTH_STRIDER)
                    ? player.getEquipment().getBoots().getEnchantmentLevel(Enchantment.DEPTH_STRIDER) : 0;
            base *= 1.0 + level * 0.15;
        }
        if (player.hasPotionEffect(PotionEffectType.SPEED)) {
            int amplifier = player.getPotionEffect(PotionEffectType.SPEED).getAmplifier() + 1;
            base *= 1.0 + amplifier * 0.1;
        }
        if (player.hasPotionEffect(PotionEffectType.DOLPHINS_GRACE)) {
            base *= 1.3;
        }
        return base;
    }

    private static boolean hasDepthStrider(Player player) {
        return player.getEquipment() != null
                && player.getEquipment().getBoots() != null
                && player.getEquipment().getBoots().getEnchantments().containsKey(Enchantment.DEPTH_STRIDER);
    }

    private static void resetState(TrackingState state) {
        state.simVelY = 0.0;
        state.simVelX = 0.0;
        state.simVelZ = 0.0;
        state.simInitialized = false;
        state.liquidTicks = 0;
        state.violationStreak = 0;
        state.flagMismatchStreak = 0;
        state.trackingConfidence = 0;
        state.wasInLiquid = false;
        state.verticalBias.reset();
        state.horizontalBias.reset();
        state.horizontalDecayBias.reset();
    }

    public static void cleanup(UUID playerId) {
        stateByPlayer.remove(playerId);
    }

    // Base64 decode, then XOR with a 16-byte keystream from a linear congruential generator
    private static byte[] decodeString(String base64) {
        byte[] enc = Base64.getDecoder().decode(base64);
        int len = enc.length;
        byte[] key = new byte[16];
        int seed = 30891233;
        for (int i = 0; i < 16; i++) {
            seed = seed * 1103515245 + 12345;
            key[i] = (byte) (seed >>> 24);
        }
        for (int i = 0; i < len; i++) {
            enc[i] ^= key[i % 16];
        }
        return enc;
    }

}
