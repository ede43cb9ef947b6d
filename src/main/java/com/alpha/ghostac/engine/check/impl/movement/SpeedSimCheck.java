package com.alpha.ghostac.engine.check.impl.movement;

import anticheat.Check;
import anticheat.CheckTier;
import anticheat.EvidenceLevel;
import anticheat.PacketKind;
import anticheat.PlayerData;
import anticheat.PlayerStates;
import anticheat.PredictionResult;

import com.alpha.ghostac.Main;
import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientClickWindow;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientEntityAction;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerFlying;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import org.bukkit.entity.Player;

public final class SpeedSimCheck extends Check {
    private static final String keyAlpha;
    private static final String keyBeta;
    private static final String keyGamma;
    private static final String keyDelta;
    private static final String keyEpsilon;
    private static final String keyZeta;

    private static double walkSpeed;
    private static double sprintSpeed;
    private static double sneakSpeed;
    private static double swimSpeed;
    private static double flySpeed;
    private static final int maxSamples = 2;
    private static double airSpeed;
    private static double iceSpeed;
    private static final long elytraBoostMillis = 3000L;
    private static double jumpBoost;
    private static double slowFallSpeed;
    private static double GRAVITY;
    private static double DRAG;
    private static double speedEffectFactor;
    private static double slowEffectFactor;
    private static double elytraSpeed;
    private static double elytraDrag;
    private static double elytraLift;
    private static double riptideSpeed;
    private static double levitationStep;
    private static double webSlowdown;
    private static double honeyFactor;
    private static double soulSandFactor;
    private static double climbSpeed;
    private static double waterDrag;
    private static final int maxTicks = 20;
    private static double toleranceLow;
    private static double toleranceHigh;
    private static double strafeFactor;
    private static double forwardFactor;
    private static double jumpHeight;
    private static double fallDistance;
    private static double groundFriction;
    private static double airFriction;
    private static double iceFriction;
    private static double bufferLimit;
    private static final long flagWindowMillis = 1500L;
    private static final long sneakWindowMillis = 1500L;
    private static final long alertWindowMillis = 5000L;
    private static final long resetWindowMillis = 2500L;
    private static final long resetWindowLongMillis = 3000L;
    private static final long pingWindowMillis = 250L;
    private static final int maxViolations = 6;
    private static double bufferGain;
    private static double bufferDecay;
    private static double stepHeight;
    private static double maxStepDelta;
    private static double minSpeedDelta;
    private static double maxSpeedDelta;
    private static double speedThreshold;
    private static double speedSlack;
    private static double ceilingFactor;
    private static final long elytraWindowMillis = 6000L;
    private static double wallFactor;
    private static final int maxAlerts = 6;
    private static final long lastSeenWindowMillis = 350L;
    private static double sprintBoost;
    private static final long bufferResetMillis = 8000L;

    private Sample lastSample;
    private Sample previousSample;

    private double accumulatedX;
    private double accumulatedY;
    private double accumulatedZ;
    private double accumulatedSpeed;

    private int sampleCount;

    private static final class Sample {
        double x;
        double y;
        double z;
        boolean ground;
        boolean strictGround;
        boolean touching;
        boolean air;
        boolean ceiling;
        boolean wall;
        double slip;
    }

    private double horizontalScale = 1.0D;
    private double previousSpeed = 1.0D;
    private long lastAlertTime;

    private UUID playerId;

    private long lastFlyingTime;
    private long lastElytraTime;

    private boolean elytraBoosting;

    private long lastBufferTime;
    private long jumpBoostTime;
    private long lastAirTime;

    private boolean exempt;
    private double lastSlip = 1.0D;
    private float yaw;

    private boolean exempt2;
    private long exemptTime;

    private static final String[] strings = {new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""),
                    StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8), new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8), new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8), new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8), new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8), new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8)};

    static {
        keyAlpha = new String(decode(""), StandardCharsets.UTF_8);
        keyBeta = new String(decode(""), StandardCharsets.UTF_8);
        keyGamma = new String(decode(""), StandardCharsets.UTF_8);
        keyDelta = new String(decode(""), StandardCharsets.UTF_8);
        keyEpsilon = new String(decode(""), StandardCharsets.UTF_8);
        keyZeta = new String(decode(""), StandardCharsets.UTF_8);
    }

    public SpeedSimCheck(PlayerData data) {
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

    @Override
    public void onPacket(PredictionResult prediction, PacketKind kind, Object packet) {
        if (data == null || plugin() == null) {
            return;
        }
        if (!(packet instanceof PacketReceiveEvent)) {
            return;
        }
        PacketReceiveEvent event = (PacketReceiveEvent) packet;
        if (data.isBedrockPlayer()) {
            return;
        }
        if (kind == PacketKind.FLYING) {
            WrapperPlayClientPlayerFlying flying = new WrapperPlayClientPlayerFlying(event);
            handleFlying(flying);
        } else if (kind == PacketKind.OTHER) {
            if (PacketType.Play.Client.ENTITY_ACTION.equals(event.getPacketType())) {
                WrapperPlayClientEntityAction action = new WrapperPlayClientEntityAction(event);
                if (action.getAction() == WrapperPlayClientEntityAction.Action.START_FLYING_WITH_ELYTRA) {
                    onElytraStart();
                }
            } else if (PacketType.Play.Client.CLICK_WINDOW.equals(event.getPacketType())) {
                WrapperPlayClientClickWindow click = new WrapperPlayClientClickWindow(event);
                // slot 6 of the player's own inventory is the chestplate slot
                if (click.getWindowId() == 0) {
                    if (click.getSlot() == 6) {
                        handleWindowClick();
                    }
                }
            }
        }
    }

    private void handleWindowClick() {
        long now = System.currentTimeMillis();
        // a chestplate click shortly after elytra start completes the swap pattern
        if (elytraBoosting) {
            long elapsed = now - lastElytraTime;
            if (elapsed <= lastSeenWindowMillis) {
                elytraBoosting = false;
                simulate(now);
            }
        }
        lastFlyingTime = now;
    }

    private void onElytraStart() {
        long now = System.currentTimeMillis();
        long lastFlying = lastFlyingTime;
        if (lastFlying > 0L && (now - lastFlyingTime) <= lastSeenWindowMillis) {
            elytraBoosting = true;
            lastElytraTime = now;
        }
    }

    private void simulate(long now) {
        Player player = player();
        if (player == null || !player.isOnline() || PlayerStates.isCreativeOrSpectator(player)) {
            return;
        }
        if (lastSample != null && lastSample.wall) {
            return;
        }

        long elapsed = now - lastBufferTime;
        if (elapsed > bufferResetMillis) {
            data.setBuffer(keyDelta, 0.0D);
        }
        lastBufferTime = now;

        data.incrementBuffer(keyDelta, 2.0D);
        if (data.getBuffer(keyDelta) >= 3.5D) {
            Main main = plugin();
            main.sendAlert(player, strings[3], strings[4], null);
            data.setBuffer(keyDelta, 1.0D);
            flagPlayer(player);
        }
    }
}
