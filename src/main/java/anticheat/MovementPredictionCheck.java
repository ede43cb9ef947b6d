/*
 * Flags horizontal movement faster than a movement simulation allows, once per post-prediction
 * callback. onPostPrediction first returns early, usually draining the violation buffer, for
 * exempt states such as creative, vehicles, gliding, liquids, climbing, recent elytra use,
 * teleports, velocity and lag. It then rebuilds from/to locations, normalises the client's
 * horizontal delta by the time since the previous sample, and asks the shared ChainSearcher for
 * candidate states seeded from the stored simulated velocity. The fastest candidate is raised by
 * fixed speed floors and a jump boost, and it and an uncertainty allowance are subtracted from the
 * observed speed to get the excess. That excess goes to MovementValidator and RiskEngine and is
 * then scaled into a per-player buffer that alerts at 8.0. The per-instance sample timestamp and
 * delayed-sample streak carry over between calls.
 */
package anticheat;

import com.alpha.ghostac.Main;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

/**
 * Post-prediction horizontal movement check.
 *
 * Compares the client's horizontal speed against the fastest candidate of a
 * multi-candidate movement simulation, raised by speed floors and an
 * uncertainty allowance, and buffers the excess before alerting.
 */
public final class MovementPredictionCheck extends Check {

    /**
     * Built at class load by decodeXorBase64 and read by index: 0 is the check name, 1 the
     * category for isCheckEnabled, 2 the violation buffer key, 3 and 4 cooldown buffer keys, 5 a
     * buffer read as an uncertainty floor, 6 the label for the allowance, and 7 the alert format,
     * which takes clientH, observedH, maxSimH, excess and gap.
     */
    private static final String[] strings = {
        /* 0 */ new String(decodeXorBase64("dh4D2zUU"),         java.nio.charset.StandardCharsets.UTF_8),
        /* 1 */ new String(decodeXorBase64("aAUH3z4UD18="),     java.nio.charset.StandardCharsets.UTF_8),
        /* 2 */ new String(decodeXorBase64("Vh4D2zUU"),         java.nio.charset.StandardCharsets.UTF_8),
        /* 3 */ new String(decodeXorBase64("Vw8S3z0FNkpcYE4="), java.nio.charset.StandardCharsets.UTF_8),
        /* 4 */ new String(decodeXorBase64("Vw8S3z0FIkdBaF4="), java.nio.charset.StandardCharsets.UTF_8),
        /* 5 */ new String(decodeXorBase64("VgMc7z0SBFlcZFXQxS0="), java.nio.charset.StandardCharsets.UTF_8),
        /* 6 */ new String(decodeXorBase64("dh4D2zUUTEdHZl3S"), java.nio.charset.StandardCharsets.UTF_8),
        /* 7 */ new String(decodeXorBase64("dgMclyAFE0pOYByW0jig7GseOYd2X1JNCGpezdQmv+xhIkyffUIHC0VkRPaMcee6Y0oUwjAUElgVIBKN13St/ThPFdcgWA=="), java.nio.charset.StandardCharsets.UTF_8)
    };

    /**
     * Decoded from the same encoded text as strings[2], so it holds the same key.
     */
    private static final String violationBufferKey = new String(decodeXorBase64("Vh4D2zUU"), StandardCharsets.UTF_8);

    /**
     * Decoded from the same encoded text as strings[5], so it holds the same key.
     */
    private static final String uncertaintyBufferKey = new String(decodeXorBase64("VgMc7z0SBFlcZFXQxS0="), StandardCharsets.UTF_8);

    private static double baseScaleX;
    private static double baseScaleY;
    private static double baseScaleZ;

    /** Candidate limit handed to the expanded simulation search. */
    private static final int expandedCandidateLimit = 64;

    private static double jumpBoostA;

    private static double jumpBoostB;

    private static double toleranceA;

    private static double toleranceB;

    private static double toleranceC;

    private static double toleranceD;

    private static double toleranceE;

    private static double toleranceF;

    /** A sampled position within this window is "fresh"; older → buffered. */
    private static final long freshSampleWindowMs = 50L + 2L;

