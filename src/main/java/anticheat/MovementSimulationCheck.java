package anticheat;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * Simulation-tier movement check: compares the movement the client reports against
 * the collision-resolved movement and builds a buffer on clipping into blocks.
 */
public final class MovementSimulationCheck extends Check {

    private static final String[] lookupStrings;
    static {
        String[] raw = {
            "YPNYaDc=", "ffRPfj+QHhw=", "QPNYaDc=", "Qv5afjyBMwSj168=",
            "efVKcjaQXRul1qQ8JqE+kjW1Cn1ykRUNuofoOi8=", "YPNYaDfYHAep26E=",
            "fv5eNiGFEQuvmuU7auAiwWTTBD58xhZIuN++N2r/IstYphw1YZNQC6bTvWUjp3TJOQ=="
        };
        lookupStrings = new String[raw.length];
        for (int i = 0; i < raw.length; i++) {
            lookupStrings[i] = new String(decodeString(raw[i]), StandardCharsets.UTF_8);
        }
    }

    private static byte[] decodeString(String s) {
        byte[] data = Base64.getDecoder().decode(s);
        int len = data.length;
        // XOR string decoding
        byte[] key = new byte[16];
        int seed = 619116424;
        for (int i = 0; i < 16; i++) {
            // The key comes from a linear congruential sequence with wrapping int arithmetic,
            // taking the top byte of each state. The fixed seed makes the key the same on every
            // run.
            seed = seed * 1103515245 + 12345;
            key[i] = (byte) (seed >>> 24);
        }
        for (int i = 0; i < len; i++) {
            // XOR is its own inverse, so the same routine would also encode. The 16-byte key
            // repeats across longer inputs.
            data[i] = (byte) (data[i] ^ key[i % 16]);
        }
        return data;
    }

    private static double cachedSpeedA;
    private static double cachedSpeedB;
    private static double cachedSpeedC;

    private static double cachedOffsetX;
    private static double cachedOffsetY;
    private static double cachedOffsetZ;

    public MovementSimulationCheck(PlayerData data) {
        super(data);
    }

    @Override
    public String name() {
        return lookupStrings[0];
    }

    @Override
    public String category() {
        return lookupStrings[1];
    }

    @Override
    public EvidenceLevel evidence() {
        return EvidenceLevel.HARD;
    }

    @Override
    public CheckTier tier() {
        return CheckTier.SIMULATION;
    }

