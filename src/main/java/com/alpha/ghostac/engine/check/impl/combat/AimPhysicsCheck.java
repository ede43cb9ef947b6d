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
    private boolean isCheckEligible() {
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
}
