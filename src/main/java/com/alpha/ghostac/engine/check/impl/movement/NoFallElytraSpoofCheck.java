package com.alpha.ghostac.engine.check.impl.movement;

import anticheat.Check;
import anticheat.EvidenceLevel;
import anticheat.CheckTier;
import anticheat.PacketKind;
import anticheat.PlayerData;
import anticheat.PlayerStates;
import anticheat.PredictionResult;
import anticheat.LayeredBlockView;
import anticheat.BlockSupport;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientEntityAction;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerFlying;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;

/**
 * Detects ground-flag spoofing during an Elytra glide.
 *
 * A glide window opens on {@code START_FLYING_WITH_ELYTRA} when the player is
 * airborne and has already fallen some distance. During the window the check
 * records whether the client claimed to be on the ground while no support was
 * found below, and whether a sharp downward motion was suddenly cut. When the
 * window ends, these signals feed a buffer that raises an alert once it is
 * high enough.
 */
public final class NoFallElytraSpoofCheck extends Check {

    private static final String label = new String(decodeXorBase64("3yGbDZG4VT89pchD"), StandardCharsets.UTF_8);

    private static double thresholdA;
    private static double thresholdB;
    /** Number of flying packets after which a glide window is evaluated. */
    private static final int MAX_AIRBORNE_SAMPLES = 8;
    /** Maximum duration (ms) of a glide window before it is evaluated. */
    private static final long GLIDE_WINDOW_MS = 600;
    private static double thresholdC;
    private static double thresholdD;
    private static double thresholdE;
    private static double thresholdF;
    private static double thresholdG;
    private static double thresholdH;
    private static double thresholdI;
    private static double thresholdJ;
    /** Grace window (ms) after a real firework boost. */
    private static final long FIREWORK_WINDOW_MS = 5000L;
    /** Grace window (ms) after a teleport. */
    private static final long TELEPORT_WINDOW_MS = 1500;
    private static final long GLIDE_RECENT_MS = 1000L;

    // ---- per-player state ----
    private double fall;
    private double lastX;
    private double lastY;
    private double lastZ;
    private double lastDy;
    private boolean hasLastPosition;
    private boolean wasAirborne;
    private boolean glideStarted;
    private long glideStartMs;
    private int airborneSamples;
    private double fallAtStart;
    private boolean groundClaim;
    private boolean velocityCut;

    /**
     * These are built once at class initialization. The code below refers to them by fixed index,
     * so their order must not change.
     */
    private static final String[] strings = {
            new String(decodeXorBase64("/yG7DZG4TyAtvA=="), StandardCharsets.UTF_8),
            new String(decodeXorBase64("/CGrCZCxfic="), StandardCharsets.UTF_8),
            new String(decodeXorBase64("3yGbDZG4VT89pchD"), StandardCharsets.UTF_8),
            new String(decodeXorBase64("3yGbDZG4"), StandardCharsets.UTF_8),
            new String(decodeXorBase64("9CKkGI+1PSEhot9WWB6i1f0i4EnT5XZzI6PVVxZS+ZHzbr4Ziek1MWS21kscU/mR82c="), StandardCharsets.UTF_8),
            new String(decodeXorBase64("xg+JKa8="), StandardCharsets.UTF_8),
            new String(decodeXorBase64("3Q+LLQ=="), StandardCharsets.UTF_8),
            new String(decodeXorBase64("0gGfO7iW"), StandardCharsets.UTF_8),
            new String(decodeXorBase64("wQGKKLiGTwAKnu0="), StandardCharsets.UTF_8),
            new String(decodeXorBase64("xweTKQ=="), StandardCharsets.UTF_8),
            new String(decodeXorBase64("3Q+ZKLiG"), StandardCharsets.UTF_8),
            new String(decodeXorBase64("wg2cKrubXBcNn/0="), StandardCharsets.UTF_8),
            new String(decodeXorBase64("wgKUIbg="), StandardCharsets.UTF_8),
            new String(decodeXorBase64("2QGTKaQ="), StandardCharsets.UTF_8),
            new String(decodeXorBase64("0xufLrGRTxALne9vNg=="), StandardCharsets.UTF_8),
            new String(decodeXorBase64("zgyYKA=="), StandardCharsets.UTF_8)
    };

