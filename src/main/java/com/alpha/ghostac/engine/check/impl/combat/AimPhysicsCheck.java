package com.alpha.ghostac.engine.check.impl.combat;

import anticheat.Check;
import anticheat.EvidenceLevel;
import anticheat.LikelihoodRatios.LlrAccumulator;
import anticheat.PacketKind;
import anticheat.PredictionResult;
import anticheat.PlayerData;
import anticheat.PlayerStates;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import java.nio.charset.StandardCharsets;
import org.bukkit.entity.Player;
import anticheat.LikelihoodRatios;
import anticheat.LogWriter;
import com.github.retrooper.packetevents.protocol.world.Location;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerFlying;
import java.util.Locale;
import anticheat.TrackedPosition;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientInteractEntity;
import java.util.List;
import anticheat.LayeredBlockView;
import anticheat.Acceleration;
import org.bukkit.Material;
import java.util.Base64;

public final class AimPhysicsCheck extends Check {

    private static final int sampleWindow = 6;
    private static final long alertWindowMs = 3000L;
    private static final long cooldownMs = 600L;
    private static final long recentSampleMs = 150L;
    private static double pitchThresholdA;
    private static double pitchThresholdB;
    private static double yawThresholdA;
    private static double yawThresholdB;
    private static double snapThresholdA;
    private static double snapThresholdB;
    private static double lockThresholdA;
    private static double lockThresholdB;
    private static final long flickWindowMs = 250L;
    private static final long historyWindowMs = 3000L;
    private static final long pauseWindowMs = 150L;
    private static double jerkLimit;
    private static double jerkScale;
    private static double snapLimit;
    private static double snapScale;
    private static double lockLimit;
    private static double lockScale;
    private static final long resetDelayMs = 120L;
    private static final long hitDelayMs = 30L;
    private static final long cooldownDelayMs = 80L;
    private static double flickScore;
    private static double lockScore;
    private static final long alertHistoryMs = 30000L;
    private static final int minHits = 3;
    private static final long clearDelayMs = 1000L;
    private static double syncThreshold;
    private static double syncWeight;
    private static final long tickTimeoutMs = 15L;
    private static final int maxTicks = 60;
    private static final long lockTimeoutMs = 1500L;
    private static double lockRatio;
    private static final int minContributing = 2;
    private static final long snapWindowMs = 150L;
    private static double snapRatio;
    private static double flickRatio;
    private static final long banWindowMs = 30000L;
    private static double longRangeAngle;
    private static double longRangeDelta;
    private static double longRangeAccel;

