package anticheat;

import com.alpha.ghostac.Main;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

public final class MovementPredictor {

    private static final long PREDICTED_FREEZE_MS = 6_000L;
    private static final long STALE_ANCHOR_MS = 10_000L;

    private final Main plugin;

    public MovementPredictor(Main plugin) {
        this.plugin = plugin;
    }

    public PredictionResult process(PlayerData data, PlayerInput input,
                                    Location from, Location to, Exemption exemption) {
        if (data == null || input == null) return PredictionResult.builder().build();
        if (data.uncertainty() != null) data.uncertainty().clearTickTransient();

        if (data.getTeleportExemptionTicks() > 0) data.tickDownTeleportExemption();
        if (data.getTeleportSettleTicks() > 0) data.setTeleportSettleTicks(data.getTeleportSettleTicks() - 1);

        if (from != null) {
            if (to != null && MovementHeuristics.packetPipelineMovementActive(plugin)) {
                data.updateMotion(from, to);
            }
        }

        data.releaseStaleAnchor(System.currentTimeMillis(), STALE_ANCHOR_MS);

        data.geyserTracker().update(data, input.x(), input.y(), input.z(),
                System.currentTimeMillis());

        if (!data.isTeleportExempt()) {
            Player ran = data.getPlayer();
            boolean ranCreativeSpec = ran != null && PlayerStates.isCreativeOrSpectator(ran);
            boolean constantOn = data.getBuffer(KEYS[1]) > 0.8
                    || data.getBuffer(KEYS[2]) > 0.8
                    || data.getBuffer(KEYS[3]) > 0.8
                    || data.getBuffer(KEYS[4]) > 0.8
                    || data.getBuffer(KEYS[5]) > 0.8
                    || data.getBuffer(KEYS[6]) > 0.8
                    || data.getBuffer(KEYS[7]) > 0.8
                    || data.getBuffer(KEYS[8]) > 0.8
                    || data.getBuffer(KEYS[9]) > 0.8
                    || data.getBuffer(KEYS[10]) > 0.8
                    || data.getBuffer(KEYS[11]) > 0.8;
            if (ranCreativeSpec && data.isAnchorFrozen()) {
                data.setConstantTpbackActive(false);
                data.clearPersistentRollback();
            } else if (!data.isConstantTpbackActive()) {

                if (!constantOn) {
                    boolean cleaned = false;
                    if (input.onGround() && plugin.getMovementProcessor() != null) {
                        if (plugin.getMovementProcessor().isStandableGroundPublic(to)) {
                            cleaned = true;
                        }
                    }
                    if (to != null && data.getWorldCache() != null) {
                        boolean groundProbe = input.onGround()
                                && BlockSupport.hasSupportBelow(data.getWorldCache(), to.getX(), to.getY(), to.getZ());
                        CheckStats.recordFacadeShadow(KEYS[12], cleaned, groundProbe);
                        if (readPipelineFlag(plugin)) {
                            cleaned = groundProbe;
                        }
                    }
                    if (cleaned) data.updateSafeAnchor(to);
                    if (data.getTimeSinceTeleport() >= 1000L) {
                        data.incrementCleanGroundTicks();
                        data.tryReleaseFrozenAnchor();
                    }
                } else {
                    data.resetCleanGroundTicks();
                }
            }
        }

        long nowMs = input.timestampPacket() > 0L ? input.timestampPacket() : System.currentTimeMillis();
        long deltaMs = data.millisSinceLastTickContext();
        if (data.getLastMovePacketTime() > 0L) {
            deltaMs = Math.min(deltaMs, Math.max(0L, nowMs - data.getLastMovePacketTime()));
        }
        if (deltaMs > 3000L || data.isPredictedOffsetFreezeExpired(nowMs, PREDICTED_FREEZE_MS)) {
            data.reinitializeMovementContext();
            data.predicted().captureClient(input.x(), input.y(), input.z(),
                    input.yaw(), input.pitch(), input.onGround());
            data.predicted().velX = 0.0;
            data.predicted().velY = 0.0;
            data.predicted().velZ = 0.0;
            data.lastClient().captureClient(input.x(), input.y(), input.z(),
                    input.yaw(), input.pitch(), input.onGround());
            data.lastClient().velX = 0.0;
            data.lastClient().velY = 0.0;
            data.lastClient().velZ = 0.0;
            data.setSimVelocity(0.0, 0.0, 0.0);
            data.setSimValid(true);
            data.setLastMovePacketTime(nowMs);
        }

        PlayerState2 before = data.predicted().copy();
        PlayerState2 client = data.lastClient();

        double dx = 0.0, dy = 0.0, dz = 0.0;
        if (client.initialized) {
            dx = input.x() - client.x;
            dy = input.y() - client.y;
            dz = input.z() - client.z;
        }
        if (!Double.isFinite(dx) || !Double.isFinite(dy) || !Double.isFinite(dz)) {
            dx = 0.0; dy = 0.0; dz = 0.0;
            data.reinitializeMovementContext();
            data.predicted().captureClient(input.x(), input.y(), input.z(),
                    input.yaw(), input.pitch(), input.onGround());
            data.lastClient().captureClient(input.x(), input.y(), input.z(),
                    input.yaw(), input.pitch(), input.onGround());
            data.setSimValid(true);
            before = data.predicted().copy();
            client = data.lastClient();
        }

        client.captureClient(input.x(), input.y(), input.z(),
                input.yaw(), input.pitch(), input.onGround());
        client.velX = dx;
        client.velY = dy;
        client.velZ = dz;

        if (data.clientDeltaHistory() != null) {
            data.clientDeltaHistory().push(dx, dy, dz, data.getTickCount(), input.transactionAtReceive());
        }

        Player player = data.getPlayer();
        PlayerState2 predictedBefore = before;

        PhysicsMode physics = resolvePhysics(player, data);
        MovementModifiers.PredictedState baseMods = MovementModifiers.compute(player, data, from, physics);

        if (data.compensatedEntities() != null) {
            data.compensatedEntities().tick(data.getLastTransactionId());
        }
        if (from != null && data.getWorldCache() != null) {
            AreaTicker.tickPlayerInArea(data.getWorldCache(), from, data.getTickCount(), physics);
        }

        MoveCheckResult simResult = MoveCheckResult.clean();
        Main mainRef = plugin;
        ExpansionCalculator engine = mainRef != null ? mainRef.getSimulationEngine() : null;
        MovementDomain domain = MovementDomain.GROUND_AIR;
        if (engine != null && player != null && from != null && to != null && exemption != null) {
            domain = DomainSelector.select(player, data, input, predictedBefore);
            simResult = engine.calculateMovementDeviation(player, from, to, data, exemption, domain);
            if (data.isBedrockPlayer() && (simResult.mode() == null || !simResult.mode().startsWith(KEYS[13]))) {
                simResult = ResultTransformer.apply(simResult, data);
            }
        }

        ContextApplier.apply(data, player, from, to, baseMods, domain, simResult);

        // While predicted offsets are blocked, the previous predicted state is carried forward unchanged.
        if (data.blockPredictedOffsets() && predictedBefore.initialized) {
            PlayerState2 frozen = predictedBefore.copy();
            frozen.tickIndex = predictedBefore.tickIndex + 1;
            PredictionResult frozenCtx = PredictionResult.builder()
                    .input(input)
                    .before(predictedBefore)
                    .after(frozen)
                    .clientDelta(dx, dy, dz)
                    .predictedDelta(0.0, 0.0, 0.0)
                    .offset(0.0, 0.0, 0.0)
                    .uncertainty(data.uncertainty())
                    .fromResult(simResult)
                    .unprotectedDomain(simResult.unprotectedDomain())
                    .worldKnown(simResult.worldKnown())
                    .transactionConfirmed(input.transactionAtReceive())
                    .tickIndex(frozen.tickIndex)
                    .build();
            data.setLastTickContext(frozenCtx);
            data.rewindHistory().push(frozen);

            if (frozen.onGround) data.setAirTicks(0);
            else data.setAirTicks(data.getAirTicks() + 1);

            if (baseMods.jumping) data.resetJumpTicks();
            else data.incrementJumpTicks();

            double flyBefore = data.getBuffer(KEYS[1]);
            double speedBefore = data.getBuffer(KEYS[2]);
            double simBefore = data.getBuffer(KEYS[10]);
            long violationBefore = data.getViolationSequence();

            if (data.checks() != null) {
                data.recordSimDeviation(frozenCtx.deviation());
                data.checks().dispatchPostPrediction(frozenCtx);
            }

            rollbackOnViolation(data, frozenCtx, from, to, flyBefore, speedBefore, simBefore, violationBefore);
            return frozenCtx;
        }

        PredictionResult context;
        {
            boolean lastSneak = data.isLastDeclaredSneak();
            boolean lastSprint = data.isLastDeclaredSprint();
            boolean lastSwim = data.isLastKnownSwimming();

            context = assemble(input, predictedBefore, dx, dy, dz, simResult,
                    lastSneak, lastSprint, lastSwim, data.uncertainty(), data.getWorldCache());

            data.predicted().resetFrom(context.after());
            data.setLastTickContext(context);
            if (data.rewindHistory() != null) data.rewindHistory().push(context.after());

            if (context.after().onGround) data.setAirTicks(0);
            else data.setAirTicks(data.getAirTicks() + 1);

            if (baseMods.jumping) data.resetJumpTicks();
            else data.incrementJumpTicks();

            double flyBefore = data.getBuffer(KEYS[1]);
            double speedBefore = data.getBuffer(KEYS[2]);
            double simBefore = data.getBuffer(KEYS[10]);
            long violationBefore = data.getViolationSequence();

            if (data.checks() != null) {
                data.recordSimDeviation(context.deviation());
                data.checks().dispatchPostPrediction(context);
            }

            rollbackOnViolation(data, context, from, to, flyBefore, speedBefore, simBefore, violationBefore);
            return context;
        }
    }