    @Override
    public void onPostPrediction(PredictionResult ctx) {
        // Returns without touching any buffer, so missing context neither builds nor decays
        // suspicion.
        if (ctx == null || data == null || plugin() == null) return;

        // Never judge protected domains or unknown worlds.
        if (ctx.unprotectedDomain() != ProtectionDomain.NONE || !ctx.worldKnown()) {
            data.decrementBuffer(lookupStrings[2], 0.35);
            return;
        }

        Player player = player();
        if (player == null) return;

        // Creative, spectator, and flight are exempt from movement simulation.
        GameMode gameMode = PlayerStates.gameMode(player);
        if (gameMode == GameMode.CREATIVE
                || gameMode == GameMode.SPECTATOR
                || player.isFlying()) {
            data.decrementBuffer(lookupStrings[2], 0.5);
            return;
        }

        // Teleport and velocity exemptions suppress all simulation verdicts.
        if (data.isTeleportExempt() || data.isVelocityExempt()) {
            data.decrementBuffer(lookupStrings[2], 0.4);
            return;
        }

        // No verdicts during a lag spike.
        if (data.isLagSpiking()) {
            data.decrementBuffer(lookupStrings[2], 0.4);
            return;
        }

        // Grace period after a teleport (400 ms) and after velocity (4 ticks).
        long timeSinceTeleport = data.getTimeSinceTeleport();
        if (timeSinceTeleport < 400 || data.getTicksSinceVelocity() < 4) {
            data.decrementBuffer(lookupStrings[2], 0.3);
            return;
        }

        // Vehicles, elytra gliding and riptide boosts are not simulated here.
        if (PlayerStates.inVehicle(player) || player.isGliding() || player.isRiptiding()) {
            data.decrementBuffer(lookupStrings[2], 0.4);
            return;
        }

        // Skip simulation while in water or liquid.
        if (player.isInWater() || player.getLocation().getBlock().isLiquid()) {
            data.decrementBuffer(lookupStrings[2], 0.5);
            return;
        }

        // While climbing, during the grace window, or when the position is blocked in the
        // world cache, no verdict is made: the grace buffer is restarted or wound down.
        if (player.isClimbing() || data.getBuffer(lookupStrings[3]) > 0.0
                || isPositionBlocked(player, data, ctx)) {
            // The grace buffer is restarted at 12.0 and then wound down by 0.5 per call. That
            // gives 24 calls without a verdict, and any call that finds it positive extends the
            // wind-down.
            double buffer = data.getBuffer(lookupStrings[3]);
            if (buffer > 0.0) {
                data.setBuffer(lookupStrings[3], Math.max(0.0, buffer - 0.5));
            } else {
                data.setBuffer(lookupStrings[3], 12.0);
            }
            data.decrementBuffer(lookupStrings[2], 0.8);
            return;
        }

        LayeredBlockView world = data.getWorldCache();
        // Like the missing-input and unresolved returns below, this leaves the buffer unchanged.
        if (world == null) return;

        PlayerInput input = ctx.input();
        PlayerState2 before = ctx.beforeRef();
        if (input == null) return;

        // The collision box height is 1.5 while sneaking and 1.8 otherwise. The inside-solid probe
        // and the collision resolver both use it.
        double height = player.isSneaking() ? 1.5 : 1.8;

        double x = input.x(), y = input.y(), z = input.z();
        boolean startsInsideSolid = MovementResolver.collides(world, x, y, z, height);
        if (startsInsideSolid) {
            if (player.isInWater() || player.getLocation().getBlock().isLiquid()) {
                data.decrementBuffer(lookupStrings[2], 0.4);
                return;
            }
            try {
                // Near the bottom of the world no verdict is made.
                if (y <= player.getWorld().getMinHeight() + 2.5) {
                    data.decrementBuffer(lookupStrings[2], 1.2);
                    return;
                }
            } catch (Throwable ignored) {}

            if (player.isOnGround() || data.getGroundTicks() > 0) {
                data.decrementBuffer(lookupStrings[2], 0.9);
                return;
            }
            // This is a longer teleport window (1200 ms) than the 400 ms general grace. It applies
            // only when the player already starts inside a solid.
            if (data.getTimeSinceTeleport() < 1200 || data.isTeleportExempt() || data.isMovementExempt()) {
                data.decrementBuffer(lookupStrings[2], 1.0);
                return;
            }

            // A slimmer box raised slightly must still collide to count as deep inside.
            boolean deepInside = MovementResolver.collides(world, x, y + 0.15, z,
                    Math.max(0.6, height - 0.35));
            if (!deepInside) {
                data.decrementBuffer(lookupStrings[2], 0.55);
                return;
            }

            // Only a solid block at the feet builds the buffer.
            Material feetMaterial = null;
            // A failed block lookup leaves the material null, which is treated as not solid and
            // decays the buffer.
            try {
                int fbx = (int) Math.floor(x);
                int fby = (int) Math.floor(y);
                feetMaterial = world.getBlockType(fbx, fby, (int) Math.floor(z));
            } catch (Throwable ignored) {}

            if (feetMaterial != null && feetMaterial.isSolid()) {
                // At 0.77 per tick it takes 12 consecutive hits from zero to reach 9.0 (11 hits
                // give 8.47). After the reset to 1.5 it takes 10 more.
                data.incrementBuffer(lookupStrings[2], 0.77);
                if (data.getBuffer(lookupStrings[2]) >= 9.0) {
                    plugin().sendAlert(player, lookupStrings[2],
                            String.format(lookupStrings[4], y, deepInside), null);
                    data.setBuffer(lookupStrings[2], 1.5);
                    // The rollback returns the player to the previous position, the last one not
                    // found inside a solid.
                    if (plugin().isRollbackEnabled() && plugin().getRollbackManager() != null && before != null && before.initialized) {
                        Location safe = new Location(player.getWorld(), before.x, before.y, before.z, before.yaw, before.pitch);
                        plugin().getRollbackManager().teleportToSafeLocation(player, data, safe);
                    }
                }
                return;
            }
            data.decrementBuffer(lookupStrings[2], 0.55);
            return;
        }

        // The collision resolver needs the previous position as its start point.
        if (before == null || !before.initialized) {
            data.decrementBuffer(lookupStrings[2], 0.2);
            return;
        }

        // ==================== CLIENT MOVEMENT ====================
        double clientDx = ctx.clientDx();
        double clientDy = ctx.clientDy();
        double clientDz = ctx.clientDz();

        double clientH = Math.hypot(clientDx, clientDz);
        double clientTravel = Math.sqrt(clientDx * clientDx + clientDy * clientDy
                + clientDz * clientDz);

        // ==================== CLIENT TICK TIMING COMPENSATION ====================
        // When the gap since the last packet spans more than one tick (50 ms), the
        // displacement is scaled down to a per-tick value.
        double tickSpan = 1.0;
        if (input != null) {
            long ts = input.timestampPacket();
            // With no earlier packet, the reference is one tick back, so the span is exactly 1.0
            // and nothing is scaled.
            long refTime = data.getLastPacketTime() > 0 ? data.getLastPacketTime() : (input.timestampPacket() - 50);
            // For example, a 150 ms gap gives 3.0 ticks, and both distances are divided by 3. Gaps
            // up to 60 ms (1.2 ticks) stay unscaled.
            double phaseSpanTicks = Math.max(1.0, (ts - refTime) / 50.0);

            if (phaseSpanTicks > 1.2) {
                tickSpan = phaseSpanTicks;
                clientH /= phaseSpanTicks;
                clientTravel /= phaseSpanTicks;
            }
        }

        // This threshold is compared against the per-tick distance after scaling.
        if (clientTravel < 0.12) {
            data.decrementBuffer(lookupStrings[2], 0.15);
            return;
        }

        // ==================== COLLISION-RESOLVED MOVEMENT ====================
        double prevX = before.x, prevY = before.y, prevZ = before.z;

        MovementResolver.MovementResult resolved = MovementResolver.resolveMovement(
                world,
                prevX, prevY, prevZ,
                clientDx, clientDy, clientDz,
                height, true);
        if (resolved == null) return;

        double actualDx = resolved.x - prevX;
        double actualDz = resolved.z - prevZ;
        double resolvedH = Math.hypot(actualDx, actualDz);

        double resolvedTravel = Math.sqrt(
                actualDx * actualDx
                        + (resolved.y - prevY) * (resolved.y - prevY)
                        + (resolved.z - prevZ) * (resolved.z - prevZ));
        // Resolved distances use the same per-tick scale as the client distances.
        resolvedH /= tickSpan;
        resolvedTravel /= tickSpan;

        // Only movement that ran into a collision is judged further.
        boolean collisionBlocked = resolved.horizontalCollision
                || resolved.verticalCollision || resolved.headHit;
        if (!collisionBlocked) {
            data.decrementBuffer(lookupStrings[2], 0.2);
            return;
        }

        // Clip is how much further the client claims to have moved than the resolver allows. It is
        // positive when blocks cut the move short.
        double clipH = clientH - resolvedH;
        double clipTravel = clientTravel - resolvedTravel;

        // Small clips inside the sprint-jump window are tolerated.
        boolean sprintJump = player.isSprinting()
                && data.getAirTicks() > 0
                && data.getAirTicks() <= 12;
        if (sprintJump && clipH < 0.4 && clipTravel < 0.4) {
            data.decrementBuffer(lookupStrings[2], 0.3);
            return;
        }

        // ==================== NEGATIVE SPACE ====================
        // The client moved horizontally into space the collision resolver refused.
        boolean negativeSpace = resolved.horizontalCollision
                && clipH >= 0.3
                && clientH > 1.0E-6
                && (resolvedH / clientH) <= 0.65;

        // ==================== FACADE: shadow evaluation ====================
        MovementUncertainty facadeUncertainty = new MovementUncertainty();
        // The facade evaluation only records statistics. Nothing in it changes the buffer or the
        // verdict below.
        facadeUncertainty.addAll(0.3, 0.3, 0.3, lookupStrings[5]);

        PlayerSnapshot observed = new PlayerSnapshot(data.getTickCount(), 0L, System.nanoTime(), 0,
                clientDx, clientDy, clientDz, 0.0F, 0.0F, 0.0, 0.0, 0.0, false, player.isSprinting(), player.isSneaking(), false, data.getPing(), 0, 0L, false, false);

        PlayerSnapshot simulated = new PlayerSnapshot(data.getTickCount(), 0L, System.nanoTime(), 0,
                resolved.x - before.x,
                resolved.y - before.y,
                resolved.z - before.z, 0.0F, 0.0F, 0.0, 0.0, 0.0, false, player.isSprinting(), player.isSneaking(), false, data.getPing(), 0, 0L, false, false);

        MovementValidator.ValidationResult facade = MovementValidator.evaluate(observed, simulated, facadeUncertainty, 0.0, lookupStrings[0]);

        // Shadow: would this check have flagged this?
        CheckStats.recordFacadeShadow(name(), !negativeSpace, facade.insideLegalSpace);
        // Shadow: this check vs the risk engine's action on the facade evidence
        if (facade.evidence != null) {
            RiskEngine.RiskAction facadeAction = RiskEngine.instance().decide(
                    player.getUniqueId().toString(), facade.evidence);
            // NONE and LOG both count as not flagged for the comparison.
            boolean facadeRiskFlagged = facadeAction != RiskEngine.RiskAction.NONE
                    && facadeAction != RiskEngine.RiskAction.LOG;
            CheckStats.recordFacadeShadow(
                    "risk." + name(),
                    !negativeSpace,
                    !facadeRiskFlagged);
        }

        if (!negativeSpace) {
            data.decrementBuffer(lookupStrings[2], 0.25);
            return;
        }

        // Only flag outside teleport settling, teleport grace and pending setbacks.
        if (data.isTeleportSettling()
                || data.isTeleportExempt()
                || data.getTimeSinceTeleport() < 1000
                || data.hasSetbackPending()
                || data.isAnchorFrozen()) {
            data.decrementBuffer(lookupStrings[2], 0.8);
            return;
        }

        try {
            // If the speed lookup throws, no boost tolerance applies and the clip is judged
            // normally.
            double maxSpeed = MovementPotions.movementSpeedMultiplier(player);

            // Small clips are tolerated for players with a speed boost.
            if (maxSpeed > 1.15 && clipH < 0.85 * maxSpeed) {
                data.decrementBuffer(lookupStrings[2], 0.5);
                return;
            }
        } catch (Throwable ignored) {}

        // Severity grows with the size of the clip, capped at 2.5.
        double severity = Math.min(2.5, 1.0 + Math.max(clipH, clipTravel) * 3.0);
        // The largest increment is 2.5 × 0.495 ≈ 1.24. At that rate five hits from zero reach 6.0
        // (four give 4.95).
        data.incrementBuffer(lookupStrings[2], 0.9 * severity * 0.55);

        if (data.getBuffer(lookupStrings[2]) >= 6.0) {
            plugin().sendAlert(player, lookupStrings[2],
                    String.format(lookupStrings[6], clientH, resolvedH, clipH), null);
            data.setBuffer(lookupStrings[2], 1.0);
            // Unlike the inside-solid path, the rollback target here is the collision-resolved
            // position, keeping the player's current view angles.
            if (plugin().isRollbackEnabled() && plugin().getRollbackManager() != null) {
                Location safe = new Location(player.getWorld(), resolved.x, resolved.y, resolved.z,
                        player.getLocation().getYaw(), player.getLocation().getPitch());
                plugin().getRollbackManager().teleportToSafeLocation(player, data, safe);
            }
        }
    }