    private double aimDelta;
    private boolean aimTracking;
    private float lastYaw;
    private float lastPitch;
    // recent mouse delta samples
    private final float[] yawHistory = new float[6];
    private final float[] pitchHistory = new float[6];
    private final long[] sampleTimes = new long[6];
    private int sampleCount;
    private double suspicion;
    private double sampleX;
    private double sampleY;
    private double sampleZ;
    private boolean hasLastPosition;
    private boolean sequenceActive;
    private double lastDx;
    private double lastDy;
    private double lastDz;
    private double prevDx;
    private double prevDy;
    private double prevDz;
    private boolean onGround;
    private boolean prevOnGround;
    private boolean lastCollision;
    private long lastHitTime;
    private double hitDistance;
    private int hitCount;
    private int lastSignature = -1;
    private int entityGraceTicks;
    private long lastAdjustTime;
    private boolean inCombat;
    private int lastTargetId;
    private long lastTargetTime;
    private double lastError;
    private double lastTargetX;
    private double lastTargetY;
    private double lastFlick;
    private double halfAngle;
    // hit recorded on attack, waiting to be evaluated
    private boolean aimLocked;
    private final LlrAccumulator lockDetector = new LlrAccumulator(6.0, 0.35);
    private final LlrAccumulator pitchBuffer = new LlrAccumulator(6.0, 0.35);
    private final LlrAccumulator deltaBuffer = new LlrAccumulator(6.0, 0.35);
    private long lastLockTime;
    private double pitchVariance;
    private double averageDelta;
    private double averageJerk;
    private boolean aimSettled;
    private final LlrAccumulator jerkBuffer = new LlrAccumulator(6.0, 0.4);
    private final LlrAccumulator rotationBuffer = new LlrAccumulator(8.0, 0.4);
    private final LlrAccumulator llrDetector = new LlrAccumulator(8.0, 0.4);
    private final LlrAccumulator accuracyWindow = new LlrAccumulator(6.0, 0.35);
    private int lastEntityId = -1;
    private boolean alertPending;
    private int alertStreak;
    private long lastAlertTime;
    private long alertCount;
    private static final String[] strings = {new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8), new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""),
            StandardCharsets.UTF_8), new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""),
            StandardCharsets.UTF_8), new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""),
            StandardCharsets.UTF_8), new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8), new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8), new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8), new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8), new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8)};
    // The pieces' name for the same table: they read entries 4 to 30, this file's own code 0 to 3.
    private static final String[] encodedStrings = strings;

    public AimPhysicsCheck(PlayerData data) {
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
        return EvidenceLevel.SOFT;
    }

    @Override
    public void onPacket(PredictionResult result, PacketKind kind, Object raw) {
        if (data == null || plugin() == null) {
            return;
        }
        if (!(raw instanceof PacketReceiveEvent event)) {
            return;
        }
        if (kind == PacketKind.FLYING) {
            handleFlying(event);
            return;
        }
        if (kind == PacketKind.ATTACK) {
            onInteract(event);
        }
    }

    // True when the player should not be checked right now.
    private boolean isExempt() {
        if (data.isBedrockPlayer() || data.isMobile()) {
            return true;
        }
        if (data.isTeleportExempt() || data.isTeleportSettling() || data.hasSetbackPending()) {
            return true;
        }

        Player player = player();
        if (player == null) {
            return true;
        }
        if (PlayerStates.isCreativeOrSpectator(player) || player.isFlying() || player.isGliding()) {
            return true;
        }
        return PlayerStates.vehicle(player) != null;
    }

    // Starts tracking from the given rotation and clears the collected evidence.
    private void recordAim(float yaw, float pitch) {
        aimTracking = true;
        lastYaw = yaw;
        lastPitch = pitch;
        sampleCount = 0;
        suspicion = 0.0;
        inCombat = false;
        jerkBuffer.reset();
        rotationBuffer.reset();
        lockDetector.reset();
        deltaBuffer.reset();
        pitchBuffer.reset();
        accuracyWindow.reset();
        reset();
    }

    private void resetState() {
        sequenceActive = false;
        aimDelta = 0.0;
        hitCount = 0;
        lastSignature = -1;
        llrDetector.reset();
        entityGraceTicks = 0;
    }

    private void alert(String type, String details) {
        plugin().sendAlert(player(), "AimSnap (" + type + ")", details, null);
    }

    private void scaleBuffers(double factor) {
        lockDetector.scale(factor);
        pitchBuffer.scale(factor);
        deltaBuffer.scale(factor);
        rotationBuffer.scale(factor);
        jerkBuffer.scale(factor);
        llrDetector.scale(factor);
        accuracyWindow.scale(factor);
    }

    // Alerts when several buffers are filled at once, then decays them all.
    private void evaluateAim() {
        double[] bufferRatios = new double[] {
                Math.max(lockDetector.fraction(), pitchBuffer.fraction()),
                deltaBuffer.fraction(),
                rotationBuffer.fraction(),
                jerkBuffer.fraction(),
                llrDetector.fraction(),
                accuracyWindow.fraction()
        };
        int activeBuffers = 0;
        double score = 0.0;
        for (double ratio : bufferRatios) {
            if (ratio >= 0.35) {
                activeBuffers++;
                score += Math.min(ratio, 1.0);
            }
        }

        if (activeBuffers >= 2 && score >= 1.6) {
            String details = strings[3]
                    .formatted(activeBuffers, score);
            alert(strings[2], details);
            scaleBuffers(0.4);
        }
    }

    // Seeds the rotation: tracking starts from it with the collected evidence cleared.
    private void setRotation(float yaw, float pitch) {
        hasRotation = true;
        recordAim(yaw, pitch);
    }

    // Drops the hit waiting for evaluation and the per-target tracking.
    private void reset() {
        aimLocked = false;
        pendingEvaluation = false;
        flickActive = false;
        trackingEnabled = false;
        resetTargetTracking();
    }

    // Forgets the position chain, so the next position packet starts it again, and the judged
    // movement sequence built on it.
    private void resetTracking() {
        hasLastPosition = false;
        resetState();
    }

    // Angle in degrees between the look of (yaw, pitch) and the offset (tx, ty, tz) of length dist.
    private static double angleToTarget(float yaw, float pitch, double tx, double ty, double tz, double dist) {
        double yawRad = Math.toRadians(yaw);
        double pitchRad = Math.toRadians(pitch);
        double cosPitch = Math.cos(pitchRad);
        double dot = -Math.sin(yawRad) * cosPitch * tx - Math.sin(pitchRad) * ty + Math.cos(yawRad) * cosPitch * tz;
        return Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0, dot / dist))));
    }

    // Notes the attacked entity. Only a repeat attack on the same target within lockTimeoutMs is
    // scored; a switch to another target, or a longer pause, restarts the per-target tracking.
    private void checkTarget(int entityId) {
        long now = System.currentTimeMillis();
        trackingEnabled = entityId == lastEntityId && lastCheckTime != 0L && now - lastCheckTime <= lockTimeoutMs;
        if (entityId != lastEntityId) {
            resetTargetTracking();
            lastEntityId = entityId;
        }
        lastCheckTime = now;
    }

    // Resolves the pending hit once the rotation after it is known; a hit left waiting longer
    // than resetDelayMs is dropped unevaluated.
    private void evaluatePending(long now) {
        pendingEvaluation = false;
        if (!aimLocked) {
            return;
        }
        if (now - lastHitTime2 > resetDelayMs) {
            aimLocked = false;
            flickActive = false;
            return;
        }
        evaluatePendingHit(now);
    }

    // Measures, from the current rotation, the aim error to the target of the pending hit and
    // judges it against the flick and error at the hit. Only a hit on a freshly tracked target
    // is judged; either way the hit is resolved.
    private void evaluatePendingHit(long now) {
        TrackedPosition target = data.getEntityPosition(lastTargetId);
        if (flickActive && hasLastPosition && target != null && now - target.getTimestamp() <= 1000L) {
            double tx = target.getX() - baseX;
            double ty = target.getY() + TARGET_EYE_HEIGHT - baseY;
            double tz = target.getZ() - baseZ;
            double dist = Math.sqrt(tx * tx + ty * ty + tz * tz);
            if (dist >= MIN_TARGET_DISTANCE && dist <= MAX_TARGET_DISTANCE) {
                processError(angleToTarget(lastYaw, lastPitch, tx, ty, tz, dist));
            }
        }
        aimLocked = false;
        pendingEvaluation = false;
        flickActive = false;
    }

    /**
     * Per position packet: moves the origin of the target offsets to the eye, keeps the last two
     * position deltas and marks a hit made before this packet for evaluation. Then, on the
     * ground, the horizontal acceleration (the move less the previous move slowed by friction)
     * must point where the sent yaw, swept from previousYaw, and the inputs move the player: the
     * declared keys' direction when known, else one of the eight key directions. A client that
     * moves with other rotations than it sends (silent aim) accelerates where the sent yaw cannot
     * explain.
     */
    private void evaluateAim(WrapperPlayClientPlayerFlying flying, double x, double y, double z,
                             float yaw, float previousYaw, long now) {
        baseX = eyeX;
        baseY = eyeY;
        baseZ = eyeZ;
        prevOnGround = onGround;
        onGround = flying.isOnGround();
        if (aimLocked && now - lastHitTime2 >= hitDelayMs) {
            pendingEvaluation = true;
        }
        if (!hasLastPosition) {
            sampleX = x;
            sampleY = y;
            sampleZ = z;
            lastDx = 0.0;
            lastDy = 0.0;
            lastDz = 0.0;
            hasLastPosition = true;
            resetState();
            return;
        }
        prevDx = lastDx;
        prevDy = lastDy;
        prevDz = lastDz;
        lastDx = x - sampleX;
        lastDy = y - sampleY;
        lastDz = z - sampleZ;
        sampleX = x;
        sampleY = y;
        sampleZ = z;

        // Only ground-to-ground moves on a known block, clear of obstacles and of the target,
        // without knockback or a lag spike, are judged; any other move ends the judged sequence.
        LayeredBlockView view = data.getWorldCache();
        double slipperiness = view == null ? -1.0 : getFrictionAt(view, x, y, z);
        lastCollision = flying.isHorizontalCollision() || view == null || !isPathClear(view, x, y, z);
        if (!onGround || !prevOnGround || slipperiness < 0.0 || lastCollision || isTargetInRange(x, z, now)
                || data.getTicksSinceVelocity() < 20 || data.isLagSpiking()) {
            resetState();
            return;
        }
        // The first judged move, and a move whose declared keys changed, only start a sequence.
        int signature = movementSignature();
        if (!sequenceActive || signature != lastSignature) {
            sequenceActive = true;
            lastSignature = signature;
            return;
        }
        double drag = slipperiness * 0.91;
        double ax = lastDx - prevDx * drag;
        double az = lastDz - prevDz * drag;
        double acceleration = Math.hypot(ax, az);
        // Below this the direction of the acceleration is noise.
        if (acceleration < 0.02) {
            return;
        }
        double moveYaw = Math.toDegrees(Math.atan2(-ax, az));
        double sweep = normalizeDelta(yaw - previousYaw);
        int forward = (signature & 1) - ((signature >> 1) & 1);
        int strafe = ((signature >> 2) & 1) - ((signature >> 3) & 1);
        double error;
        double support;
        if (forward != 0 || strafe != 0) {
            // Left turns the move 90 degrees below the yaw, right above it, backward 180.
            double keyOffset = Math.toDegrees(Math.atan2(-strafe, forward));
            error = rangeDistance(moveYaw - keyOffset, previousYaw, sweep);
            support = 180.0;
        } else {
            error = sweepError(normalizeDelta(moveYaw - yaw), sweep);
            support = 22.5;
        }
        double sigma = LikelihoodRatios.motionSigmaDegrees(acceleration, Math.hypot(prevDx, prevDz));
        // A spread this wide relative to the support says nothing either way.
        if (sigma > support / 2.0) {
            return;
        }
        if (llrDetector.push(LikelihoodRatios.directionLlr(error, sigma, support))) {
            alert(encodedStrings[18], String.format(encodedStrings[19], error, moveYaw, yaw));
        }
    }