    public NoFallElytraSpoofCheck(PlayerData data) {
        super(data);
    }

    @Override public String name() { return strings[0]; }
    @Override public String category() { return strings[1]; }
    @Override public EvidenceLevel evidence() { return EvidenceLevel.HARD; }
    @Override public CheckTier tier() { return CheckTier.SIMULATION; }

    @Override
    public void onPacket(PredictionResult result, PacketKind kind, Object context) {
        // Packets are ignored until the player data and the plugin are available, and Bedrock
        // players are never checked.
        if (data == null || plugin() == null) return;
        if (!(context instanceof PacketReceiveEvent)) return;
        PacketReceiveEvent event = (PacketReceiveEvent) context;
        if (data.isBedrockPlayer()) return;

        if (kind == PacketKind.FLYING) {
            handleFlying(new WrapperPlayClientPlayerFlying(event));
        } else if (kind == PacketKind.OTHER
                && PacketType.Play.Client.ENTITY_ACTION.equals(event.getPacketType())) {
            WrapperPlayClientEntityAction action = new WrapperPlayClientEntityAction(event);
            if (action.getAction() == WrapperPlayClientEntityAction.Action.START_FLYING_WITH_ELYTRA) {
                beginGlide();
            }
        }
    }

    /**
     * Begins tracking an Elytra glide attempt. Only starts if no glide window
     * is open, a previous position is known, the player was airborne and has
     * fallen at least two blocks.
     */
    private void beginGlide() {
        // Only one window can be open at a time, and it needs a prior position to measure motion
        // against.
        if (glideStarted || !hasLastPosition) return;
        if (!wasAirborne || fall < Double.longBitsToDouble(0x8f45a349a9df8df6L ^ 0xcf45a349a9df8df6L)) return;
        glideStarted = true;
        glideStartMs = System.currentTimeMillis();
        airborneSamples = 0;
        fallAtStart = fall;
        groundClaim = false;
        velocityCut = false;
    }