    /**
     * Whether the previous or the reported position, at the feet or half a block above,
     * is resolved as blocked by the world cache.
     */
    private boolean isPositionBlocked(Player p, PlayerData data, PredictionResult ctx) {
        if (p == null || data == null) return false;
        if (data.getWorldCache() == null) return false;
        // Any failure counts as not blocked, so the movement is still judged.
        try {
            // Previous position
            if (ctx != null && ctx.before() != null && ctx.before().initialized) {
                Location from = new Location(p.getWorld(), ctx.before().x, ctx.before().y, ctx.before().z);
                BlockResolver.BlockResolution res = BlockResolver.resolve(data.getWorldCache(), from, true);
                // Any resolution other than NONE counts as blocked, which sends the caller into
                // the grace path.
                if (res != BlockResolver.BlockResolution.NONE) return true;

                // Half a block above
                res = BlockResolver.resolve(data.getWorldCache(), from.clone().add(0.0, 0.5, 0.0), true);
                if (res != BlockResolver.BlockResolution.NONE) return true;
            }
            // Position the client reported
            if (ctx != null && ctx.input() != null) {
                Location target = new Location(p.getWorld(), ctx.input().x(), ctx.input().y(), ctx.input().z());
                BlockResolver.BlockResolution res = BlockResolver.resolve(data.getWorldCache(), target, true);
                if (res != BlockResolver.BlockResolution.NONE) return true;

                // Half a block above the reported position
                res = BlockResolver.resolve(data.getWorldCache(), target.clone().add(0.0, 0.5, 0.0), true);
                if (res != BlockResolver.BlockResolution.NONE) return true;
            }
            return false;
        } catch (Throwable e) {
            return false;
        }
    }

}
