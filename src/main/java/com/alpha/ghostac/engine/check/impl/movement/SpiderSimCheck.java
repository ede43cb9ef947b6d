package com.alpha.ghostac.engine.check.impl.movement;

import anticheat.BoatProximity;
import anticheat.Check;
import anticheat.CheckTier;
import anticheat.EvidenceLevel;
import anticheat.LayeredBlockView;
import anticheat.PacketKind;
import anticheat.PlayerData;
import anticheat.PlayerStates;
import anticheat.PredictionResult;
import anticheat.SetbackManager;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientClickWindow;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientEntityAction;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerFlying;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;

// Compares vertical movement next to walls with a simple gravity/drag prediction, and watches
// elytra start / chestplate-slot click sequences and on-ground claims against walls without support.
public final class SpiderSimCheck extends Check {

    private static final String WALL_SPIDER_KEY = new String(decodeString(""), StandardCharsets.UTF_8);
    private static final String BLOCK_PLACE_KEY = new String(decodeString(""), StandardCharsets.UTF_8);
    private static final String ELYTRA_BOOST_KEY = new String(decodeString(""), StandardCharsets.UTF_8);
    private static final String SLOT_SWAP_KEY = new String(decodeString(""), StandardCharsets.UTF_8);

    private static final double GRAVITY = 0.08;
    private static final double DRAG = 0.98;
    private static final long ELYTRA_START_WINDOW_MS = 700L;
    private static final long GLIDE_RECENT_MS = 1500L;
    private static final long TELEPORT_GRACE_MS = 1500L;
    private static final long FIREWORK_GRACE_MS = 5000L;
    private static final long RIPTIDE_GRACE_MS = 3000L;
    private static final long BLOCK_PLACE_GRACE_MS = 1200L;
    private static final long VEHICLE_DISMOUNT_GRACE_MS = 1500L;
    private static final int VELOCITY_EXEMPT_TICKS = 6;
    private static final int MAX_FALL_TOLERANCE_TICKS = 6;
    private static final long SLOT_CLICK_TO_GLIDE_MS = 350L;
    private static final long BUFFER_STALE_MS = 8000L;
    private static final int MAX_STRIKES = 1000;
    // Larger jumps between two samples are treated as teleports and restart tracking.
    private static final double MAX_SAMPLE_DELTA = 16.0;

    private Sample lastSample;
    private Sample previousSample;
    private double lastDy;
    private int strikeCount;
    private UUID lastWorldUid;
    private long lastElytraStartTime = 0L;
    private long lastSlotClickTime = 0L;
    private long glidePendingSince = 0L;
    private boolean glidePending;

    private long lastBufferResetTime;
    private boolean onWall;

    private static final String[] lookupStrings = {new String(decodeString(""), StandardCharsets.UTF_8),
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
            new String(decodeString(""), StandardCharsets.UTF_8),
            new String(decodeString(""), StandardCharsets.UTF_8),
            new String(decodeString(""), StandardCharsets.UTF_8),
            new String(decodeString(""), StandardCharsets.UTF_8),
            new String(decodeString(""), StandardCharsets.UTF_8),
            new String(decodeString(""), StandardCharsets.UTF_8),
            new String(decodeString(""), StandardCharsets.UTF_8),
            new String(decodeString(""), StandardCharsets.UTF_8)};