/**
 * Analizza la fisica della rotazione e della posizione nei pacchetti di movimento.
 */

    private boolean hasRotation;
    private double eyeX;
    private double eyeY;
    private double eyeZ;
    private boolean hasEyePosition;
    private boolean aimActive;
    private boolean pendingEvaluation;
    private final LikelihoodRatios.LlrAccumulator errorLlr = new LikelihoodRatios.LlrAccumulator(6.0, 0.35);
    private final LikelihoodRatios.LlrAccumulator flickLlr = new LikelihoodRatios.LlrAccumulator(6.0, 0.35);
    private final LikelihoodRatios.LlrAccumulator angleLlr = new LikelihoodRatios.LlrAccumulator(6.0, 0.35);
    private long lastFlyingTime;
    private double lastPacketX;
    private double lastPacketY;
    private double lastPacketZ;
    private boolean hasLastPacketPosition;
    private final LikelihoodRatios.LlrAccumulator duplicatePositionLlr = new LikelihoodRatios.LlrAccumulator(6.0, 0.4);
    private final LikelihoodRatios.LlrAccumulator aimLlr = new LikelihoodRatios.LlrAccumulator(8.0, 0.4);

    /**
     * Scrive lo stato di debug nel file di telemetria, se abilitato in configurazione.
     */
    private void dumpDebugState(double errorBefore, double error, double flick, double halfAngle) {
        if (!plugin().getConfig().getBoolean(encodedStrings[4], false)) {
            return;
        }

        LogWriter.record(plugin().getDataFolder(),
                String.format(Locale.ROOT, encodedStrings[5],
                        System.currentTimeMillis(), data.getUuid(), errorBefore, error, flick, halfAngle,
                        data.getSensitivityStep(), errorLlr.score(), flickLlr.score(),
                        angleLlr.score(), aimLlr.score()));
    }

    /**
     * Processa ogni pacchetto di movimento aggiornando posizione degli occhi, rotazione e campioni.
     */
    private void handleFlying(PacketReceiveEvent event) {
        WrapperPlayClientPlayerFlying flying;
        try {
            flying = new WrapperPlayClientPlayerFlying(event);
        } catch (RuntimeException ignored) {
            return;
        }
        boolean hasRot = flying.hasRotationChanged();
        boolean hasPos = flying.hasPositionChanged();
        Location loc = flying.getLocation();
        if (loc == null) {
            return;
        }
        long now = System.currentTimeMillis();
        float yaw = hasRot ? loc.getYaw() : this.lastYaw;
        float pitch = hasRot ? loc.getPitch() : this.lastPitch;
        // A NaN or infinite angle is dropped before it can reach the stored rotation.
        if (!Float.isFinite(yaw) || !Float.isFinite(pitch)) {
            return;
        }
        if (hasPos) {
            eyeX = loc.getX();
            // altezza degli occhi sopra la posizione del giocatore
            eyeY = loc.getY() + Double.longBitsToDouble(0xf5decf575b414ccbL ^ 0xca2724d245f91d27L);
            eyeZ = loc.getZ();
            hasEyePosition = true;
        }
        if (isExempt()) {
            setRotation(yaw, pitch);
            resetTracking();
            aimActive = false;
            // Zeroing this makes the first packet after an exemption count as an unbounded gap.
            lastFlyingTime = 0L;
            hasLastPacketPosition = false;
            return;
        }
        checkDuplicatePosition(hasPos, hasRot, loc.getX(), loc.getY(), loc.getZ(), now);

        // This is captured before lastYaw is overwritten. With no rotation stored yet it equals
        // the current yaw, so the yaw delta is zero.
        float previousYaw = hasRotation ? this.lastYaw : yaw;
        if (hasRot) {
            // The first rotation only seeds state, so no delta is measured from the zero defaults.
            if (!hasRotation) {
                setRotation(yaw, pitch);
            } else {
                handleRotation(yaw - this.lastYaw, pitch - this.lastPitch, yaw, now);
                this.lastYaw = yaw;
                this.lastPitch = pitch;
            }
        }
        if (pendingEvaluation) {
            evaluatePending(now);
        }
        if (hasPos) {
            evaluateAim(flying, loc.getX(), loc.getY(), loc.getZ(), yaw, previousYaw, now);
        } else {
            resetTracking();
        }
    }

    /**
     * Rileva pacchetti con posizione identica ravvicinati subito dopo un attacco.
     */
    private void checkDuplicatePosition(boolean hasPos, boolean hasRot, double x, double y, double z, long now) {
        // A zero lastFlyingTime, set on the first packet and after an exemption, gives an
        // unbounded gap, so that packet counts as a long gap.
        long gap = this.lastFlyingTime == 0L ? Long.MAX_VALUE : now - this.lastFlyingTime;
        // This compares against the previous packet's position, so it must be computed before the
        // stored position is overwritten below.
        boolean samePosition = hasPos && hasLastPacketPosition
                && x == lastPacketX && y == lastPacketY && z == lastPacketZ;
        // The timestamp is updated before the attack-window return, so the gap is always measured
        // from the previous packet.
        this.lastFlyingTime = now;
        if (hasPos) {
            lastPacketX = x;
            lastPacketY = y;
            lastPacketZ = z;
            hasLastPacketPosition = true;
        }
        long sinceAttack = now - data.getLastAttackPacketTime();
        // Outside 0-3000 ms after an attack, or during a lag spike, no evidence is added. A
        // negative value means the attack timestamp is ahead of this clock.
        if (sinceAttack < 0L || sinceAttack > 3000L || data.isLagSpiking()) {
            return;
        }
        // A flag needs a packet with both position and rotation that repeats the exact last
        // coordinates, under 15 ms after the previous packet and within 150 ms of an attack.
        if (hasPos && hasRot && samePosition && gap < 15L && sinceAttack <= 150L) {
            if (duplicatePositionLlr.push(Double.longBitsToDouble(0x4d307e9d1b5f2ec2L ^ 0x72ccb251d793e20fL))) {
                alert(encodedStrings[6], String.format(encodedStrings[7], gap, sinceAttack));
            }
            return;
        }
        // Gaps of 15-29 ms add nothing either way.
        if (gap >= 30L) {
            duplicatePositionLlr.push(Double.longBitsToDouble(0xf53d854bf04940eaL ^ 0x4a841cd269d0d970L));
        }
    }