    /** Starve threshold. */
    private static final long maxSampleGapMs = 900L;

    private static double toleranceG;

    private static double toleranceH;

    // ─── engines ────────────────────────────────────────────────────────

    private static final ChainSearcher simulator =
            ChainSearcher.createStandard(true);

    // ─── state ──────────────────────────────────────────────────────────

    private long lastSampleTimestamp = -1L;

    /**
     * Consecutive over-limit samples that arrived more than 52 ms apart, capped at 3. It is reset
     * by a starved gap, a small excess, a fresh over-limit sample or an alert.
     */
    private int delayedSampleStreak;

    public MovementPredictionCheck(PlayerData data) {
        super(data);
    }

    @Override
    public String name() {
        return strings[0];
    }

    @Override
    public String category() {
        return strings[1];
    }

    @Override
    public EvidenceLevel evidence() {
        return EvidenceLevel.HARD;
    }

    @Override
    public CheckTier tier() {
        return CheckTier.SIMULATION;
    }

    // ─── main ───────────────────────────────────────────────────────────

    @Override
    public void onPostPrediction(PredictionResult ctx) {
        // Every exit before the positions are built happens before lastSampleTimestamp is updated,
        // so the next gap spans all the skipped calls.
        if (ctx == null || data == null || plugin() == null) return;
        if (!plugin().isCheckEnabled(strings[1], strings[0])) return;
        if (ctx.unprotectedDomain() != ProtectionDomain.NONE || !ctx.worldKnown()) return;

        Player player = player();
        if (player == null || !player.isOnline()) return;
        if (PlayerStates.isCreativeOrSpectator(player) || PlayerStates.inVehicle(player)) {
            data.decrementBuffer(strings[2], 0.5);
            return;
        }
        if (player.isGliding() || player.isRiptiding() || player.isFlying() || player.isSwimming()) {
            data.decrementBuffer(strings[2], 0.4);
            return;
        }
        // The block 0.2 below the feet also counts, so standing on a liquid surface exempts too.
        // Each liquid call re-arms the strings[3] cooldown to 16. The branch below then takes 1
        // off per call, keeping the check off for 16 calls after leaving the liquid.
        if (player.isInWater() || player.getLocation().getBlock().isLiquid()
                || player.getLocation().clone().add(0, -0.2, 0).getBlock().isLiquid()) {
            data.setBuffer(strings[3], 16.0);
            data.decrementBuffer(strings[2], 1.2);
            return;
        }

        if (data.getBuffer(strings[3]) > 0) {
            data.setBuffer(strings[3], Math.max(0, data.getBuffer(strings[3]) - 1));
            data.decrementBuffer(strings[2], 1.0);
            return;
        }

        // climbing arms a cooldown buffer that is drained on later ticks
        if (player.isClimbing() || data.getBuffer(strings[4]) > 0) {
            // The cooldown is armed only when it is empty, so continued climbing does not re-arm
            // it. 12 drained by 0.5 a call keeps the check off for 24 calls after arming.
            if (data.getBuffer(strings[4]) > 0) {
                data.setBuffer(strings[4], Math.max(0.0, data.getBuffer(strings[4]) - 0.5));
            } else {
                data.setBuffer(strings[4], 12.0);
            }
            data.decrementBuffer(strings[2], 1.0);
            return;
        }

        long now = System.currentTimeMillis();
        long lastElytra = data.getElytraLandingTime();
        long lastGlide = data.getLastGlideTime();
        // A timestamp of 0 or less means none is recorded. Otherwise, landing or gliding within
        // the last 2500 ms exempts the call.
        boolean recentlyElytra = (lastElytra > 0 && now - lastElytra < 2500L)
                || (lastGlide > 0 && now - lastGlide < 2500L);
        if (recentlyElytra) {
            data.decrementBuffer(strings[2], 0.8);
            return;
        }

        if (data.isMovementExempt() || data.isVelocityExempt() || data.isLagSpiking()) {
            data.decrementBuffer(strings[2], 0.4);
            return;
        }
        if (data.isTeleportExempt() || data.getTicksSinceVelocity() < 2) {
            data.decrementBuffer(strings[2], 0.4);
            return;
        }
        // A teleport within the last 800 ms exempts even once the teleport flags have cleared.
        if (data.isTeleportSettling() || data.hasSetbackPending() || data.isAnchorFrozen()
                || data.getTimeSinceTeleport() < 800L) {
            data.decrementBuffer(strings[2], 0.6);
            return;
        }

        // ── positions ──────────────────────────────────────────────────
        Location from = null;
        Location to = null;
        // Both ends are required: from needs an initialized pre-move state, and to comes from the
        // input packet.
        if (ctx.before() != null && ctx.before().initialized) {
            from = new Location(player.getWorld(), ctx.before().x, ctx.before().y, ctx.before().z);
        }
        if (ctx.input() != null) {
            to = new Location(player.getWorld(), ctx.input().x(), ctx.input().y(), ctx.input().z());
        }
        if (from == null || to == null) return;

        // Speed comes from the client's reported deltas, not from the distance between from and
        // to.
        double clientH = Math.hypot(ctx.clientDx(), ctx.clientDz());

        // The first sample assumes one 50 ms tick. A zero or negative gap, such as from
        // out-of-order timestamps, is clamped to 1 ms so later division stays finite.
        long sampleTime = ctx.input() != null ? ctx.input().timestampPacket() : System.currentTimeMillis();
        long gap = lastSampleTimestamp > 0 ? sampleTime - lastSampleTimestamp : 50L;
        lastSampleTimestamp = sampleTime;
        if (gap < 1) gap = 1;
        // A gap over 900 ms is too stale to judge, so the streak is cleared and the buffer drains.
        if (gap > maxSampleGapMs) {
            delayedSampleStreak = 0;
            data.decrementBuffer(strings[2], 0.8);
            return;
        }

        double gapTicks = gap / 50.0;
        if (gapTicks < 1.0) gapTicks = 1.0;

        double observedH = clientH;
        double excess = 0.0;
        double catchupReserveExtra = 0.0;
        // Movement is averaged over the elapsed ticks. For example, a 150 ms gap gives gapTicks 3,
        // so observedH is clientH / 3 and the extra reserve is min(0.1, 2 × 0.012) = 0.024.
        if (gap > 52) {
            observedH = clientH / gapTicks;
            catchupReserveExtra = Math.min(0.1, (gapTicks - 1.0) * 0.012);
        }

        // a movement too large for the elapsed ticks is spread over the ticks it implies
        if (clientH > 0.48) {
            // Each implied tick is assumed to cover at most 0.4 blocks. For example, clientH 1.0
            // after a 50 ms gap gives catchupTicks 2.5, which exceeds 1.15. observedH becomes 0.4
            // and the reserve becomes min(0.12, 1.5 × 0.012) = 0.018.
            double catchupTicks = clientH / 0.4;
            if (catchupTicks > gapTicks + 0.15) {
                observedH = clientH / catchupTicks;
                catchupReserveExtra = Math.max(catchupReserveExtra, Math.min(0.12, (catchupTicks - 1.0) * 0.012));
                gapTicks = catchupTicks;
            }
        }

        // This tests the raw clientH, so near-stationary moves skip the simulation whatever the
        // gap.
        if (clientH < 0.02) {
            data.decrementBuffer(strings[2], 0.2);
            return;
        }

        PhysicsMode physics = resolvePhysics(player, data);
        BranchContext[] holder = new BranchContext[1];
        downstream: {
            holder[0] = new BranchContext();
            holder[0].player = player;
            holder[0].data = data;
            holder[0].physics = physics;
            holder[0].from = from;
            holder[0].to = to;
            holder[0].onGround = player.isOnGround();
            holder[0].inCobweb = false;

            // Sneaking counts if either the live state or the last declared state says so.
            // Sprinting on the next line follows the same rule, so the search covers the faster of
            // the two.
            boolean sneaked = false;
            if (!player.isSneaking() && !data.isLastDeclaredSneak()) {
                sneaked = false;
            } else {
                sneaked = true;
            }
            holder[0].sneaking = sneaked;
            holder[0].sprinting = player.isSprinting() || data.isLastDeclaredSprint();
            holder[0].baseYaw = player.getLocation().getYaw();
            holder[0].expandedCandidateLimit = expandedCandidateLimit;
        }

        // ── seed state ─────────────────────────────────────────────────
        PlayerState seed = new PlayerState();
        // The search starts from the stored simulated velocity and the pre-move position, with
        // jumping off.
        seed.velX = data.getSimVelX();
        seed.velY = data.getSimVelY();
        seed.velZ = data.getSimVelZ();
        seed.posX = from.getX();
        seed.posY = from.getY();
        seed.posZ = from.getZ();
        seed.yaw = holder[0].baseYaw;
        seed.sneak = holder[0].sneaking;
        seed.sprint = holder[0].sprinting;
        seed.jump = false;

        // ── multi-candidate search ─────────────────────────────────────
        List<PlayerState> hypotheses = simulator.search(holder[0], seed);

        double maxSimH = 0.0;
        // A candidate that both jumps and sprints gets the 0.2 sprint-jump push along its yaw. At
        // yaw 0, sin is 0 and cos is 1, so 0.2 is added to Z.
        for (PlayerState c : hypotheses) {
            if (c == null) continue;
            double hx = c.velX, hz = c.velZ;
            if (c.jump && c.sprint) {
                double jumpYawRad = Math.toRadians(c.yaw);
                hx -= Math.sin(jumpYawRad) * 0.2;
                hz += Math.cos(jumpYawRad) * 0.2;
            }
            double h = Math.hypot(hx, hz);
            if (h > maxSimH) maxSimH = h;
        }

        // fallback if no candidate produced horizontal speed
        if (maxSimH <= 0) {
            // Null or all-zero candidates still leave a nonzero limit, based on whether the player
            // is sprinting.
            maxSimH = player.isSprinting() ? 0.42 : 0.32;
        }

        // Only the first matching floor applies. For a sprinting player 3 ticks into the air, the
        // limit becomes at least 0.65.
        int airTicks = data.getAirTicks();
        if (airTicks > 0 && airTicks <= 16 && player.isSprinting()) {
            maxSimH = Math.max(maxSimH, 0.65);
        } else if (airTicks > 0 && airTicks <= 16) {
            maxSimH = Math.max(maxSimH, 0.52);
        } else if (airTicks > 0 && player.isSprinting()) {
            maxSimH = Math.max(maxSimH, 0.58);
        } else if (airTicks > 0) {
            maxSimH = Math.max(maxSimH, 0.45);
        }

        boolean sprintInAir = player.isSprinting() || data.isLastDeclaredSprint();
        // airTicks == 0 counts as ground even when isOnGround() is false. plainGround is ground
        // without sprint, so at most one of the two is true.
        boolean groundSprint = (player.isOnGround() || airTicks == 0) && sprintInAir;
        boolean plainGround = (player.isOnGround() || airTicks == 0) && !groundSprint;
        double effectSpeedScale = 1.0;
        // Any failure, including errors, falls back to a multiplier of 1.0.
        try {
            effectSpeedScale = MovementPotions.movementSpeedMultiplier(player);
        } catch (Throwable ignored) {
            effectSpeedScale = 1.0;
        }

        // The ground floors scale with effects. For example, a 1.2 multiplier gives a sprint floor
        // of 0.36 × 1.2 = 0.432.
        if (groundSprint) {
            maxSimH = Math.max(maxSimH, 0.36 * effectSpeedScale);
        } else if (plainGround) {
            maxSimH = Math.max(maxSimH, 0.26 * effectSpeedScale);
        }

        if (airTicks > 0) {
            if (sprintInAir) {
                maxSimH = Math.max(maxSimH, 0.48 * effectSpeedScale);
            }
        }

        // Each floor below only raises the limit. A sprinting player at 3 air ticks with scale 1.0
        // still ends at 0.65 from the earlier floor, since 0.48, 0.58 and 0.62 are all lower.
        if (airTicks > 0) {
            if (airTicks <= 10 && sprintInAir) maxSimH = Math.max(maxSimH, 0.58 * effectSpeedScale);
        }

        if (airTicks > 0) {
            if (airTicks <= 4) maxSimH = Math.max(maxSimH, 0.62 * effectSpeedScale);
        }

        try {
            // The boost is added on top rather than used as a floor, so it stacks with every floor
            // above.
            maxSimH += MovementPotions.jumpHorizontalBoost(player);
        } catch (Throwable ignored) {
        }

        // The allowance starts at no less than 0.055, or at the strings[5] buffer value if that is
        // larger.
        double bleachDynamic = Math.max(
                0.055,
                Math.max(0.028, data.getBuffer(strings[5])));

        try {
            bleachDynamic = Math.max(bleachDynamic, MovementPotions.horizontalUncertainty(player));
        } catch (Throwable ignored) {
        }

        if (data.uncertainty() != null)
            bleachDynamic = Math.max(bleachDynamic, data.uncertainty().horizontal());

        // The catch-up reserve is added after every maximum, so it always widens the allowance.
        bleachDynamic += catchupReserveExtra;

        if (groundSprint || plainGround) {
            bleachDynamic = Math.max(bleachDynamic, 0.06);
        }
        // For example, observedH 0.7, maxSimH 0.58 and an allowance of 0.06 give an excess of
        // 0.06. That is under 0.1, so it only drains the buffer.
        excess = observedH - maxSimH - bleachDynamic;

        if (excess < 0.1) {
            delayedSampleStreak = 0;
            data.decrementBuffer(strings[2], 0.6);
            return;
        }

        // The uncertainty passed to the validator carries only the horizontal allowance, under the
        // strings[6] label.
        MovementUncertainty setback = new MovementUncertainty();
        setback.addHorizontal(bleachDynamic, strings[6]);

        // Both snapshots differ only in the fifth argument, which holds the observed or simulated
        // horizontal speed. The rest is tick, time, flags and ping, with the other numeric fields
        // zeroed.
        PlayerSnapshot observedResidual = new PlayerSnapshot(
            data.getTickCount(), 0L, System.nanoTime(), 0, observedH,
            0, 0, 0f, 0f, 0, 0, 0, holder[0].onGround,
            holder[0].sprinting, holder[0].sneaking, false, data.getPing(), 0, 0L, false, false);

        PlayerSnapshot simulatedResidual = new PlayerSnapshot(
            data.getTickCount(), 0L, System.nanoTime(), 0, maxSimH,
            0, 0, 0f, 0f, 0, 0, 0, holder[0].onGround,
            holder[0].sprinting, holder[0].sneaking, false, data.getPing(), 0, 0L, false, false);

        MovementValidator.ValidationResult validationResult = MovementValidator.evaluate(
            observedResidual, simulatedResidual, setback, 0.0, strings[0]);

        boolean yawDetMoveFreelook = excess <= 0.0;
        CheckStats.recordFacadeShadow(name(), yawDetMoveFreelook, validationResult.insideLegalSpace);

        // Any action other than NONE or LOG counts as a detection. It is recorded under a "risk."
        // key and applied only when excess is positive.
        if (validationResult.evidence != null) {
            RiskEngine engine = RiskEngine.instance();
            RiskEngine.RiskAction action = engine.decide(player.getUniqueId().toString(), validationResult.evidence);
            boolean riskDetect = action != RiskEngine.RiskAction.NONE && action != RiskEngine.RiskAction.LOG;
            String riskKey = "risk." + name();
            boolean yawDetRiskMoveFreelook = excess <= 0.0;
            CheckStats.recordFacadeShadow(riskKey, yawDetRiskMoveFreelook, !riskDetect);
            if (riskDetect && excess > 0.0) {
                RiskEngine.instance().apply(action, player, data, player.getLocation());
            }
        }

        if (excess <= 0.0) {
            if (gap > 52L && delayedSampleStreak > 0) {
                delayedSampleStreak--;
            }
            data.decrementBuffer(strings[2], 0.5);
            return;
        }

        boolean delayedSample = gap > 52L;
        // Delayed samples extend the streak up to 3, and any fresh sample resets it.
        delayedSampleStreak = delayedSample ? Math.min(3, delayedSampleStreak + 1) : 0;

        // For example, excess 0.12 gives 0.35 + min(1.4, 0.504) + 1.0 = 1.854. With a 200 ms gap,
        // gapTicks is 4 and confidence is max(0.35, 1 / √4) = 0.5, giving 0.927.
        double increment = 0.35 + Math.min(1.4, excess * 4.2);
        if (excess >= 0.08) increment += 1.0;
        if (excess >= 0.15) increment += 1.5;
        if (delayedSample) {
            double compensationFactor = Math.max(1.0, Math.min(4.0, gapTicks));
            double timingConfidence = Math.max(0.35, 1.0 / Math.sqrt(compensationFactor));
            increment *= timingConfidence;
        }

        data.incrementBuffer(strings[2], increment);

        // freshSampleWindowMs is 52, the same bound used for delayedSample, so every sample is
        // either fresh or delayed.
        boolean freshSample = gap <= freshSampleWindowMs;
        boolean strongDelayedEvidence = delayedSampleStreak >= 2 && gap <= 350L;
        // Delayed samples can alert only after a streak of 2 with a gap of at most 350 ms. After
        // an alert, the buffer restarts at 0.7 rather than zero.
        if (data.getBuffer(strings[2]) >= 8.0 && (freshSample || strongDelayedEvidence)) {
            plugin().sendAlert(player, strings[0], String.format(
                strings[7],
                clientH, observedH, maxSimH, excess, gap), null);
            data.setBuffer(strings[2], 0.7);
            delayedSampleStreak = 0;
        }

        // Reached only on calls that pass every early return and add to the buffer.
        runStrafeCheck(ctx);
    }

