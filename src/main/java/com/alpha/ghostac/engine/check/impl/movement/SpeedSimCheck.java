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
import anticheat.LayeredBlockView;
import org.bukkit.potion.PotionEffectType;
import anticheat.LayeredBlockView;
import anticheat.BlockSupport;
import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import java.util.Base64;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.potion.PotionEffect;
import anticheat.EntityFinder;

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

    //  state
    private Sample lastSample;
    private Sample previousSample;

    /** Previous horizontal motion, scaled by friction to predict the current move. */
    private double accumulatedX;
    private double accumulatedY;
    private double accumulatedZ;
    private double accumulatedSpeed;

    private int sampleCount;

    /**
     * Snapshot of one position together with the surroundings probed by sampleAt.
     */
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


    // tuning

    // larger per-axis deltas are treated as teleports and reset the samples
    private static final double NO_HACK_MAX      = 6.0D;

    private void handleFlying(final WrapperPlayClientPlayerFlying flying) {
        final Player player = player();
        if (player == null || !player.isOnline()) {
            return;
        }

        // Yaw is taken before the position test, so rotation-only packets still update it.
        if (flying.hasRotationChanged() && flying.getLocation() != null) {
            yaw = flying.getLocation().getYaw();
            exempt2 = true;
        }

        if (!flying.hasPositionChanged()) {
            return;
        }

        if (flying.getLocation() == null) {
            return;
        }

        final double x = flying.getLocation().getX();
        final double y = flying.getLocation().getY();
        final double z = flying.getLocation().getZ();
        final boolean claimed = flying.isOnGround();
        final long now = System.currentTimeMillis();

        final LayeredBlockView world = data.getWorldCache();
        if (world == null || !world.hasKnownData()) {
            clearSamples();
            return;
        }

        final UUID currentWorld = world.getWorldUid();
        // A world change clears the samples so that deltas never span two worlds.
        if (currentWorld != null && !currentWorld.equals(playerId)) {
            playerId = currentWorld;
            clearSamples();
        }

        if (!world.isKnownMovement((int) Math.floor(x), (int)Math.floor(z),(int) Math.floor(x), (int)Math.floor(z))) {
            clearSamples();
            return;
        }

        if (isOnSupportingBlock(world, x, y, z) || isExempt(player, now)) {
            resetToSample(sampleAt(world, x, y, z, claimed));
            return;
        }


        final Sample cur = sampleAt(world, x, y, z, claimed);

        if (lastSample == null) {
            resetToSample(cur);
            return;
        }

        final double dx = x - lastSample.x;
        final double dy = y - lastSample.y;
        final double dz = z - lastSample.z;

        // Any single axis over 6 blocks, for example dx = 6.5, resets the samples instead of being
        // checked.
        if (Math.abs(dx) > NO_HACK_MAX || Math.abs(dy) > NO_HACK_MAX || Math.abs(dz) > NO_HACK_MAX) {
            resetToSample(cur);
            return;
        }

        if (player.hasPotionEffect(PotionEffectType.JUMP_BOOST)) {
            jumpBoostTime = now;
        }

        final double allowedSpeed = getAllowedSpeed(player, now);
        lastSlip = allowedSpeed;

        // Checks run only once two earlier samples exist, so the first moved update after any
        // reset only seeds state.
        if (sampleCount >= 1 && previousSample != null) {


            checkSpeedSimulation(player, world, cur, dx, dy, dz, now);
            checkVerticalSpeed(player, cur, dy);

            checkVerticalMovement(player, cur, dy);

            checkMovement(player, cur, dx, dz, dy, now);
        }

        // Shift previousSample before replacing lastSample, otherwise both would point at the
        // current sample.
        previousSample = lastSample;
        lastSample = cur;
        // Must read accumulatedY before it is overwritten below, so accumulatedSpeed holds the
        // vertical delta from two moved updates back.
        accumulatedSpeed = accumulatedY;

        accumulatedX = dx;

        accumulatedY = dy;

        accumulatedZ = dz;

        // Capped at 1000 so the counter cannot overflow.
        sampleCount = Math.min(sampleCount + 1,  1000);
    }