/**
 * Analyses rotation deltas for large yaw snaps and for aim reversals during combat.
 */

    private static final int BUFFER_SAMPLES = 6;
    private static final double SNAP_YAW_MIN_DEG = 320.0;
    private static final float SNAP_PREV_YAW_MAX_DEG = 30.0F;
    private static final float SNAP_YAW_LIMIT_DEG = 360.0F;
    private static final double SNAP_SUSPICION_GAIN = 2.0;
    private static final double SNAP_SUSPICION_HIGH = 4.0;
    private static final double SNAP_SUSPICION_AFTER_FLAG = 1.5;
    private static final double SNAP_SUSPICION_DECAY = 0.02;
    private static final long CLEAN_AIM_SAMPLE_GAP_MS = 150L;

    private void handleRotation(float dy, float dp, float yaw, long now) {
        // Read before the shift, so these hold the previous sample; on the first call they are
        // zero.
        float prevYaw = sampleCount > 0 ? yawHistory[0] : 0.0F;
        float prevPitch = sampleCount > 0 ? pitchHistory[0] : 0.0F;
        long prevTime = sampleCount > 0 ? sampleTimes[0] : 0L;

        // shift the history one slot back, newest sample at index 0
        System.arraycopy(yawHistory, 0, yawHistory, 1, 5);
        // The copy length 5 is BUFFER_SAMPLES - 1, which drops the oldest entry.
        System.arraycopy(pitchHistory, 0, pitchHistory, 1, 5);
        System.arraycopy(sampleTimes, 0, sampleTimes, 1, 5);
        yawHistory[0] = dy;
        pitchHistory[0] = dp;
        sampleTimes[0] = now;
        if (sampleCount < BUFFER_SAMPLES) {
            sampleCount++;
        }

        // a huge yaw snap right after a calm sample raises suspicion, anything else lets it decay
        if (sampleCount >= 2
                && Math.abs(dy) > SNAP_YAW_MIN_DEG
                && Math.abs(prevYaw) < SNAP_PREV_YAW_MAX_DEG
                && Math.abs(yaw) < SNAP_YAW_LIMIT_DEG) {
            suspicion += SNAP_SUSPICION_GAIN;
            if (suspicion >= SNAP_SUSPICION_HIGH) {
                String check = encodedStrings[8];
                String[] strArr = encodedStrings;
                Object[] objArr = new Object[2];
                objArr[0] = (double) Math.abs(dy);
                objArr[1] = (double) prevYaw;
                alert(check, String.format(strArr[9], objArr));
                // Restarting at 1.5 means one more snap reaches only 3.5, so a second snap is
                // needed to flag again.
                suspicion = SNAP_SUSPICION_AFTER_FLAG;
            }
        } else {
            // Floored at zero. One snap's gain of 2 takes 100 non-snap samples to fade.
            suspicion = Math.max(0.0, suspicion - SNAP_SUSPICION_DECAY);
        }

        checkAim(dy, dp, yaw, now);

        long dt = now - data.getLastAttackPacketTime();
        // Combat is the 600 ms after the last attack packet; a negative gap doesn't count.
        boolean combat = dt >= 0L && dt <= 600L;
        if (combat && sampleCount >= 2 && now - prevTime <= CLEAN_AIM_SAMPLE_GAP_MS) {
            double reversalExcursion = Math.hypot(prevYaw, prevPitch);
            double sampleRotation = Math.hypot(dy, dp);
            if (!(reversalExcursion <= 0.0) && !(sampleRotation <= 0.0)) {
                // Opposite moves cancel here. A previous yaw of 10 and a current yaw of -9 sum to
                // 1, a near-full reversal.
                float signedYawSum = dy + prevYaw;
                // what remains of the previous movement after the current one
                double postReversal = Math.hypot(signedYawSum, dp + prevPitch);
                double llr = LikelihoodRatios.reversalLlr(reversalExcursion, postReversal,
                        data.getSensitivityStep());
                if (deltaBuffer.push(llr)) {
                    String check = encodedStrings[10];
                    String[] strArr = encodedStrings;
                    alert(check, String.format(strArr[11], Double.valueOf(reversalExcursion),
                            Double.valueOf(postReversal)));
                }
                return;
            }
            return;
        }
        // The accumulator clears only here: outside combat, on the first sample, or after a gap
        // over 150 ms. The early returns keep it.
        deltaBuffer.reset();
    }


    private static final int SAMPLE_BUFFER = 6;
    private static final long FRESH_ATTACK_MIN_GAP_MS = 30L;
    private static final long FRESH_ATTACK_MAX_GAP_MS = 80L;
    private static final long FRESH_ATTACK_MAX_LAG_MS = 3000L;
    private static final double TARGET_EYE_HEIGHT = 0.9;
    private static final double MIN_TARGET_DISTANCE = 0.4;
    private static final double MAX_TARGET_DISTANCE = 7.0;

    // origin the target offset is measured from
    private double baseX;
    private double baseY;
    private double baseZ;

    private void checkAim(float deltaYaw, float deltaPitch, float yaw, long timestamp) {
        // With fewer than two samples there is no previous delta at index 1, so accumulated
        // evidence is cleared rather than carried over.
        if (sampleCount < 2) { rotationBuffer.reset(); return; }
        if (this.data.isLagSpiking()) {
            rotationBuffer.reset();
            return;
        }

        // Index 0 must be at least 30 ms later than index 1 for the check to continue, so a
        // reversed or stalled order always exits here.
        final long attackGap = sampleTimes[0] - sampleTimes[1];
        final long sinceAttack = timestamp - this.data.getLastAttackPacketTime();
        if (attackGap < FRESH_ATTACK_MIN_GAP_MS || attackGap > FRESH_ATTACK_MAX_GAP_MS) return;
        // A negative value means the attack time is later than this rotation, which is rejected.
        if (sinceAttack < 0L || sinceAttack > FRESH_ATTACK_MAX_LAG_MS) return;

        final double magnitude = Math.hypot(deltaYaw, deltaPitch);
        // A zero rotation exits without resetting the accumulator.
        if (magnitude <= 0.0) return;

        final TrackedPosition target = this.data.getEntityPosition(this.data.getLastTargetId());
        if (target == null || timestamp - target.getTimestamp() > 1000L) return;
        if (!hasLastPosition) return;

        // Vector from the player's position to the target's upper body
        final double tx = target.getX() - baseX;
        final double ty = target.getY() + TARGET_EYE_HEIGHT - baseY;
        final double tz = target.getZ() - baseZ;
        final double distance = Math.sqrt(tx * tx + ty * ty + tz * tz);
        if (distance < MIN_TARGET_DISTANCE || distance > MAX_TARGET_DISTANCE) return;

        final double before = angleToTarget(lastYaw, lastPitch, tx, ty, tz, distance);
        final double after = angleToTarget(yaw, lastPitch + deltaPitch, tx, ty, tz, distance);
        // Only rotations that bring the view closer to the target are scored.
        if (after >= before) return;

        final float prevYaw = yawHistory[1];
        final float prevPitch = pitchHistory[1];
        // Change in per-sample delta, e.g. deltas (3, 1) after (2, 1) give 1.0.
        final double change = Math.hypot(deltaYaw - prevYaw, deltaPitch - prevPitch);
        final double llr = LikelihoodRatios.velocityLlr(change, magnitude, this.data.getSensitivityStep());
        if (rotationBuffer.push(llr)) {
            final String label = encodedStrings[12];
            final String infoFormat = encodedStrings[13];
            this.alert(label, String.format(infoFormat, magnitude, change));
        }
    }