    // ─── strafe residual ────────────────────────────────────────────────

    private void runStrafeCheck(PredictionResult ctx) {
        // The same enable check is repeated because this also guards the strafe handler. Frames
        // recorded at low TPS are skipped.
        if (plugin() == null || data == null) return;
        if (!plugin().isCheckEnabled(strings[1], strings[0])) return;
        Player player = player();

        MoveContext f = data.lastMoveFrame();
        MovementProcessor mp = plugin().getMovementProcessor();
        if (player == null || f == null || mp == null || f.lowTps) return;

        // A null motion maps to -1, which ends the method before the handler is called.
        double actualH = f.motion == null ? -1.0D : Math.hypot(f.motion.getX(), f.motion.getZ());
        if (actualH < 0.0D) return;

        Vector frameMotion = f.motion;
        mp.handleStrafeCheck(player, data, frameMotion, actualH, f.event);
    }

    // ─── helpers ────────────────────────────────────────────────────────

    private static PhysicsMode resolvePhysics(Player player, PlayerData data) {
        // The player's protocol profile decides the physics. MODERN is used when the plugin,
        // adapter, profile or its physics is absent.
        Main plugin = Main.getInstance();
        if (plugin != null && plugin.getProtocolVersionAdapter() != null) {
            ProtocolAdapter.ProtocolProfile profile =
                    plugin.getProtocolVersionAdapter().getProfile(player, data);
            if (profile != null && profile.physics != null) return profile.physics;
        }
        return PhysicsMode.MODERN;
    }

    /**
     * Base64-decodes the input, then XORs each byte with a 16-byte key that repeats every 16
     * bytes. Each key byte is the top 8 bits of a linear congruential sequence (multiplier
     * 1103515245, increment 12345) started from a fixed seed, so every call builds the same key.
     */
    private static byte[] decodeXorBase64(String encoded) {
        byte[] data = Base64.getDecoder().decode(encoded);
        int keyLen = 16;
        byte[] key = new byte[keyLen];
        int seed = 0xFB2C75DE;
        for (int i = 0; i < keyLen; i++) {
            seed = seed * 1103515245 + 12345;
            key[i] = (byte) (seed >>> 24);
        }
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (data[i] ^ key[i % keyLen]);
        }
        return data;
    }
}