    private static boolean resolveOnGround(PlayerInput input, LayeredBlockView world) {
        boolean onGround = input.onGround();
        if (onGround && world != null && world.hasKnownData()) {
            return BlockSupport.hasSupportBelow(world, input.x(), input.y(), input.z());
        }
        return onGround;
    }

    private PhysicsMode resolvePhysics(Player player, PlayerData data) {
        if (plugin == null || plugin.getProtocolVersionAdapter() == null) return PhysicsMode.MODERN;
        ProtocolAdapter.ProtocolProfile profile = plugin.getProtocolVersionAdapter().getProfile(player, data);
        if (profile != null && profile.physics != null) return profile.physics;
        return PhysicsMode.MODERN;
    }

    private static final String[] KEYS = {
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8)
    };
    private static final long CONFIG_CACHE_MS = 2000L;
    private static volatile long lastConfigReadTime;
    private static volatile boolean cachedPipelineFlag;

    private static boolean readPipelineFlag(Main plugin) {
        long now = System.currentTimeMillis();
        if (now - lastConfigReadTime > CONFIG_CACHE_MS) {
            FileConfiguration config = plugin.getConfig();
            String[] keys = KEYS;

            boolean pipeline = config.getBoolean(keys[0], false);
            cachedPipelineFlag = pipeline;
            lastConfigReadTime = now;
        }
        return cachedPipelineFlag;
    }

    public static PredictionResult assemble(PlayerInput input, PlayerState2 before,
                                             double clientDx, double clientDy, double clientDz,
                                             MoveCheckResult result,
                                             boolean sneaking, boolean sprinting, boolean swimming,
                                             MovementUncertainty uncertainty) {
        return assemble(input, before, clientDx, clientDy, clientDz, result, sneaking, sprinting, swimming,
                uncertainty, null);
    }

    public static PredictionResult assemble(PlayerInput input, PlayerState2 before,
                                             double clientDx, double clientDy, double clientDz,
                                             MoveCheckResult result,
                                             boolean sneaking, boolean sprinting, boolean swimming,
                                             MovementUncertainty uncertainty,
                                             LayeredBlockView world) {
        if (input == null) return PredictionResult.builder().build();
        if (result == null) result = MoveCheckResult.clean();
        if (before == null) before = new PlayerState2();

        ProtectionDomain domain = result.unprotectedDomain();
        boolean worldKnown = result.worldKnown();
        PlayerState2 after = before.copy();

        double predictedDx = result.predictedDx();
        double predictedDy = result.predictedDy();
        double predictedDz = result.predictedDz();

        if (domain == ProtectionDomain.NONE && worldKnown) {
            if (!before.initialized) {
                after.captureClient(input.x(), input.y(), input.z(),
                        input.yaw(), input.pitch(), input.onGround());
                after.velX = predictedDx;
                after.velY = predictedDy;
                after.velZ = predictedDz;
                double rx = clientDx - predictedDx;
                double ry = clientDy - predictedDy;
                double rz = clientDz - predictedDz;
                after.setResidual(rx, ry, rz);
            } else {
                after.applyDelta(predictedDx, predictedDy, predictedDz);
                double rx = clientDx - predictedDx;
                double ry = clientDy - predictedDy;
                double rz = clientDz - predictedDz;
                after.x = input.x();
                after.y = input.y();
                after.z = input.z();
                after.yaw = input.yaw();
                after.pitch = input.pitch();
                after.onGround = input.onGround();
                after.setResidual(rx, ry, rz);
            }
        } else {
            // Without a trusted prediction the client movement is taken as the prediction.
            after.captureClient(input.x(), input.y(), input.z(),
                    input.yaw(), input.pitch(), input.onGround());
            after.velX = clientDx;
            after.velY = clientDy;
            after.velZ = clientDz;
            predictedDx = clientDx;
            predictedDy = clientDy;
            predictedDz = clientDz;
            after.setResidual(0.0, 0.0, 0.0);
        }

        after.onGround = resolveOnGround(input, world);
        after.tickIndex = before.tickIndex + 1;
        after.lastTransactionConfirmed = input.transactionAtReceive();
        after.sneaking = sneaking;
        after.sprinting = sprinting;
        after.swimming = swimming;
        after.initialized = true;

        double offX = Math.abs(clientDx - predictedDx);
        double offY = Math.abs(clientDy - predictedDy);
        double offZ = Math.abs(clientDz - predictedDz);
        return PredictionResult.builder()
                .input(input)
                .before(before)
                .after(after)
                .clientDelta(clientDx, clientDy, clientDz)
                .fromResult(result)
                .predictedDelta(predictedDx, predictedDy, predictedDz)
                .offset(offX, offY, offZ)
                .uncertainty(uncertainty)
                .unprotectedDomain(domain)
                .worldKnown(worldKnown)
                .transactionConfirmed(input.transactionAtReceive())
                .tickIndex(after.tickIndex)
                .build();
    }

    private static boolean hasSoulBlockAround(PlayerData data, Location location) {
        if (data == null || location == null || data.getWorldCache() == null) return false;
        int x = location.getBlockX();
        int y = location.getBlockY();
        int z = location.getBlockZ();
        for (int yy = y - 2; yy <= y + 1; yy++) {
            Material material = data.getWorldCache().getBlockType(x, yy, z);
            if (material == Material.SOUL_SAND || material == Material.SOUL_SOIL || material == Material.BUBBLE_COLUMN) {
                return true;
            }
        }
        return false;
    }

    private void rollbackOnViolation(PlayerData data, PredictionResult context, Location from, Location to,
                                     double flyBefore, double speedBefore, double simBefore,
                                     long violationBefore) {
        if (plugin == null || data == null || context == null || !plugin.isRollbackEnabled()) return;
        if (plugin.getRollbackManager() == null || !plugin.isUsingPacketEvents()) return;
        if (!plugin.isAnticheatEnabled()) return;
        Player player = data.getPlayer();
        if (player == null || !player.isOnline() || PlayerStates.isCreativeOrSpectator(player)
                || player.isGliding() || player.isRiptiding() || player.isInsideVehicle()) return;
        if (data.isTeleportExempt() || data.isTeleportSettling() || data.isGeyserExempt()) return;
        if (hasSoulBlockAround(data, from) || hasSoulBlockAround(data, to)) return;
        if (data.getViolationSequence() <= violationBefore) return;
        double flyNow = data.getBuffer(KEYS[1]);
        double speedNow = data.getBuffer(KEYS[2]);
        double simNow = data.getBuffer(KEYS[10]);
        double flyDelta = flyNow - flyBefore;
        double speedDelta = speedNow - speedBefore;
        double simDelta = simNow - simBefore;
        double horizontal = Math.hypot(context.clientDx(), context.clientDz());
        double verticalResidual = Math.abs(context.clientDy() - context.predictedDy());
        double spatialDeviation = context.deviation();
        boolean flyHard = flyNow >= 0.85
                && flyDelta >= 0.1
                && (verticalResidual >= 0.1
                || spatialDeviation >= 0.16
                || Math.abs(context.clientDy()) >= 0.35
                || horizontal >= 0.8);
        boolean speedHard = speedNow >= 1.1
                && speedDelta >= 0.12
                && horizontal >= 1.2
                && spatialDeviation >= 0.1;
        boolean simulationHard = simNow >= 0.95
                && simDelta >= 0.1
                && spatialDeviation >= 0.18;
        if (!flyHard && !speedHard && !simulationHard) return;
        plugin.getRollbackManager().teleportToSafeLocationReactive(player, data, from != null ? from : to);
    }

    // Base64-decodes and XORs with a fixed 16-byte LCG keystream.
    private static byte[] decodeBytes(String base64Value) {
        byte[] buffer = Base64.getDecoder().decode(base64Value);
        int bufferSize = buffer.length;
        byte[] padding = new byte[16];
        int randomSeed = -865886772;
        for (int i = 0; i < 16; i++) {
            randomSeed = randomSeed * 1103515245 + 12345;
            padding[i] = (byte) (randomSeed >>> 24);
        }
        for (int i = 0; i < bufferSize; i++) {
            buffer[i] ^= padding[i % 16];
        }
        return buffer;
    }
}