    /**
     * Handles every PlayerFlying packet:
     * <ul>
     *     <li>Position snapshot (X/Y/Z), falling back to the last known position</li>
     *     <li>Exemption checks (game mode, vehicle, flight, riptide, water, climbing, potions, lag, teleport, fireworks)</li>
     *     <li>Nearby block-type exemption</li>
     *     <li>Fall accumulation via the support check</li>
     *     <li>Glide-phase tracking with ground-claim and velocity-cut sub-flags</li>
     * </ul>
     */
    private void handleFlying(WrapperPlayClientPlayerFlying flying) {
        Player player = player();
        if (player == null || !player.isOnline()) return;

        boolean hasPosition = flying.hasPositionChanged() && flying.getLocation() != null;
        // Packets without a position reuse the last one. In that case dy stays 0 and the fall
        // distance is left unchanged.
        double posX = hasPosition ? flying.getLocation().getX() : lastX;
        double posY = hasPosition ? flying.getLocation().getY() : lastY;
        double posZ = hasPosition ? flying.getLocation().getZ() : lastZ;

        long now = System.currentTimeMillis();
        LayeredBlockView world = data.getWorldCache();
        // Without world data the tracked state is dropped, but the position is still recorded so
        // the next sample can compute a delta.
        if (world == null || !world.hasKnownData()) {
            reset(hasPosition, posX, posY, posZ);
            return;
        }
        if (isExempt(player, now) || hasSolidBlockNear(world, posX, posY, posZ)) {
            reset(hasPosition, posX, posY, posZ);
            return;
        }

        boolean claimedGround = flying.isOnGround();
        boolean supported = BlockSupport.hasSupportBelow(world, posX, posY, posZ);
        // Airborne requires no support at two probes, one at the player's Y and one a block lower.
        // It is therefore stricter than supported, which uses a single probe.
        boolean airborne = !BlockSupport.hasSupportBelow(world, posX, posY, posZ, Double.longBitsToDouble(0x74791c333b004447L ^ 0x4b922f0008337774L))
                && !BlockSupport.hasSupportBelow(world, posX, posY - 1.0, posZ, Double.longBitsToDouble(0x9c6e2f50c1ebf282L ^ 0xa3851c63f2d8c1b1L));

        double dy = 0;
        if (hasPosition && hasLastPosition) {
            dy = posY - lastY;
            // Fall distance is net descent since the last support. For example, a move from Y 70.0
            // to 68.5 adds 1.5, and a later rise of 0.5 lowers it to 1.0. It never goes below
            // zero.
            if (supported) this.fall = 0;
            else if (dy < 0) this.fall += -dy;
            else this.fall = Math.max(0, this.fall - dy);
        }

        if (glideStarted) {
            airborneSamples++;
            if (claimedGround && airborne) groundClaim = true;

            // A velocity cut is judged only between two consecutive real position samples that
            // were both airborne, so neither delta comes from a stale or reused position.
            if (hasPosition && hasLastPosition && airborne && wasAirborne) {
                double lastDy = this.lastDy;
                if (lastDy <= Double.longBitsToDouble(0x8e39fd27e4ac99feL ^ 0x31eace14d79faacdL) && dy > Double.longBitsToDouble(0xa8098f56ee60ea3cL ^ 0x17b016cf77f973a6L)) {
                    velocityCut = true;
                }
            }

            // A window ends on whichever comes first: the sample count, more than GLIDE_WINDOW_MS
            // of wall-clock time, or support found below. Evaluation closes the window, so each
            // new window needs another START_FLYING_WITH_ELYTRA.
            if (airborneSamples >= MAX_AIRBORNE_SAMPLES || (now - glideStartMs) > GLIDE_WINDOW_MS || supported) {
                evaluateGlide(player, now, supported);
            }
        }

        // This zeroes the fall distance even on packets that carried no new position, where it was
        // not updated above.
        if (supported) fall = 0;

        if (hasPosition) {
            // The previous delta is stored only when dy was measured against a known position.
            if (hasLastPosition) lastDy = dy;
            lastX = posX;
            lastY = posY;
            lastZ = posZ;
            hasLastPosition = true;
        }
        wasAirborne = airborne;
    }

    /**
     * Evaluates the glide evidence and sends an alert if the buffer threshold
     * is crossed. Called when a glide window ends (after enough samples, on
     * timeout, or on landing).
     */
    private void evaluateGlide(Player player, long now, boolean supported) {
        // The flags are copied before they are cleared. This lets every exit path leave the window
        // closed, and the alert still reports the values gathered during the window.
        boolean groundClaimValue = groundClaim;
        boolean velocityCutValue = velocityCut;
        double fallAtStartValue = fallAtStart;

        glideStarted = false;
        groundClaim = false;
        velocityCut = false;

        // Landing inside the window discards both flags and only lowers the buffer, so a glide
        // that ends on real support never counts against the player.
        if (supported) {
            data.decrementBuffer(strings[2], Double.longBitsToDouble(0x63745ee3939a40d8L ^ 0x5c945ee3939a40d8L));
            return;
        }

        // With neither flag set, the window counts as clean and the buffer decays. The
        // genuine-glide test is only consulted once some evidence exists.
        if (!groundClaimValue && !velocityCutValue) {
            data.decrementBuffer(strings[2], Double.longBitsToDouble(0x68fde7d542a4a8b8L ^ 0x571de7d542a4a8b8L));
            return;
        }

        // A glide counts as genuine if it is active now or ended within GLIDE_RECENT_MS.
        boolean genuineGlide = data.isGenuineGliding(now) || data.isGenuineGlideRecent(now, GLIDE_RECENT_MS);
        double accumulator = 0.0;
        if (groundClaimValue) accumulator += Double.longBitsToDouble(0xafbd3879fe6e9a26L ^ 0xefb93879fe6e9a26L);
        if (velocityCutValue) accumulator += Double.longBitsToDouble(0x5702539e2a042e59L ^ 0x1702539e2a042e59L);
        // A glide that is neither active nor recent adds a full point on top of the flag weights.
        // It can never add anything by itself, because this line is reached only when at least one
        // flag is set.
        if (!genuineGlide) accumulator += 1.0;
        data.incrementBuffer(strings[2], accumulator);

        if (data.getBuffer(strings[2]) >= Double.longBitsToDouble(0x83f5e3f83f1de821L ^ 0xc3f9e3f83f1de821L)) {
            plugin().sendAlert(player,
                    strings[3],
                    String.format(strings[4],
                            fallAtStartValue, groundClaimValue, velocityCutValue, genuineGlide),
                    null);
            // After an alert the buffer restarts from 1.0 rather than zero, so the next alert
            // needs less new evidence than the first.
            data.setBuffer(strings[2], 1.0);
        }
    }