    public SpiderSimCheck(PlayerData playerData) {
        super(playerData);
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
    public void onPacket(PredictionResult prediction, PacketKind kind, Object event) {
        if (data == null || plugin() == null) {
            return;
        }
        if (!(event instanceof PacketReceiveEvent)) {
            return;
        }
        PacketReceiveEvent packetEvent = (PacketReceiveEvent) event;

        if (data.isBedrockPlayer()) {
            return;
        }

        if (kind == PacketKind.FLYING) {
            checkMovement(new WrapperPlayClientPlayerFlying(packetEvent));
            return;
        }

        if (kind != PacketKind.OTHER) {
            return;
        }

        if (PacketType.Play.Client.ENTITY_ACTION.equals(packetEvent.getPacketType())) {
            WrapperPlayClientEntityAction wrapper = new WrapperPlayClientEntityAction(packetEvent);
            if (wrapper.getAction() == WrapperPlayClientEntityAction.Action.START_FLYING_WITH_ELYTRA) {
                markElytraStart();
            }
        } else if (PacketType.Play.Client.CLICK_WINDOW.equals(packetEvent.getPacketType())) {
            WrapperPlayClientClickWindow click = new WrapperPlayClientClickWindow(packetEvent);
            // Player inventory, chestplate slot
            if (click.getWindowId() == 0 && click.getSlot() == 6) {
                handleSlotClick();
            }
        }
    }

    private void markElytraStart() {
        long nowMs = System.currentTimeMillis();
        lastElytraStartTime = nowMs;

        if (lastSlotClickTime > 0L && nowMs - lastSlotClickTime <= SLOT_CLICK_TO_GLIDE_MS) {
            glidePending = true;
            glidePendingSince = nowMs;
        }
    }

    private void handleSlotClick() {
        long nowMs = System.currentTimeMillis();

        // slot click -> elytra start -> slot click in quick succession
        if (glidePending && (nowMs - glidePendingSince) <= SLOT_CLICK_TO_GLIDE_MS) {
            glidePending = false;

            flagViolation(nowMs);
        }

        lastSlotClickTime = nowMs;
    }

    private void flagViolation(long nowMs) {
        Player player = player();
        if (player == null || !player.isOnline() || PlayerStates.isCreativeOrSpectator(player)) {
            return;
        }

        if (onWall) {
            if (nowMs - lastBufferResetTime > BUFFER_STALE_MS) {
                data.setBuffer(lookupStrings[2], 0.0);
            }
            lastBufferResetTime = nowMs;

            data.incrementBuffer(lookupStrings[2], 2.0);

            double wallBuffer = data.getBuffer(lookupStrings[2]);
            final double WALL_FLAG_THRESHOLD = 3.5;

            if (wallBuffer >= WALL_FLAG_THRESHOLD) {
                plugin().sendAlert(player, lookupStrings[3], lookupStrings[4], null);

                data.setBuffer(lookupStrings[2], 1.0);
                rollbackPlayer(player);
            }
        }
    }

    private void checkMovement(WrapperPlayClientPlayerFlying wrapper) {
        Player player = player();
        if (player == null || !player.isOnline()) {
            return;
        }
        if (!wrapper.hasPositionChanged() || wrapper.getLocation() == null) {
            return;
        }

        double x = wrapper.getLocation().getX();
        double y = wrapper.getLocation().getY();
        double z = wrapper.getLocation().getZ();
        boolean onGround = wrapper.isOnGround();
        long now = System.currentTimeMillis();

        LayeredBlockView world = data.getWorldCache();
        if (world == null || !world.hasKnownData()) {
            resetTracking();
            return;
        }

        UUID currentWorld = world.getWorldUid();
        if (currentWorld != null) {
            if (!currentWorld.equals(lastWorldUid)) {
                lastWorldUid = currentWorld;
                resetTracking();
            }
        }

        Sample current = sampleAt(world, x, y, z);

        onWall = current.wall;

        if (lastSample == null) {
            updateSample(current);
            return;
        }

        double dy = y - lastSample.y;
        boolean hugeTeleport = Math.abs(dy) > MAX_SAMPLE_DELTA;

        double horizontalDelta = Math.abs(x - lastSample.x);

        double horizontalDeltaZ = Math.abs(z - lastSample.z);

        if (hugeTeleport || horizontalDelta > MAX_SAMPLE_DELTA
                || horizontalDeltaZ > MAX_SAMPLE_DELTA
                || hasClimbableBlockNearby(world, x, y, z) || isExempt(player, now)) {
            updateSample(current);
            return;
        }

        checkFireworkBoost(player, dy, now);

        if (!isGlidingRecently(player, now)) {

            if (strikeCount >= 1) {
                if (previousSample != null) {

                    checkWallSpider(player, current, dy);
                }
            }

            checkBlockPlaceClimb(player, current, onGround, now);
        }

        previousSample = lastSample;
        lastSample = current;
        lastDy = dy;
        strikeCount = Math.min(strikeCount + 1, MAX_STRIKES);
    }

    private void checkFireworkBoost(Player player, double dy, long now) {
        if (dy < 0.9) {
            return;
        }

        long timeSinceElytraStart = now - lastElytraStartTime;
        if (timeSinceElytraStart > ELYTRA_START_WINDOW_MS) {
            return;
        }

        if (data.isGenuineGliding(now) || data.isGenuineGlideRecent(now, GLIDE_RECENT_MS)) {
            return;
        }

        if (now - data.getLastFireworkBoost() < FIREWORK_GRACE_MS) {
            return;
        }

        if (player.hasPotionEffect(PotionEffectType.JUMP_BOOST)) {
            return;
        }

        final double FIREWORK_BUFFER_INCREMENT = 3.6;
        final double FIREWORK_BUFFER_MAX = 3.5;

        data.incrementBuffer(lookupStrings[5], FIREWORK_BUFFER_INCREMENT);

        double buffer = data.getBuffer(lookupStrings[5]);

        if (buffer >= FIREWORK_BUFFER_MAX) {
            plugin().sendAlert(player, lookupStrings[3],
                    String.format(lookupStrings[6], dy), null);

            data.setBuffer(lookupStrings[5], 1.0);

            rollbackPlayer(player);
        }
    }

    private void checkWallSpider(Player player, Sample current, double dy) {

        boolean eitherWall = current.wall || lastSample.wall;

        if (eitherWall) {

            if (current.support == 0 && lastSample.support == 0) {

                if (previousSample.support == 0) {

                    if (!current.ceiling && !lastSample.ceiling) {

                        // vertical motion expected from the previous tick under gravity and drag
                        double predictedDeltaY = (lastDy - GRAVITY) * DRAG;

                        final double RISE_TOLERANCE = 0.02;

                        double excessAcceleration = (dy - predictedDeltaY) - RISE_TOLERANCE;

                        if (excessAcceleration <= 0) {
                            this.data.decrementBuffer(lookupStrings[7], 0.35);
                            return;
                        }

                        final double MAX_INCREMENT = 3.5;
                        final double BASE_INCREMENT = 1.2;
                        final double ACCELERATION_SCALE = 8.0;

                        double increment = Math.min(MAX_INCREMENT, BASE_INCREMENT + (excessAcceleration * ACCELERATION_SCALE));

                        this.data.incrementBuffer(lookupStrings[7], increment);

                        final double WALL_GLIDE_ALERT_THRESHOLD = 3.5;

                        if (this.data.getBuffer(lookupStrings[7]) >= WALL_GLIDE_ALERT_THRESHOLD) {
                            plugin().sendAlert(player, lookupStrings[3],
                                    String.format(lookupStrings[8], dy, predictedDeltaY), null);

                            data.setBuffer(lookupStrings[7], 1.0);

                            final double ROLLBACK_EXCESS_THRESHOLD = 0.15;
                            if (excessAcceleration >= ROLLBACK_EXCESS_THRESHOLD) {
                                rollbackPlayer(player);
                            }
                        }

                        return;
                    }
                }
            }
        }

        this.data.decrementBuffer(lookupStrings[7], 0.35);
    }

    private void checkBlockPlaceClimb(Player player, Sample current, boolean onGround, long now) {
        if (onGround && current.wall && current.support == 0) {
            long timeSinceBlockPlace = now - data.getLastBlockPlace();
            if (timeSinceBlockPlace >= BLOCK_PLACE_GRACE_MS) {
                data.incrementBuffer(lookupStrings[9], 1.6);
                double buffer = data.getBuffer(lookupStrings[9]);
                if (buffer >= 3.5) {
                    plugin().sendAlert(player, lookupStrings[3],
                            String.format(lookupStrings[10], current.y), null);
                    data.setBuffer(lookupStrings[9], 1.0);
                    rollbackPlayer(player);
                }
                return;
            }
        }

        data.decrementBuffer(lookupStrings[9], 0.25);
    }

    private void updateSample(Sample sample) {
        lastSample = sample;
        previousSample = null;
        lastDy = 0.0;
        strikeCount = 0;
    }

    private void resetTracking() {
        lastSample = null;
        previousSample = null;
        lastDy = 0.0;
        strikeCount = 0;
    }

    private Sample sampleAt(LayeredBlockView world, double x, double y, double z) {
        Sample sample = new Sample();
        sample.x = x;
        sample.y = y;
        sample.z = z;
        sample.support = countSupportBlocks(world, x, y, z);
        sample.wall = hasAdjacentWall(world, x, y, z);
        sample.ceiling = hasOverheadBlock(world, x, y, z);
        return sample;
    }

    // 1 if a non-air, non-liquid block is under the player's footprint, -1 if unknown, else 0
    private static int countSupportBlocks(LayeredBlockView world, double x, double y, double z) {
        double[] offsetTable = new double[3];
        offsetTable[0] = -0.29;
        offsetTable[1] = 0.0;
        offsetTable[2] = 0.29;
        double[] offsets = offsetTable;
        int top = (int) java.lang.Math.floor(y - 0.001);
        for (int layer = 0; layer <= 1; layer++) {
            int by = top - layer;
            for (double ox : offsets) {
                for (double oz : offsets) {
                    int bx = (int) java.lang.Math.floor(x + ox);
                    int bz = (int) java.lang.Math.floor(z + oz);
                    if (!world.isKnown(bx, by, bz)) {
                        return -1;
                    }
                    if (!world.isAir(bx, by, bz) && !world.isLiquid(bx, by, bz)) {
                        return 1;
                    }
                }
            }
        }
        return 0;
    }

    private static boolean hasAdjacentWall(LayeredBlockView world, double x, double y, double z) {

        int bx = (int) java.lang.Math.floor(x);
        int by = (int) java.lang.Math.floor(y);
        int bz = (int) java.lang.Math.floor(z);

        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {

                if (dx == 0 && dz == 0) continue;

                for (int dy = 0; dy <= 1; dy++) {
                    if (world.isSolid(bx + dx, by + dy, bz + dz)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    private static boolean hasOverheadBlock(LayeredBlockView world, double x, double y, double z) {

        double[] offsetTable = new double[3];
        offsetTable[0] = -0.31;
        offsetTable[1] = 0.0;
        offsetTable[2] = 0.31;
        double[] offsets = offsetTable;

        for (double ox : offsets) {
            for (double oz : offsets) {
                for (double h = 1.7; h <= 2.5; h += 0.4) {
                    int bx = (int) java.lang.Math.floor(x + ox);
                    int by = (int) java.lang.Math.floor(y + h);
                    int bz = (int) java.lang.Math.floor(z + oz);
                    if (world.isSolid(bx, by, bz)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private boolean isExempt(Player player, long now) {

        if (data.isGeyserExempt()) return true;
        if (PlayerStates.isCreativeOrSpectator(player)) return true;
        if (PlayerStates.inVehicle(player)) return true;
        if (player.getAllowFlight()) return true;
        if (player.isFlying()) return true;
        if (player.isRiptiding()) return true;
        if (player.isInWater()) return true;
        if (player.isSwimming()) return true;
        if (player.isClimbing()) return true;
        if (player.hasPotionEffect(PotionEffectType.LEVITATION)) return true;
        if (player.hasPotionEffect(PotionEffectType.SLOW_FALLING)) return true;

        if (data.isMovementExempt()) return true;
        if (data.isLagSpiking()) return true;
        if (data.hasRecentExplosionVelocity()) return true;

        if (data.wasRecentlyDamaged()) return true;
        if (data.getTicksSinceVelocity() < VELOCITY_EXEMPT_TICKS) return true;
        if (data.getTimeSinceTeleport() < TELEPORT_GRACE_MS) return true;
        if (now - data.getLastVehicleExitTime() < VEHICLE_DISMOUNT_GRACE_MS) return true;

        if (now - data.getLastRealFireworkBoost() < FIREWORK_GRACE_MS) return true;
        if (now - data.getLastRiptideTime() < RIPTIDE_GRACE_MS) return true;
        return BoatProximity.isNearBoat(player, data);
    }

    private boolean isGlidingRecently(Player player, long now) {

        if (data.isGenuineGliding(now)) return true;
        return data.isGenuineGlideRecent(now, GLIDE_RECENT_MS);
    }

    private static boolean hasClimbableBlockNearby(LayeredBlockView world, double x, double y, double z) {

        int bx = (int) java.lang.Math.floor(x);
        int by = (int) java.lang.Math.floor(y);
        int bz = (int) java.lang.Math.floor(z);

        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                for (int dy = -2; dy <= 2; dy++) {
                    Material type = world.getBlockType(bx + dx, by + dy, bz + dz);
                    if (type != null) {

                        String id = type.name();
                        if (id.contains(lookupStrings[11]) ||
                                id.contains(lookupStrings[12]) ||
                                id.contains(lookupStrings[13]) ||
                                id.contains(lookupStrings[14]) ||
                                id.contains(lookupStrings[15]) ||
                                id.contains(lookupStrings[16]) ||
                                id.contains(lookupStrings[17]) ||
                                id.contains(lookupStrings[18]) ||
                                id.contains(lookupStrings[19]) ||
                                id.contains(lookupStrings[20]) ||
                                id.contains(lookupStrings[21]) ||
                                id.contains(lookupStrings[22]) ||
                                id.contains(lookupStrings[23]) ||
                                id.contains(lookupStrings[24]) ||
                                id.contains(lookupStrings[25]) ||
                                id.contains(lookupStrings[26]) ||
                                id.contains(lookupStrings[27]) ||
                                id.contains(lookupStrings[28]) ||
                                id.startsWith(lookupStrings[29]) ||
                                id.endsWith(lookupStrings[30])) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    private void rollbackPlayer(Player player) {
        try {
            if (!plugin().isRollbackEnabled() || plugin().getRollbackManager() == null) {
                return;
            }
            Location target = data.getPersistentRollbackLocation();
            if (target == null) {
                target = player.getLocation();
            }
            SetbackManager manager = plugin().getRollbackManager();
            manager.teleportToSafeLocation(player, data, target, 2);
        } catch (Throwable ignored) {
        }
    }

    private static byte[] decodeString(String s) {
        byte[] input = Base64.getDecoder().decode(s);
        int length = input.length;
        int magic = -1079571143;
        byte[] keystream = new byte[16];

        for (int i = 0; i < 16; i++) {
            magic = magic * 1103515245 + 12345;
            keystream[i] = (byte) (magic >>> 24);
        }

        for (int i = 0; i < length; i++) {
            input[i] = (byte) (input[i] ^ keystream[i % 16]);
        }

        return input;
    }

    private static final class Sample {
        double x;
        double y;
        double z;
        int support;
        boolean wall;
        boolean ceiling;
    }
}