/**
 * Predicts each horizontal move from the previous motion decayed by friction. Unexplained movement
 * feeds a per-player buffer that alerts and can flag the player.
 */

    private void checkMovement(Player player, Sample cur, double dx, double dz, double dy, long now) {
        // Scoring only runs while exempt2 is set and the player data does not report a mobile
        // client.
        if (exempt2 && !data.isMobile()) {
            long sinceAttack = now - data.getLastAttackTime();
            // Moves within 250 ms of the last recorded attack are not evaluated.
            if (sinceAttack >= 250L) {
                // Wall contact in any of the current, last or previous samples aborts the check.
                // Both stored samples must be non-null here, or this line throws.
                if (!cur.wall && !this.lastSample.wall && !previousSample.wall) {
                    // A ceiling in any of the three samples aborts as well; the current one is
                    // tested first.
                    if (!cur.ceiling) {
                        if (!this.lastSample.ceiling && !previousSample.ceiling) {
                            double hypot = Math.hypot(dx, dz);
                            double threshold = Double.longBitsToDouble(0x25dd2de5d0fc0b6L ^ 0x3de44b47c496592cL);
                            // Moves below this horizontal distance are not evaluated. Because of
                            // the negated comparison, a NaN distance is not skipped and continues.
                            if (!(hypot < threshold)) {
                                double accumulatedX = this.accumulatedX;
                                // The same lower bound applies to the carried motion. With too
                                // little momentum to predict from, the move is skipped.
                                if (!(Math.hypot(accumulatedX, accumulatedZ)
                                        < Double.longBitsToDouble(0xf239984886e5950bL ^ 0xcd8001d11f7c0c91L))) {
                                    double friction;
                                    // A previous sample that touched something is only modelled
                                    // when it was strict ground with exactly this slip value. Any
                                    // other surface ends the check here instead of being scored
                                    // with a wrong friction.
                                    if (previousSample.touching) {
                                        if (!previousSample.strictGround) {
                                            return;
                                        }
                                        double slip = previousSample.slip;
                                        if (slip != Double.longBitsToDouble(0xa78c2b4f60e17c89L ^ 0x986f187c53d24fbaL)) {
                                            return;
                                        }
                                        friction = Double.longBitsToDouble(0xe8edf81cc89a3d49L ^ 0xd70c80c835698b0fL);
                                    } else {
                                        friction = Double.longBitsToDouble(0xe6d05292e47f1b2aL ^ 0xd93d4c2ab5949e35L);
                                    }
                                    // Any other entity near the player ends the check, so the move
                                    // is never scored.
                                    if (hasNearbyOtherEntity(player, cur)) {
                                        return;
                                    }
                                    // The same friction is applied on both axes; frictionX and
                                    // frictionZ are only separate names for it.
                                    double frictionX = friction;
                                    // The residual is the move left over once the carried motion,
                                    // decayed by friction, is subtracted. If friction were 0.5, dx
                                    // = 0.30 and accumulatedX = 0.20 would give rx = 0.30 - 0.10 =
                                    // 0.20.
                                    double rx = dx - frictionX * this.accumulatedX;
                                    double frictionZ = friction;
                                    double decayedZ = frictionZ * accumulatedZ;
                                    double rz = dz - decayedZ;
                                    Sample last = this.lastSample;
                                    // If the last sample was not touching, the residual is scored
                                    // through the buffer. Otherwise only a take-off from strict
                                    // ground reaches checkSpeed, and every other grounded move
                                    // returns unscored.
                                    if (!last.touching) {
                                        updateViolationBuffer(player, rx, rz);
                                        return;
                                    }
                                    if (this.lastSample.strictGround) {
                                        Sample lastGrounded = this.lastSample;
                                        // This matches a take-off: the last sample was on strict
                                        // ground with this exact slip value, the current one is no
                                        // longer touching, and dy is at least the given bound.
                                        if (lastGrounded.slip
                                                == Double.longBitsToDouble(0x7701f249e23cfe96L ^ 0x48e2c17ad10fcda5L)
                                                && !cur.touching && dy
                                                >= Double.longBitsToDouble(0x243ffdf91952c96L ^ 0x3d90cceca2a61fa5L)) {
                                            checkSpeed(player, rx, rz, now);
                                        }
                                    }
                                    return;
                                }
                            }
                            return;
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Scores one unexplained residual using the smallest distance from minSampleDistance at the
     * current yaw. Small offsets decay the buffer; larger ones raise it, alert at a limit, and
     * flag only at a higher bound.
     */
    private void updateViolationBuffer(Player player, double rx, double rz) {
        // Yaw is taken from the field when this method is called, not from the sample that
        // produced the residual.
        float yaw = this.yaw;
        double offset = minSampleDistance(rx, rz, yaw, Double.longBitsToDouble(0xe72f64b2c0909f01L ^ 0xd8b5fb0cb6582b38L));
        // Offsets at or below this bound decay the buffer and stop there, so a legitimate move
        // never raises it.
        if (offset <= Double.longBitsToDouble(0x7de0eec49140d2e2L ^ 0x42908c8943b17b1eL)) {
            PlayerData data = this.data;
            // strings[7] is the buffer key for every read and write in this method; all uses must
            // name the same entry.
            String bufferKey = SpeedSimCheck.strings[7];
            data.decrementBuffer(bufferKey, Double.longBitsToDouble(0xfbd4d2a96f8bb4bdL ^ 0xc41d4b30f6122d27L));
            return;
        }
        PlayerData data = this.data;
        String bufferKey = SpeedSimCheck.strings[7];
        double threshold = Double.longBitsToDouble(0xd3500d6ee2b0cc4fL ^ 0xecb00d6ee2b0cc4fL);
        double threshold1 = Double.longBitsToDouble(0x2f103b4dc01c767bL ^ 0x1060590012eddf87L);
        // The increment grows with how far offset exceeds threshold1, scaled and then capped at
        // threshold. When offset is below threshold1 the extra term is negative, so the increment
        // drops below 1.0.
        double min = Math.min(threshold,
                (offset - threshold1) * Double.longBitsToDouble(0xab3161597a195571L ^ 0xeb0f61597a195571L));
        data.incrementBuffer(bufferKey, 1.0 + min);
        // The buffer is read back after the increment, so this move already counts toward the
        // limit below.
        double buffer = this.data.getBuffer(SpeedSimCheck.strings[7]);
        double threshold2 = Double.longBitsToDouble(0x374538568f6d22a0L ^ 0x774938568f6d22a0L);
        if (buffer >= threshold2) {
            Main main = plugin();
            String[] strings = SpeedSimCheck.strings;
            String alertType = strings[3];
            String alertFormat = SpeedSimCheck.strings[8];
            Object[] args = new Object[2];
            Double offsetBoxed = offset;
            args[0] = offsetBoxed;
            args[1] = Double.longBitsToDouble(0x53fe53905e7ac32aL ^ 0x6c64cc2e28b27713L);
            // The format in strings[8] receives the Double offset first and a fixed double second,
            // so its specifiers must accept two floating-point values in that order.
            String alertMessage = String.format(alertFormat, args);
            main.sendAlert(player, alertType, alertMessage, null);
            PlayerData playerData = this.data;
            String bufferKey2 = SpeedSimCheck.strings[7];
            // The buffer is reset to 1.0 rather than zero, so the next alert needs slightly less
            // accumulation than the first.
            playerData.setBuffer(bufferKey2, 1.0);
            // Reaching the buffer limit always alerts, but only an offset at or above this second
            // bound also flags the player.
            if (offset >= Double.longBitsToDouble(0xed64f3e62922afbeL ^ 0xd2ca4bb7c2a7b106L)) {
                flagPlayer(player);
            }
        }
    }

/**
 * Compares vertical movement with a prediction from the last tick's motion, using a buffer so that
 * one miss does not alert.
 */

    private Sample previous;
    private Sample beforePrevious;
    private double lastMotionY;
    private long lastResetTime;
    private boolean tracking;

    private void checkVerticalMotion(Player player, Sample cur, double dy) {
        if (!cur.ceiling) {
            // Previous must already be set before this runs, and beforePrevious too once all three
            // samples are airborne.
            Sample previous = this.previous;
            if (!previous.ceiling) {
                long elapsed = System.currentTimeMillis() - this.lastResetTime;
                if (elapsed >= 3000L) {
                    // Predicted vertical motion from the last tick's motion
                    double sim = (this.lastMotionY - Double.longBitsToDouble(0x41e65555e742f6c7L ^ 0x7e522fb4a0ece2bcL))
                            * Double.longBitsToDouble(0x65be3871f2220aefL ^ 0x5a51645907e085b3L);
                    // Three airborne samples in a row are needed, so jumps and landings never
                    // reach the prediction test.
                    if (cur.air && this.previous.air && beforePrevious.air) {
                        if (!cur.wall && !this.previous.wall) {
                            double low = sim;
                            double high = sim;
                            double tol = Double.longBitsToDouble(0x7fb344000d60a8b3L ^ 0x4033264ddf91014fL);
                            // Near the apex the motion may land on either side of zero
                            if (Math.abs(sim) < Double.longBitsToDouble(0x96bff028b6a12ab5L ^ 0xa9c7635c0acb544fL)) {
                                // The window is widened to include zero, so either sign near the
                                // apex still passes.
                                low = Math.min(sim, 0.0);
                                high = Math.max(sim, 0.0);
                                tol = Double.longBitsToDouble(0xd948c78503174150L ^ 0xe6367fd4e8925fe8L);
                            }
                            if (dy >= low - tol && dy <= high + tol) {
                                PlayerData data = this.data;
                                data.decrementBuffer(strings[11],
                                        Double.longBitsToDouble(0xf7b8f3ba1025d9efL ^ 0xc86bc0892316eadcL));
                                return;
                            }
                            // Deviation is measured from the raw prediction, not from the widened
                            // window.
                            double deviation = Math.abs(dy - sim);
                            PlayerData data = this.data;
                            // The buffer grows with the size of the deviation, up to a fixed cap
                            // per tick.
                            data.incrementBuffer(strings[11],
                                    Math.min(Double.longBitsToDouble(0xa6d2d8eb8a95c039L ^ 0xe6ded8eb8a95c039L),
                                            Double.longBitsToDouble(0x8d2c2dffa32f28bdL ^ 0xb2c0e1336fe3e470L) + deviation
                                            * Double.longBitsToDouble(0xfda25180b8cf38a4L ^ 0xbd865180b8cf38a4L)));
                            double buffer = data.getBuffer(strings[11]);
                            if (buffer >= Double.longBitsToDouble(0x3f26bb0ab3ceb709L ^ 0x7f2abb0ab3ceb709L)) {
                                String label;
                                if (dy - high >= Double.longBitsToDouble(0x44ac156f56019770L ^ 0x7b6f265c6532a443L)) {
                                    label = strings[12];
                                } else {
                                    label = strings[3];
                                }
                                Main main = plugin();
                                main.sendAlert(player, label, String.format(strings[13], dy, sim), null);
                                // Resetting to 1.0 rather than clearing means the buffer must
                                // build up again before the next alert.
                                data.setBuffer(strings[11], 1.0);
                                // Only large deviations cause a setback. Smaller ones alert only.
                                if (deviation >= Double.longBitsToDouble(0x7970efba2bdb5cb9L ^ 0x46b97623b242c523L)) {
                                    flagPlayer(player);
                                }
                            }
                            return;
                        }
                        // Wall contact only lets the buffer decay and never flags.
                        PlayerData data = this.data;
                        data.decrementBuffer(strings[11],
                                Double.longBitsToDouble(0x145b8fe0faf38123L ^ 0x2b88bcd3c9c0b210L));
                        return;
                    }
                    handleNonAirborne(player, cur, dy, sim);
                    return;
                }
            }
        }
        // A ceiling on either sample, or less than 3000 ms since the last reset, stops tracking
        // and decays the buffer.
        tracking = false;
        PlayerData data = this.data;
        data.decrementBuffer(strings[11], Double.longBitsToDouble(0x8fb8d874490cd11aL ^ 0xb06beb477a3fe229L));
    }


    // Looks up the attribute under either of two names and reports whether its value strays from the expected base.
    private static boolean isSpeedModified(Player player) {
        try {
            Attribute spAttr = null;
            // valueOf throws when the name is not a constant on this server, so each name is tried
            // on its own and the failure is swallowed.
            try { spAttr = Attribute.valueOf(strings[20]); } catch (Throwable t) { /* fallthrough */ }
            if (spAttr == null) { try { spAttr = Attribute.valueOf(strings[21]); } catch (Throwable t) { /* fallthrough */ } }
            // If neither name resolves, or any later step throws, the speed is reported as
            // unmodified.
            if (spAttr == null) return false;
            AttributeInstance spInst = player.getAttribute(spAttr);
            if (spInst == null) return false;
            double val = spInst.getValue();
            return Math.abs(val - Double.longBitsToDouble(0x28e36d2eafa2ca49L ^ 0x17398c690fa2ca49L)) > Double.longBitsToDouble(0xb596736545df6ec0L ^ 0x8a12098402717abbL);
        } catch (Throwable ignored) { return false; }
    }

    /**
     * Restarts accumulation from the given sample. previousSample is cleared so the next delta
     * cannot span the reset, and exempt and sampleCount return to their defaults.
     */
    private void resetToSample(Sample s) {
        this.lastSample = s; this.previousSample = null;
        this.accumulatedX = 0.0;
        this.accumulatedY = 0.0;
        this.accumulatedZ = 0.0;
        this.accumulatedSpeed = 0.0;
        this.exempt = false; this.sampleCount = 0;
    }

    /**
     * Same reset as resetToSample but with no anchor, so the next sample starts a fresh chain.
     */
    private void clearSamples() {
        this.lastSample = null; this.previousSample = null;
        this.accumulatedX = 0.0;
        this.accumulatedY = 0.0;
        this.accumulatedZ = 0.0;
        this.accumulatedSpeed = 0.0;
        this.exempt = false; this.sampleCount = 0;
    }

    /**
     * Each support flag uses a different tolerance below the position. trustedGround only widens
     * ground, never strictGround or touching.
     */
    private Sample sampleAt(LayeredBlockView world, double x, double y, double z, boolean trustedGround) {
        Sample sample = new Sample();
        sample.x = x; sample.y = y; sample.z = z;
        boolean near = BlockSupport.hasSupportBelow(world, x, y, z, Double.longBitsToDouble(0x2a31820e615069bbL ^ 0x15c54ec2ad9ca576L));
        sample.strictGround = BlockSupport.hasSupportBelow(world, x, y, z, Double.longBitsToDouble(0x26aeed3f3b7a827cL ^ 0x19fce8833ad9ec53L));
        sample.touching = BlockSupport.hasSupportBelow(world, x, y, z, Double.longBitsToDouble(0x74cf4353557e4546L ^ 0x4b61fb02befb5bfeL));
        // A claimed ground state is accepted with a looser support tolerance
        sample.ground = sample.strictGround || (trustedGround && BlockSupport.hasSupportBelow(world, x, y, z, Double.longBitsToDouble(0xa9109d547eea34d5L ^ 0x96f34a5e439a9702L)));
        // Air is set only when all three probes find nothing: the near tolerance, one block down,
        // and a further depth.
        sample.air = !near && !BlockSupport.hasSupportBelow(world, x, y - 1.0, z, Double.longBitsToDouble(0x14e8ce0372b1b0fL ^ 0x3eba402cfbe7d7c2L)) && !BlockSupport.hasSupportBelow(world, x, y - Double.longBitsToDouble(0x67be95797171aef9L ^ 0x27be95797171aef9L), z, Double.longBitsToDouble(0x608247217ce23fb5L ^ 0x5f768bedb02ef378L));
        sample.ceiling = hasCeiling(world, x, y, z);
        sample.wall = hasSolidNearby(world, x, y, z);
        sample.slip = getBlockSlip(world, x, y, z);
        return sample;
    }

    private static double getBlockSlip(LayeredBlockView world, double x, double y, double z) {
        // Math.floor keeps negative coordinates in the right block: x = -0.5 maps to -1, where an
        // int cast would give 0.
        Material below = world.getBlockType((int) Math.floor(x), (int) Math.floor(y - Double.longBitsToDouble(0x35a61f5da0a56d23L ^ 0xa461f5fb87b9934L)), (int) Math.floor(z));
        // A null block type below falls back to a fixed slip value.
        if (below == null) return Double.longBitsToDouble(0x68d6d215ccac5bd6L ^ 0x5735e126ff9f68e5L);
        String name = below.name();
        if (name.equals(strings[22])) return Double.longBitsToDouble(0xfc6ff50416706813L ^ 0xc38050e74587a6caL);
        if (name.equals(strings[23]) || name.equals(strings[24]) || name.equals(strings[25])) return Double.longBitsToDouble(0xc3b04e849d596117L ^ 0xfc5f12ac689bee4bL);
        if (name.equals(strings[26])) return Double.longBitsToDouble(0x82e6f108c535281dL ^ 0xbd0f68915cacb187L);
        return Double.longBitsToDouble(0x73675574979e042cL ^ 0x4c846647a4ad371fL);
    }

    // Scans a small grid of horizontal offsets over a range of heights above the position for a solid block
    private static boolean hasCeiling(LayeredBlockView world, double x, double y, double z) {
        for (double rawOffset : new double[] { Double.longBitsToDouble(0x722ea83ec1c2ce60L ^ 0xcdfd7f34fcb26db7L), 0.0, Double.longBitsToDouble(0xd8fc3309b6166828L ^ 0xe72fe4038b66cbffL) }) {
            for (double offZ : new double[] { Double.longBitsToDouble(0x722ea83ec1c2ce60L ^ 0xcdfd7f34fcb26db7L), 0.0, Double.longBitsToDouble(0xd8fc3309b6166828L ^ 0xe72fe4038b66cbffL) }) {
                for (double opyOffset = Double.longBitsToDouble(0x22da81ed59eeb677L ^ 0x1d21b2de6add8544L); opyOffset <= Double.longBitsToDouble(0x28ad5a799acede2L ^ 0x428ed5a799acede2L); opyOffset += Double.longBitsToDouble(0x302b026ab5604999L ^ 0xff29bf32cf9d003L)) {
                    int blockX = (int) Math.floor(x + rawOffset);
                    int blockOffsetY = (int) Math.floor(y + opyOffset);
                    int blockZ = (int) Math.floor(z + offZ);
                    // Returns on the first solid block found, so the scan order changes only the
                    // work done, not the result.
                    if (world.isSolid(blockX, blockOffsetY, blockZ)) return true;
                }
            }
        }
        return false;
    }

/**
 * Holds per-player state; lastAirTime is only written when levitation or slow falling exempts the
 * player.
 */

    // Checks the 3x3 columns around the position, at feet and head height, for a solid block.
    private static boolean hasSolidNearby(LayeredBlockView blocks, double x, double y, double z) {
        // Math.floor before the cast keeps negative coordinates right: -0.5 becomes block -1,
        // where a plain cast would give 0.
        int bx = (int) Math.floor(x);
        int by = (int) Math.floor(y);
        int bz = (int) Math.floor(z);
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                // Eighteen blocks in all: 3 by 3 columns, two high from the feet block.
                for (int dy = 0; dy <= 1; dy++) {
                    if (blocks.isSolid(bx + dx, by + dy, bz + dz)) return true;
                }
            }
        }
        return false;
    }

    // Returns false only when none of the exemptions apply and the player has no recent genuine glide.
    private boolean isExempt(Player player, long now) {
        if (data.isGeyserExempt()) return true;
        if (PlayerStates.isCreativeOrSpectator(player) || PlayerStates.inVehicle(player)) return true;
        if (player.getAllowFlight() || player.isFlying() || player.isRiptiding() || player.isGliding()) return true;
        if (player.isInWater() || player.isSwimming() || player.isClimbing()) return true;
        if (player.isSneaking() || data.isLastDeclaredSneak()) return true;
        // This branch is the only one that updates lastAirTime, so exemptions placed above it
        // return without touching it.
        if (player.hasPotionEffect(PotionEffectType.LEVITATION) || player.hasPotionEffect(PotionEffectType.SLOW_FALLING)) {
            lastAirTime = now;
            return true;
        }
        if (data.isMovementExempt() || data.isLagSpiking() || data.hasRecentExplosionVelocity()) return true;
        if (data.wasRecentlyDamaged()) return true;
        if (data.getTicksSinceVelocity() < 6) return true;
        if (data.getTimeSinceTeleportAdjusted() < 1500L) return true;
        if (now - data.getLastVehicleExitTime() < 1500L) return true;
        if (now - data.getLastRealFireworkBoost() < 5000L) return true;
        if (now - data.getLastRiptideTime() < 3000L) return true;
        // Exempt while genuinely gliding, or when the last genuine glide lies within 2500 of now.
        if (!data.isGenuineGliding(now)) {
            if (!data.isGenuineGlideRecent(now, 2500L)) return false;
        }
        return true;
    }

    // Looks from two blocks below to one block above the position for a block whose name matches a support pattern.
    private static boolean isOnSupportingBlock(LayeredBlockView blocks, double x, double y, double z) {
        int bx = (int) Math.floor(x);
        int by = (int) Math.floor(y);
        int bz = (int) Math.floor(z);
        // Only the single column under and around the position is read, four blocks from by-2 to
        // by+1; null types are skipped.
        for (int dy = -2; dy <= 1; dy++) {
            int checkY = by + dy;
            Material mat = blocks.getBlockType(bx, checkY, bz);
            if (mat != null) {
                String id = mat.name();
                if (id.contains(strings[27]) || id.contains(strings[28]) || id.contains(strings[29])) return true;
                if (id.contains(strings[30]) || id.contains(strings[31]) || id.contains(strings[32])) return true;
                if (id.contains(SpeedSimCheck.strings[33]) || id.contains(SpeedSimCheck.strings[34]) || id.contains(SpeedSimCheck.strings[35])) return true;
                if (id.contains(SpeedSimCheck.strings[36]) || id.contains(SpeedSimCheck.strings[37])) return true;
                if (id.contains(SpeedSimCheck.strings[38]) || id.startsWith(SpeedSimCheck.strings[39]) || id.endsWith(SpeedSimCheck.strings[40])) return true;
            }
        }
        return false;
    }

    private void flagPlayer(Player player) {
        try {
            if (plugin().isRollbackEnabled() && plugin().getRollbackManager() != null) {
                Location target = data.getPersistentRollbackLocation();
                // Falls back to the current location when no persistent rollback point is stored.
                if (target == null) target = player.getLocation();
                plugin().getRollbackManager().teleportToSafeLocation(player, data, target, 2);
            }
        } catch (Throwable ignored) {
        }
    }

    private static byte[] decodeBytes(String base64) {
        byte[] bytes = Base64.getDecoder().decode(base64);
        int length = bytes.length;
        byte[] key = new byte[16];
        // Builds a 16-byte key from a fixed seed by a linear congruential step, keeping each
        // state's top byte.
        int seed = 1399900622;
        for (int i = 0; i < 16; i++) {
            seed = seed * 1103515245 + 12345;
            key[i] = (byte) (seed >>> 24);
        }
        // The key repeats every 16 bytes; XOR is its own inverse, and empty input returns an empty
        // array.
        for (int i = 0; i < length; i++) {
            bytes[i] = (byte) (bytes[i] ^ key[i % 16]);
        }
        return bytes;
    }

    /**
     * Decodes an encoded string the way this class's tables are decoded: Base64, then the XOR
     * key of decodeBytes.
     */
    private static byte[] decode(String encoded) {
        return decodeBytes(encoded);
    }

    /** When the speed multiplier last stood at horizontalScale (see getAllowedSpeed). */
    private long allowedScaleTime;

    /**
     * Highest horizontal ground speed the player may reach this tick: the sprinting base (0.13)
     * scaled by the walk speed setting (0.2 is normal) and by Speed (+20% a level) and Slowness
     * (-15% a level). When the multiplier drops, as when an effect runs out, the old one stays
     * for pingWindowMillis, since the client still moves with it until it hears of the change.
     */
    private double getAllowedSpeed(Player player, long now) {
        double scale = player.getWalkSpeed() / 0.2;
        PotionEffect speed = player.getPotionEffect(PotionEffectType.SPEED);
        if (speed != null) scale *= 1.0 + 0.2 * (speed.getAmplifier() + 1);
        PotionEffect slowness = player.getPotionEffect(PotionEffectType.SLOWNESS);
        if (slowness != null) scale *= Math.max(0.0, 1.0 - 0.15 * (slowness.getAmplifier() + 1));
        if (scale >= horizontalScale || now - allowedScaleTime > pingWindowMillis) {
            horizontalScale = scale;
            allowedScaleTime = now;
        }
        return 0.13 * horizontalScale;
    }

    /**
     * Horizontal speed against one simulated tick: the last move carried on with the friction of
     * the surface two samples back (slip x 0.91 on ground, 0.91 in the air), plus one tick of
     * acceleration (on ground the allowed speed scaled by 0.216 / slip^3, in the air the
     * sprinting 0.026) and the 0.2 sprint-jump boost on a take-off. A faster move
     * fills keyBeta, which alerts at 3.5. A ceiling over either sample, where head-hitting jumps
     * exceed one-tick physics, or a path through unknown chunks only decays the buffer.
     */
    private void checkSpeedSimulation(Player player, LayeredBlockView world, Sample cur,
                                      double dx, double dy, double dz, long now) {
        if (cur.ceiling || lastSample.ceiling || !world.isKnownMovement((int) Math.floor(lastSample.x),
                (int) Math.floor(lastSample.z), (int) Math.floor(cur.x), (int) Math.floor(cur.z))) {
            data.decrementBuffer(keyBeta, 0.2);
            return;
        }
        double carryFriction = previousSample.ground ? previousSample.slip * 0.91 : 0.91;
        double slip = lastSample.slip;
        double accel = lastSample.ground ? lastSlip * (0.21600002 / (slip * slip * slip)) : 0.026;
        if (lastSample.ground && dy > 0.0) accel += 0.2;
        double predicted = Math.hypot(accumulatedX, accumulatedZ) * carryFriction + accel;
        double speed = Math.hypot(dx, dz);
        // The tolerance covers position rounding and grows a little with the prediction.
        double excess = speed - predicted - (0.005 + predicted * 0.02);
        if (excess <= 0.0) {
            data.decrementBuffer(keyBeta, 0.2);
            return;
        }
        data.incrementBuffer(keyBeta, 1.0 + Math.min(1.5, excess * 10.0));
        if (data.getBuffer(keyBeta) >= 3.5) {
            plugin().sendAlert(player, strings[3],
                    String.format("speed-sim (speed=%.3f predicted=%.3f)", speed, predicted), null);
            data.setBuffer(keyBeta, 1.0);
            // A large excess, or a second alert within alertWindowMillis, also sets the player
            // back.
            if (excess >= 0.1 || now - lastAlertTime <= alertWindowMillis) flagPlayer(player);
            lastAlertTime = now;
        }
    }

    /**
     * Upward speed: from ground a move may rise by the jump velocity (0.42, plus 0.1 a Jump
     * Boost level) or a 0.6 step; in the air gravity only slows a rise, so no move may rise
     * faster than the one before it. A faster rise fills keyGamma, which alerts at 3.5. Right
     * after Jump Boost ran out (resetWindowLongMillis) rises are not judged.
     */
    private void checkVerticalSpeed(Player player, Sample cur, double dy) {
        PotionEffect boost = player.getPotionEffect(PotionEffectType.JUMP_BOOST);
        if (dy <= 0.0 || cur.ceiling
                || (boost == null && System.currentTimeMillis() - jumpBoostTime < resetWindowLongMillis)) {
            data.decrementBuffer(keyGamma, 0.2);
            return;
        }
        double limit = lastSample.ground
                ? Math.max(0.6, 0.42 + (boost != null ? 0.1 * (boost.getAmplifier() + 1) : 0.0))
                : Math.max(0.0, accumulatedY);
        double excess = dy - limit - 0.01;
        if (excess <= 0.0) {
            data.decrementBuffer(keyGamma, 0.2);
            return;
        }
        data.incrementBuffer(keyGamma, 1.0 + Math.min(2.0, excess * 10.0));
        if (data.getBuffer(keyGamma) >= 3.5) {
            plugin().sendAlert(player, strings[3],
                    String.format("vertical-speed (dy=%.3f limit=%.3f)", dy, limit), null);
            data.setBuffer(keyGamma, 1.0);
            if (excess >= 0.2) flagPlayer(player);
        }
    }

    /**
     * Feeds checkVerticalMotion: the two samples before this one, and the last move's dy as the
     * motion its prediction starts from. The first checked move after resetToSample or
     * clearSamples marks the reset that holds the prediction off for 3000 ms.
     */
    private void checkVerticalMovement(Player player, Sample cur, double dy) {
        if (sampleCount <= 1) lastResetTime = System.currentTimeMillis();
        previous = lastSample;
        beforePrevious = previousSample;
        tracking = true;
        checkVerticalMotion(player, cur, dy);
        lastMotionY = dy;
    }

    /**
     * A move near ground on any of the three samples cannot follow free fall, so it only decays
     * the vertical buffer, except on landing after two airborne samples: a collision can only
     * shorten a fall, so dropping faster than the prediction counts as a deviation.
     */
    private void handleNonAirborne(Player player, Sample cur, double dy, double sim) {
        boolean landing = !cur.air && previous.air && beforePrevious.air;
        if (!landing || cur.wall || dy >= sim - 0.008) {
            data.decrementBuffer(strings[11], 0.3);
            return;
        }
        double deviation = sim - dy;
        data.incrementBuffer(strings[11], Math.min(3.5, 0.9 + deviation * 10.0));
        if (data.getBuffer(strings[11]) >= 3.5) {
            plugin().sendAlert(player, strings[3], String.format(strings[13], dy, sim), null);
            data.setBuffer(strings[11], 1.0);
            if (deviation >= 0.2) flagPlayer(player);
        }
    }

    /**
     * True when another entity is close enough to push the player: a contact recorded within
     * lastSeenWindowMillis, or an entity within 1.5 blocks of the sample (the world is asked
     * only on the thread that owns the player's region).
     */
    private boolean hasNearbyOtherEntity(Player player, Sample cur) {
        if (data.hasRecentEntityContact(System.currentTimeMillis(), lastSeenWindowMillis)) return true;
        Location at = new Location(player.getWorld(), cur.x, cur.y, cur.z);
        for (Entity entity : EntityFinder.nearby(at, 1.5, 2.0, 1.5)) {
            if (entity != null && !entity.equals(player)) return true;
        }
        return false;
    }

    /**
     * Take-off from normal ground: the residual left after the carried motion may hold one tick
     * of ground acceleration at the allowed speed (0.216 / slip^3 is 1 on 0.6-slip ground) plus
     * the 0.2 sprint-jump boost. More fills keyAlpha, which alerts at 2; a second alert within
     * alertWindowMillis also sets the player back.
     */
    private void checkSpeed(Player player, double rx, double rz, long now) {
        double residual = Math.hypot(rx, rz);
        double allowed = lastSlip + 0.2;
        double excess = residual - allowed - 0.01;
        if (excess <= 0.0) {
            data.decrementBuffer(keyAlpha, 0.25);
            return;
        }
        data.incrementBuffer(keyAlpha, 1.0 + Math.min(1.0, excess * 10.0));
        if (data.getBuffer(keyAlpha) >= 2.0) {
            plugin().sendAlert(player, strings[3],
                    String.format("take-off (residual=%.3f allowed=%.3f)", residual, allowed), null);
            data.setBuffer(keyAlpha, 0.5);
            if (now - lastAlertTime <= alertWindowMillis) flagPlayer(player);
            lastAlertTime = now;
        }
    }

    /**
     * Smallest distance from the residual (rx, rz) to the accelerations the nine movement inputs
     * (forward or back, left or right, or none) give at this yaw: each input axis is 0.98, a
     * diagonal is normalised to length 1, and the result is scaled by accel and turned by the
     * yaw.
     */
    private static double minSampleDistance(double rx, double rz, float yaw, double accel) {
        double sin = Math.sin(Math.toRadians(yaw));
        double cos = Math.cos(Math.toRadians(yaw));
        double best = Double.MAX_VALUE;
        for (int forward = -1; forward <= 1; forward++) {
            for (int strafe = -1; strafe <= 1; strafe++) {
                double ix = strafe * 0.98;
                double iz = forward * 0.98;
                double lengthSq = ix * ix + iz * iz;
                if (lengthSq > 1.0) {
                    double length = Math.sqrt(lengthSq);
                    ix /= length;
                    iz /= length;
                }
                double ax = (ix * cos - iz * sin) * accel;
                double az = (iz * cos + ix * sin) * accel;
                best = Math.min(best, Math.hypot(rx - ax, rz - az));
            }
        }
        return best;
    }
}
