package anticheat;

import com.alpha.ghostac.Main;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public class MovementPredictor3 {

    // Material name fragments that count as climbable
    private static final String[] blockNameHints = {
            new String(decodeString(""), StandardCharsets.UTF_8),
            new String(decodeString(""), StandardCharsets.UTF_8),
            new String(decodeString(""), StandardCharsets.UTF_8),
            new String(decodeString(""), StandardCharsets.UTF_8)
    };

    public static class MovementState {
        public Vector lastVelocity = new Vector(0, 0, 0);
        public boolean wasOnGround = true;
        public int airTicks = 0;
        public int groundTicks = 0;
        public long lastUpdateTime = System.currentTimeMillis();
        public double lastJumpY = 0.0;
        public int consecutiveAirMismatch = 0;
    }

    public static class PredictionResult {
        public final Vector expectedVelocity;
        public final double vectorDeviation;
        public final double horizontalDeviation;
        public final double verticalDeviation;
        public final boolean isZeroToleranceEligible;

        public PredictionResult(Vector expectedVelocity,
                                double vectorDeviation,
                                double horizontalDeviation,
                                double verticalDeviation,
                                boolean isZeroToleranceEligible) {
            this.expectedVelocity = expectedVelocity;
            this.vectorDeviation = vectorDeviation;
            this.horizontalDeviation = horizontalDeviation;
            this.verticalDeviation = verticalDeviation;
            this.isZeroToleranceEligible = isZeroToleranceEligible;
        }
    }

    private static final ConcurrentHashMap<UUID, MovementState> playerStates = new ConcurrentHashMap<>();

    public static PredictionResult predict(Player player,
                                           PlayerData data,
                                           Location fromLocation,
                                           Location toLocation,
                                           double lagAllowance) {
        if (player == null || data == null || fromLocation == null || toLocation == null) {
            return new PredictionResult(new Vector(0,0,0), 0.0, 0.0, 0.0, false);
        }

        UUID uuid = player.getUniqueId();
        MovementState state = playerStates.computeIfAbsent(uuid, k -> new MovementState());

        Vector actualMovement = new Vector(
                toLocation.getX() - fromLocation.getX(),
                toLocation.getY() - fromLocation.getY(),
                toLocation.getZ() - fromLocation.getZ()
        );

        LayeredBlockView wc = data.getWorldCache();

        boolean currentGroundPhysics = BlockFriction.isOnGround(wc, toLocation.getX(), toLocation.getY(), toLocation.getZ());
        boolean currentOnGround = currentGroundPhysics || data.isActuallyOnGround();
        boolean currentOnClimbable = isOnClimbable(data, fromLocation) || isOnClimbable(data, toLocation);

        if (currentOnGround) {
            state.groundTicks++;
            state.airTicks = 0;
            state.consecutiveAirMismatch = 0;
        } else {
            state.airTicks++;
            state.groundTicks = 0;
        }

        double slipperibe = slipperinessBelow(data, fromLocation, state.wasOnGround);

        Vector expectedVelocity =
                computeExpectedVelocity(player, data, state, actualMovement, slipperibe, currentOnGround, currentOnClimbable);

        Vector actualVel = actualMovement.clone();
        Vector diff = actualVel.subtract(expectedVelocity);
        double vectorDevation = diff.length();
        double horizontalDeviation = Math.sqrt(diff.getX() * diff.getX() + diff.getZ() * diff.getZ());
        double verticalDeviation = Math.abs(diff.getY());
        if (currentOnClimbable) {
            double h = horizontalDeviation;
            h = Math.max(0.0, h - 0.02);
            horizontalDeviation = h;

            double v = verticalDeviation;
            v = Math.max(0.0, v - 0.03);
            verticalDeviation = v;

            vectorDevation = Math.sqrt(horizontalDeviation * horizontalDeviation + verticalDeviation * verticalDeviation);
        }

        if (!currentOnGround && verticalDeviation > 0.08) {
            if (state.airTicks > 2 && !currentOnClimbable) {
                state.consecutiveAirMismatch++;
            }
        } else {
            state.consecutiveAirMismatch = 0;
        }

        boolean zeroToleranceEligible = false;
        // Only when the lag allowance is effectively zero
        if (lagAllowance <= 0.008) {
            // Require sustained airborne mismatches
            if (state.airTicks > 2 && state.consecutiveAirMismatch >= 2) {
                // Not for exempt, gliding, in-vehicle or climbing players
                if (!data.isVelocityExempt() && !data.isTeleportExempt() && !player.isGliding() && !PlayerStates.inVehicle(player)) {
                    if (!currentOnClimbable) {
                        zeroToleranceEligible = true;
                    }
                }
            }
        }

        state.lastVelocity = actualMovement.clone();
        state.wasOnGround = currentOnGround;
        state.lastUpdateTime = System.currentTimeMillis();

        if (actualMovement.getY() > 0.3) {
            state.lastJumpY = actualMovement.getY();
        }

        return new PredictionResult(expectedVelocity, vectorDevation, horizontalDeviation, verticalDeviation, zeroToleranceEligible);
    }

    private static Vector computeExpectedVelocity(Player player,
                                                  PlayerData data,
                                                  MovementState state,
                                                  Vector actualMovement,
                                                  double slipperibe,
                                                  boolean currentOnGround,
                                                  boolean currentOnClimbable) {

        PhysicsMode physics = resolvePhysics(player, data);

        double x = state.lastVelocity.getX();
        double y = state.lastVelocity.getY();
        double z = state.lastVelocity.getZ();

        if (state.wasOnGround) {
            double fricXZ = slipperibe * physics.airDragXZ;
            x *= fricXZ;
            z *= fricXZ;
        } else {
            x *= physics.airDragXZ;
            z *= physics.airDragXZ;
        }

        double movSpeed = 0.1;

        float walkSpeed = player.getWalkSpeed();
        float defaultWalkSpeed = 0.2f;
        if (walkSpeed != defaultWalkSpeed) {
            movSpeed = movSpeed * (walkSpeed / defaultWalkSpeed);
        }

        if (player.hasPotionEffect(PotionEffectType.SPEED)) {
            int amp = player.getPotionEffect(PotionEffectType.SPEED).getAmplifier();
            movSpeed *= (1.0 + 0.20 * (amp + 1));
        }
        if (player.hasPotionEffect(PotionEffectType.SLOWNESS)) {
            int amp2 = player.getPotionEffect(PotionEffectType.SLOWNESS).getAmplifier();
            movSpeed *= Math.max(0.0, (1.0 - 0.15 * (amp2 + 1)));
        }

        boolean sprinting = player.isSprinting();
        double baseAccelMod = state.wasOnGround ?
                Acceleration.groundAcceleration(movSpeed, slipperibe, sprinting) :
                Acceleration.airAcceleration(sprinting);

        double accelMod = baseAccelMod;
        if (player.isSneaking()) {
            accelMod *= 0.3;
        }

        double inputX = actualMovement.getX();
        double inputZ = actualMovement.getZ();
        double inputMag = Math.sqrt(inputX * inputX + inputZ * inputZ);
        if (inputMag > 1e-4) {
            double inv = 1.0 / inputMag;
            inputX *= inv;
            inputZ *= inv;
            double appliedAccel = Math.min(accelMod, inputMag + 0.0001);
            x += inputX * appliedAccel;
            z += inputZ * appliedAccel;
        }

        if (currentOnGround) {
            if (y < 0) y = 0;

            if (actualMovement.getY() > 0.35) {
                double jumpBoost = physics.jumpMotion;
                if (player.hasPotionEffect(PotionEffectType.JUMP_BOOST)) {
                    int lvl = player.getPotionEffect(PotionEffectType.JUMP_BOOST).getAmplifier() + 1;
                    jumpBoost += 0.1 * lvl;
                }
                y = jumpBoost;

                if (sprinting) {
                    float yaw = player.getLocation().getYaw() * 0.017453292f;
                    x -= Math.sin(yaw) * physics.sprintJumpBoost;
                    z += Math.cos(yaw) * physics.sprintJumpBoost;
                }
            }

        } else {
            boolean hasGravity = player.hasGravity();
            if (player.hasPotionEffect(PotionEffectType.LEVITATION)) {
                int lvl = player.getPotionEffect(PotionEffectType.LEVITATION).getAmplifier();
                y = Acceleration.applyLevitation(y, lvl);
            } else {
                boolean isSlowFalling = (player.hasPotionEffect(PotionEffectType.SLOW_FALLING) && y <= 0.0);
                y = physics.endOfTickVertical(y, hasGravity, isSlowFalling);
                if (player.hasPotionEffect(PotionEffectType.SLOW_FALLING)) {
                    y = Math.max(y, -0.04);
                }
            }

            double terminal = -3.92;
            if (y < terminal) y = terminal;
        }
        if (currentOnClimbable) {
            x = clamp(x, -physics.climbHorizontalClamp, physics.climbHorizontalClamp);
            z = clamp(z, -physics.climbHorizontalClamp, physics.climbHorizontalClamp);
            if (y < -physics.climbVerticalClamp) y = -physics.climbVerticalClamp;
            if (player.isSneaking() && y < 0.0) y = 0.0;
        }
        if (player.isGliding()) {
            double pitch = player.getLocation().getPitch();
            double pitchRad = Math.toRadians(pitch);
            double liftFactor = -Math.sin(pitchRad) * 0.5;
            x *= physics.elytraDrag;
            z *= physics.elytraDrag;
            y = (y + liftFactor * 0.1) * physics.airDragY;
        }

        x = physics.clampMin(x);
        y = physics.clampMin(y);
        z = physics.clampMin(z);

        return new Vector(x, y, z);
    }

    private static PhysicsMode resolvePhysics(Player player, PlayerData data) {
        var plugin = Main.getInstance();
        if (plugin != null && plugin.getProtocolVersionAdapter() != null) {
            var profile = plugin.getProtocolVersionAdapter().getProfile(player, data);
            return (profile != null && profile.physics != null) ?
                    profile.physics :
                    PhysicsMode.MODERN;
        }
        return PhysicsMode.MODERN;
    }

    private static double slipperinessBelow(PlayerData data, Location loc, boolean wasGround) {
        if (!wasGround) return 0.6;
        LayeredBlockView wc = data.getWorldCache();
        Material below = wc.getBlockType(loc.getBlockX(), loc.getBlockY() - 1, loc.getBlockZ());
        if (below == null) return 0.6;
        return Acceleration.slipperinessFor(below.name());
    }

    private static boolean isOnClimbable(PlayerData data, Location loc) {
        LayeredBlockView wc = data.getWorldCache();
        Material mAt = wc.getBlockType(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
        Material mPlus = wc.getBlockType(loc.getBlockX(), loc.getBlockY() + 1, loc.getBlockZ());
        return isClimbableMaterial(mAt) || isClimbableMaterial(mPlus);
    }

    private static boolean isClimbableMaterial(Material mat) {
        if (mat == null) return false;
        if (mat == Material.LADDER || mat == Material.VINE || mat == Material.SCAFFOLDING) return true;
        String name = mat.name();
        return name.contains(blockNameHints[0])
                || name.contains(blockNameHints[1])
                || name.contains(blockNameHints[2])
                || name.contains(blockNameHints[3]);
    }

    private static double clamp(double value, double lo, double hi) {
        return Math.max(lo, Math.min(hi, value));
    }

    public static void cleanup(UUID uuid) {
        playerStates.remove(uuid);
    }

    private static byte[] decodeString(String base64) {
        byte[] encoded = Base64.getDecoder().decode(base64);
        byte[] key = new byte[16];
        int seed = -1574190656;

        for (int i = 0; i < key.length; i++) {
            seed = seed * 1103515245 + 12345;
            key[i] = (byte) (seed >>> 24);
        }

        for (int i = 0; i < encoded.length; i++) {
            encoded[i] = (byte) (encoded[i] ^ key[i % key.length]);
        }

        return encoded;
    }
}