    /**
     * This closes any open window without touching the buffer. A known last position stays known.
     */
    private void reset(boolean hasPosition, double x, double y, double z) {
        fall = 0;
        lastDy = 0;
        wasAirborne = false;
        glideStarted = false;
        groundClaim = false;
        velocityCut = false;
        if (hasPosition) {
            lastX = x;
            lastY = y;
            lastZ = z;
            hasLastPosition = true;
        }
    }

    /**
     * Returns true if any state explains the player's movement without
     * spoofing, suppressing the check.
     */
    private boolean isExempt(Player player, long now) {
        return PlayerStates.isCreativeOrSpectator(player)
                || PlayerStates.inVehicle(player)
                || player.getAllowFlight()
                || player.isFlying()
                || player.isRiptiding()
                || player.isInWater()
                || player.isSwimming()
                || player.isClimbing()
                || player.hasPotionEffect(PotionEffectType.LEVITATION)
                || player.hasPotionEffect(PotionEffectType.SLOW_FALLING)
                || data.isMovementExempt()
                || data.isLagSpiking()
                || data.hasRecentExplosionVelocity()
                || data.getTimeSinceTeleport() < TELEPORT_WINDOW_MS
                || (now - data.getLastRealFireworkBoost()) < FIREWORK_WINDOW_MS;
    }

    /**
     * Scans the blocks from two below to one above the player's block
     * position for types whose names match the listed patterns. Returns true
     * if any match (thus suppressing the check).
     */
    private static boolean hasSolidBlockNear(LayeredBlockView world,
                                              double x, double y, double z) {
        // Math.floor maps negative coordinates to the correct block, so -0.5 becomes -1 where a
        // plain cast would give 0.
        int bx = (int) Math.floor(x);
        int by = (int) Math.floor(y);
        int bz = (int) Math.floor(z);
        // Only the player's own column is scanned, four blocks from two below to one above.
        // Unknown block types are skipped.
        for (int dy = -2; dy <= 1; dy++) {
            Material type = world.getBlockType(bx, by + dy, bz);
            if (type == null) continue;
            String id = type.name();
            if (id.contains(strings[5])
                    || id.contains(strings[6])
                    || id.contains(strings[7])
                    || id.contains(strings[8])
                    || id.contains(strings[9])
                    || id.contains(strings[10])
                    || id.contains(strings[11])
                    || id.contains(strings[12])
                    || id.contains(strings[13])
                    || id.contains(strings[14])
                    || id.endsWith(strings[15])) {
                return true;
            }
        }
        return false;
    }
    private static byte[] decodeXorBase64(String s) {
        byte[] decoded = Base64.getDecoder().decode(s);
        int len = decoded.length;
        byte[] key = new byte[16];
        // The key comes from the same seed on every call, so the output depends only on the input.
        // The int multiplication relies on Java's wraparound on overflow.
        int seed = 1083017075;
        for (int i = 0; i < 16; i++) {
            seed = seed * 1103515245 + 12345;
            // Each key byte is the top eight bits of the current step, and the key repeats every
            // 16 bytes.
            key[i] = (byte)(seed >>> 24);
        }
        for (int i = 0; i < len; i++) {
            decoded[i] ^= key[i % 16];
        }
        return decoded;
    }
}