/**
 * Compares the rotation deltas recorded just before an attack with the
 * tracked position of the attacked entity.
 */

    private boolean trackingEnabled;
    private long lastHitTime2;
    private double lastUncertainty;
    private double flickRatioValue;
    private boolean flickActive;
    private long lastCheckTime;

    private void onInteract(PacketReceiveEvent event) {
        final WrapperPlayClientInteractEntity wrapper;
        try {
            wrapper = new WrapperPlayClientInteractEntity(event);
        } catch (RuntimeException ex) {
            return;
        }
        if (wrapper.getAction() != WrapperPlayClientInteractEntity.InteractAction.ATTACK) return;

        // Runs before every gate below, so target switching is seen even for attacks that are
        // never scored.
        checkTarget(wrapper.getEntityId());

        if (!trackingEnabled) return;
        if (!hasLastPosition || sampleCount < 2) return;
        if (isExempt()) return;
        if (data.isLagSpiking()) return;

        long now = System.currentTimeMillis();
        // Requires at least the first sample to be within 150 ms; otherwise no recent rotation led
        // into this attack.
        if (now - sampleTimes[0] > 150L) return;

        TrackedPosition target = data.getEntityPosition(wrapper.getEntityId());
        if (target == null) return;
        long targetAge = now - target.getTimestamp();
        if (targetAge > 3_000L) return;

        boolean fresh = targetAge <= 250L;

        double sumYaw = 0;
        double sumPitch = 0;
        for (int i = 0; i < sampleCount; i++) {
            // Summing stops at the first stale sample, so only the leading run of recent samples
            // counts.
            if (now - sampleTimes[i] > 150L) break; // only recent samples
            sumYaw += yawHistory[i];
            sumPitch += pitchHistory[i];
        }
        double flick = Math.hypot(sumYaw, sumPitch);

        double tx = target.getX() - baseX;
        // Aim is measured to a point 0.9 above the tracked Y.
        double ty = target.getY() + 0.9 - baseY;
        double tz = target.getZ() - baseZ;
        double dist = Math.sqrt(tx * tx + ty * ty + tz * tz);

        // The lower bound also keeps the divisions by dist below away from near zero.
        if (dist < 0.4) return;
        if (dist > 7.0) return;

        double error = angleToTarget(lastYaw, lastPitch, tx, ty, tz, dist);
        // Worked example: at dist 3.5, atan(0.35 / 3.5) gives about 5.7 degrees.
        double halfAngle = Math.toDegrees(Math.atan(0.35 / dist));
        double speed = estimateTargetSpeed(wrapper.getEntityId(), now);
        double uncertainty = Math.toDegrees(Math.atan((0.1 + speed * 0.12) / dist));
        // For the same speed and dist this is always smaller than uncertainty, because its base
        // term is 0.01 instead of 0.1.
        double preciseUncertainty = Math.toDegrees(Math.atan((0.01 + speed * 0.12) / dist));

        // a hit still waiting for evaluation is resolved before the new one is stored
        if (aimLocked) {
            // Must run before the fields below are overwritten, or the pending hit is lost
            // unevaluated.
            evaluatePendingHit(now);
        }
        aimLocked = true;
        lastTargetId = wrapper.getEntityId();
        lastHitTime2 = now;
        lastError = error;
        lastFlick = flick;
        this.halfAngle = halfAngle;
        lastUncertainty = uncertainty;
        flickRatioValue = preciseUncertainty;
        flickActive = fresh;
    }

    private void resetTargetTracking() {
        lastEntityId = -1;
        alertCount = 0;
        lastCheckTime = 0L;
    }


    private void processError(double error) {
        flickActive = false;
        long now = System.currentTimeMillis();

        // Reset the buffers after a long pause between samples
        if (lastAdjustTime != 0L && now - lastAdjustTime > 30000L) {
            scaleBuffers(0.0);
        }
        // Zero means there was no earlier sample, so the first call skips the pause reset.
        lastAdjustTime = now;

        double previousError = lastError;
        dumpDebugState(previousError, error, lastFlick, halfAngle);

        if (aimLocked) {
            // Lock evidence builds up only while aimLocked is set.
            double llr = LikelihoodRatios.lockLlr(lastFlick, error, halfAngle, lastUncertainty);
            if (lockDetector.push(llr)) {
                alert(encodedStrings[14],
                        String.format(encodedStrings[15], lastFlick, error, halfAngle));
            }
        }

        double dna = data.getSensitivityStep();
        double pitchLlr = LikelihoodRatios.precisionLlr(error, dna, halfAngle, flickRatioValue);
        if (pitchBuffer.push(pitchLlr)) {
            alert(encodedStrings[16],
                    String.format(encodedStrings[17], error, halfAngle));
        }

        evaluateAim();
    }

    private double estimateTargetSpeed(int entityId, long now) {
        try {
            List<TrackedPosition> history = data.getEntityPositionHistory(entityId);
            if (history == null || history.size() < 2) return 0.0;

            TrackedPosition newest = null, older = null;
            // One pass keeps the two latest timestamps whatever the list order. A sample that ties
            // the newest lands in older, which makes dt zero.
            for (TrackedPosition p : history) {
                if (p == null) continue;
                if (newest == null || p.getTimestamp() > newest.getTimestamp()) {
                    older = newest;
                    newest = p;
                } else if (older == null || p.getTimestamp() > older.getTimestamp()) {
                    older = p;
                }
            }

            // A newest sample over 150 ms old yields 0, so a stalled feed reads as no movement.
            if (newest == null || older == null || now - newest.getTimestamp() > 150L) return 0.0;

            long dt = newest.getTimestamp() - older.getTimestamp();
            if (dt <= 0L) return 0.0;

            // Only X and Z count. For example, 0.5 units between samples 50 ms apart gives 10 per
            // second.
            double dist = Math.hypot(newest.getX() - older.getX(), newest.getZ() - older.getZ());
            // Horizontal distance per millisecond, converted to per second
            return (dist / dt) * 1000.0;
        } catch (RuntimeException _ex) {
            // Any runtime failure while reading the history reads as zero speed.
            return 0.0;
        }
    }


    // Distance of (v - a) from the range spanned by 0 and b; zero when inside it.
    private static double rangeDistance(double v, double a, double b) {
        v = normalizeDelta(v - a);
        double minVal = Math.min(0.0, b);
        double maxVal = Math.max(0.0, b);
        if (v >= minVal && v <= maxVal) { return 0.0; }
        double d1 = Math.abs(v - minVal);
        return Math.min(d1, Math.abs(v - maxVal));
    }

    // Zero when the swept interval crosses a multiple of the step, otherwise the
    // smaller distance of either end to its nearest multiple.
    private static double sweepError(double base, double delta) {
        double endA  = base + Math.min(0.0, delta);
        double endB  = base + Math.max(0.0, delta);
        double step  = 45.0;
        // The interval contains a multiple of 45 exactly when floor(endB/45) >= ceil(endA/45). For
        // base 40 and delta 10, [40,50] gives 1 >= 1, so 0. For base 10 and delta 20, [10,30]
        // gives 0 < 1, so the result is min(10-0, 45-30) = 10.
        if (Math.floor(endB / step) >= Math.ceil(endA / step)) { return 0.0; }
        double nearA = Math.rint(endA / step) * step;
        double nearB = Math.rint(endB / step) * step;
        double dA = Math.abs(endA - nearA);
        double dB = Math.abs(endB - nearB);
        return Math.min(dA, dB);
    }

    private int movementSignature() {
        int s = 0;
        // Each input gets its own bit so combinations stay distinct. For example, forward, right
        // and sprint give 1|8|0x10 = 25.
        if (data.isLastDeclaredForward())  { s |= 1; }
        if (data.isLastDeclaredBackward()) { s |= 2; }
        if (data.isLastDeclaredLeft())     { s |= 4; }
        if (data.isLastDeclaredRight())    { s |= 8; }
        if (data.isLastDeclaredSprint())   { s |= 0x10; }
        return s;
    }

    private boolean isTargetInRange(double srcX, double srcZ, long nowTime) {
        int eid = data.getLastTargetId();
        if (eid <= 0) return false;
        TrackedPosition pos = data.getEntityPosition(eid);
        if (pos == null) return false;
        // Positions more than 1000 behind nowTime count as out of range.
        if (nowTime - pos.getTimestamp() > 1000L) return false;
        double dx = pos.getX() - srcX;
        double dz = pos.getZ() - srcZ;
        // 1.44 is 1.2 squared, so comparing squared horizontal distance avoids a square root.
        // Height is ignored.
        return dx * dx + dz * dz < 1.44;
    }

    // Slipperiness of the block just under the given position, or -1.0 when the
    // block is unknown, air or one of the excluded kinds.
    private static double getFrictionAt(LayeredBlockView cm, double x, double y, double z) {
        int bx = (int) Math.floor(x);
        int bz = (int) Math.floor(z);
        // Taking just over half a block off means a position resting on a block top, such as y
        // 64.0, reads block 63 under the feet.
        int by = (int) Math.floor(y - 0.5000001);
        Material mat = cm.getBlockType(bx, by, bz);
        if (mat == null) return -1.0;
        String name = mat.name();

        if (name.contains(encodedStrings[20]) || name.contains(encodedStrings[21]) ||
            name.contains(encodedStrings[22])) {
            return -1.0;
        }
        if (name.contains(encodedStrings[23]) || name.contains(encodedStrings[24]) ||
            name.contains(encodedStrings[25]) || name.contains(encodedStrings[26])) {
            return -1.0;
        }
        if (name.contains(encodedStrings[27]) || name.contains(encodedStrings[28])) {
            return -1.0;
        }
        if (mat.isAir()) {
            return -1.0;
        }
        return Acceleration.slipperinessFor(name);
    }

    // True when the two block layers at the feet, across a box of half-width 0.45,
    // hold nothing unknown, solid or of the excluded kinds.
    private static boolean isPathClear(LayeredBlockView cm, double px, double py, double pz) {
        double halfWidth = 0.45;
        // The small offset lets a y a hair below a whole number count as that block layer.
        int minY  = (int) Math.floor(py + 0.001);
        int minX  = (int) Math.floor(px - halfWidth);
        int maxX  = (int) Math.floor(px + halfWidth);
        int minZ  = (int) Math.floor(pz - halfWidth);
        int maxZ  = (int) Math.floor(pz + halfWidth);

        for (int bx = minX; bx <= maxX; bx++)
            for (int bz = minZ; bz <= maxZ; bz++)
                for (int by = minY; by <= minY + 1; by++) {
                    Material mat = cm.getBlockType(bx, by, bz);
                    // An unknown block counts as blocking.
                    if (mat == null) return false;
                    if (mat.isSolid()) return false;
                    String n = mat.name();
                    if (n.contains(encodedStrings[29]) || n.contains(encodedStrings[30]) ||
                        n.contains(encodedStrings[23]) || n.contains(encodedStrings[27]) ||
                        n.contains(encodedStrings[28]) || n.contains(encodedStrings[25]) ||
                        n.contains(encodedStrings[24]) || n.contains(encodedStrings[26]))
                        return false;
                }
        return true;
    }


    // Wraps an angle into [-180, 180).
    private static double normalizeDelta(double value) {
        // Java's % keeps the sign of the dividend, so w can still be negative here. That is why
        // both corrections below are needed. NaN or infinite input yields NaN, which fails both
        // tests and is returned.
        double w = value % Double.longBitsToDouble(0x6f35d83864616ff0L ^ 0x2f43583864616ff0L);
        if (w >= Double.longBitsToDouble(0xe07f07dce9e5790L ^ 0x4e61707dce9e5790L)) {
            double beforeUpper = w;

            w = beforeUpper - Double.longBitsToDouble(0xd42e4acf80df86c9L ^ 0x9458cacf80df86c9L);
        }
        // The lower test reads the value after the upper correction. With the remainder's
        // magnitude below the modulus, each correction applies at most once.
        double current = w;
        if (current < Double.longBitsToDouble(0x7ad4d1a33a75b41bL ^ 0xbab251a33a75b41bL)) {
            double beforeLower = w;

            w = beforeLower + Double.longBitsToDouble(0x8c10c12948877b74L ^ 0xcc66412948877b74L);
        }

        return w;
    }

    // Base64-decodes the string, then XORs it with a 16-byte key from a fixed-seed LCG.
    private static byte[] decodeBytes(String s) {
        byte[] enc = Base64.getDecoder().decode(s);
        int n = enc.length;
        byte[] key = new byte[16];
        int seed = 206587409;
        for (int i = 0; i < 16; i++) {
            // The int overflow is deliberate, since Java int arithmetic wraps modulo 2^32. Only
            // the top byte is kept because the low bits of this LCG repeat quickly.
            seed = seed * 1103515245 + 12345;
            key[i] = (byte) (seed >>> 24);
        }
        // The key repeats every 16 bytes. XOR is its own inverse, so the same step turns plain
        // bytes into encoded ones. Empty input returns an empty array, and invalid Base64 throws
        // IllegalArgumentException.
        for (int i = 0; i < n; i++) {
            enc[i] = (byte) (enc[i] ^ key[i % 16]);
        }
        return enc;
    }
}
