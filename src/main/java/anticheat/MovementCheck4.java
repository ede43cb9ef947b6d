package anticheat;

import com.alpha.ghostac.Main;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.event.Listener;
import java.util.Objects;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import java.util.Collection;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.BoundingBox;
import org.bukkit.entity.Entity;
import org.bukkit.util.Vector;
import java.util.ArrayDeque;
import java.util.Base64;
import java.util.Iterator;
import java.util.OptionalDouble;

public class MovementCheck4 implements Listener {
    private static final String[] messages = {
        new String(decodeXor(""), StandardCharsets.UTF_8),
        new String(decodeXor(""), StandardCharsets.UTF_8),
        new String(decodeXor(""), StandardCharsets.UTF_8),
        new String(decodeXor(""), StandardCharsets.UTF_8),
        new String(decodeXor(""), StandardCharsets.UTF_8),
        new String(decodeXor(""), StandardCharsets.UTF_8),
        new String(decodeXor(""), StandardCharsets.UTF_8),
        new String(decodeXor(""), StandardCharsets.UTF_8),
        new String(decodeXor(""), StandardCharsets.UTF_8),
        new String(decodeXor(""), StandardCharsets.UTF_8),
        new String(decodeXor(""), StandardCharsets.UTF_8),
        new String(decodeXor(""), StandardCharsets.UTF_8),
        new String(decodeXor(""), StandardCharsets.UTF_8),
        new String(decodeXor(""), StandardCharsets.UTF_8),
        new String(decodeXor(""), StandardCharsets.UTF_8),
        new String(decodeXor(""), StandardCharsets.UTF_8),
        new String(decodeXor(""), StandardCharsets.UTF_8),
        new String(decodeXor(""), StandardCharsets.UTF_8),
        new String(decodeXor(""), StandardCharsets.UTF_8),
        new String(decodeXor(""), StandardCharsets.UTF_8),
        new String(decodeXor(""), StandardCharsets.UTF_8),
        new String(decodeXor(""), StandardCharsets.UTF_8),
        new String(decodeXor(""), StandardCharsets.UTF_8),
        new String(decodeXor(""), StandardCharsets.UTF_8),
        new String(decodeXor(""), StandardCharsets.UTF_8),
        new String(decodeXor(""), StandardCharsets.UTF_8),
        new String(decodeXor(""), StandardCharsets.UTF_8),
        new String(decodeXor(""), StandardCharsets.UTF_8),
        new String(decodeXor(""), StandardCharsets.UTF_8),
        new String(decodeXor(""), StandardCharsets.UTF_8),
        new String(decodeXor(""), StandardCharsets.UTF_8)
    };

    private final Main plugin;
    private final Map<UUID, PlayerState> playerStates = new ConcurrentHashMap<>();
    private final Map<UUID, VelocityState> velocityStates = new ConcurrentHashMap<>();

    private static double FLAG_THRESHOLD;
    private static double SCORE_DECAY;
    private static final int GROUND_STREAK_RESET = 2;
    private static final int EXTREME_STREAK_LIMIT = 3;
    private static double DEVIATION_TOLERANCE;
    private static double EXTREME_DEVIATION;
    private static final int SUPPRESSION_STREAK_LIMIT = 3;
    private static final int COOLDOWN_TICKS = 4;
    private static double GRAVITY;
    private static double DRAG;
    private static double TERMINAL_VELOCITY;
    private static double JUMP_VELOCITY;
    private static double STEP_HEIGHT;
    private static double LIQUID_TOLERANCE;
    private static double CLIMB_TOLERANCE;
    private static final int LIQUID_GRACE_TICKS = 2;
    private static final int CLIMB_GRACE_TICKS = 2;
    private static final int VELOCITY_GRACE_TICKS = 2;
    private static double SCORE_INCREMENT;
    private static double EXTREME_SCORE_INCREMENT;
    private static double HOVER_TOLERANCE;
    private static double CEILING_TOLERANCE;
    private static double MAX_SCORE;
    private static final int HISTORY_SIZE = 30;
    private static double PING_COMPENSATION;
    private static double LAG_TOLERANCE;
    private static final int MIN_FLAG_INTERVAL = 3;

    static {
        // Vanilla fall physics per tick, and the scoring checkFall applies to it.
        GRAVITY = 0.08;
        DRAG = 0.98;
        HOVER_TOLERANCE = 0.1;
        DEVIATION_TOLERANCE = 0.05;
        EXTREME_DEVIATION = 0.5;
        PING_COMPENSATION = 0.0001;
        LAG_TOLERANCE = 0.1;
        SCORE_INCREMENT = 1.0;
        EXTREME_SCORE_INCREMENT = 2.0;
        SCORE_DECAY = 0.25;
        FLAG_THRESHOLD = 5.0;
        MAX_SCORE = 10.0;
    }

    public MovementCheck4(Main plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    private void onQuit(PlayerQuitEvent event) {
        UUID id = event.getPlayer().getUniqueId();
        playerStates.remove(id);
        velocityStates.remove(id);
        playerData.remove(id);
    }

    private static class VelocityState {
        double expectedVelY = 0.0D;
        double lastDeltaY = 0.0D;
        boolean seeded = false;
        double score = 0.0D;
        int groundStreak = 0;
        int extremeDeviationStreak = 0;
        int suppressionStreak = 0;
    }


/*
 * Flags airborne players whose movement keeps a steady descent across several move events. onMove
 * first drops disabled checks, creative or spectator mode, flying, gliding, swimming, riptiding
 * and pure rotations. It then resets state near boats, walls, climbables, honey or other exempt
 * spots, and otherwise runs checkFall. Once air time builds, it records vertical and horizontal
 * motion in a per-player MotionTracker and raises a buffer that triggers alerts at 2.0.
 */

    /**
     * Entries are created only once a player reaches two air ticks (computeIfAbsent below), so
     * earlier paths must handle a missing tracker.
     */
    private final Map<UUID, MotionTracker> playerData = new ConcurrentHashMap<>();


    /**
     * MONITOR priority with ignoreCancelled false runs after other handlers and still sees
     * cancelled moves.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
    public void onMove(PlayerMoveEvent event) {
        if (!plugin.isAnticheatEnabled()) return;
        // Returns only when both check entries are disabled; either one enabled keeps the check
        // running.
        if (!plugin.isCheckEnabled(messages[0], messages[1]) && !plugin.isCheckEnabled(messages[0], messages[2])) return;

        Player player = event.getPlayer();
        if (Objects.equals(PlayerStates.gameMode(player), GameMode.CREATIVE) || Objects.equals(PlayerStates.gameMode(player), GameMode.SPECTATOR) || player.isFlying()) return;

        PlayerData data = plugin.getData(player);
        if (data == null) return;
        if (player.isGliding() || player.isSwimming() || player.isRiptiding()) return;

        Location from = event.getFrom();
        Location to = event.getTo();
        if (to == null) return;

        boolean hasPositionChanged = from.getX() != to.getX() ||
                                    from.getY() != to.getY() ||
                                    from.getZ() != to.getZ();

        // Head rotation alone leaves coordinates equal and must not feed motion samples.
        if (!hasPositionChanged) return;

        // Exempt, near a boat or still within the boat grace period: reset state instead of checking
        if (isExempt(player, data) || hasBadBlockAround(from) || hasBadBlockAround(to) || player.isClimbing()
                || isNearBoat(player, from) || isNearBoat(player, to)
                || data.getTickCount() - data.getLastStandingOnBoatTick() < 40) {
            // Refreshing the boat tick restarts the 40-tick grace window, so a player last beside
            // a boat at tick 100 stays exempt until tick 140.
            if (isNearBoat(player, to) || isNearBoat(player, from)) {
                data.setLastStandingOnBoatTick(data.getTickCount());
            }
            resetSeeded(player);
            return;
        }

        double deltaY = to.getY() - from.getY();
        double hSpeed = Math.sqrt((to.getX() - from.getX()) * (to.getX() - from.getX()) +
                                 (to.getZ() - from.getZ()) * (to.getZ() - from.getZ()));
        int airTicks = data.getAirTicks();

        // Sliding down honey descends slowly on purpose, so falling samples there are discarded
        // instead of judged.
        if (deltaY < 0 && (touchesHoney(from) || touchesHoney(to))) {
            resetSeeded(player);
            MotionTracker trackerData = playerData.get(player.getUniqueId());
            if (trackerData != null) trackerData.clearSamples();
            return;
        }

        boolean airborne = !data.isActuallyOnGround() &&
                          !isNearGround(to) && !isNearGround(from);
        boolean nearLandingSurface = (isNearGround2(to) || isNearGround2(from));
        boolean clearBelow = !nearLandingSurface && !touchesSolidBlocks(to) && !touchesSolidBlocks(from);

        if (isNearWall(from) || isNearWall(to)) {
            resetSeeded(player);
        } else {
            checkFall(player, airborne, deltaY, clearBelow, airTicks, event);
        }

        // Below two air ticks the player is treated as grounded or just leaving ground. Three
        // grounded events in a row clear the samples, any airborne event restarts that count, and
        // the buffer decays by 0.6 each time.
        if (airTicks < 2) {
            MotionTracker trackerData = playerData.get(player.getUniqueId());
            if (trackerData != null) {
                if (!airborne) {
                    trackerData.sampleTicks++;
                    if (trackerData.sampleTicks >= 3) {
                        trackerData.clearSamples();
                    }
                } else {
                    trackerData.sampleTicks = 0;
                }
                trackerData.decrementBuffer(0.6);
            }
            return;
        }

        MotionTracker trackerData = playerData.computeIfAbsent(player.getUniqueId(), k -> new MotionTracker());
        trackerData.sampleTicks = 0;

        trackerData.recordMotion(deltaY, hSpeed);
        // At least three recorded vertical motions are needed before the descent pattern is
        // judged.
        if (trackerData.yMotions.size() < 3) return;

        if (isSteadyDescent(trackerData, airTicks)) {
            trackerData.incrementBuffer();

            double avgH = trackerData.getAverageHSpeed();
            double hSpeedThreshold = 0.5;

            // Averaged horizontal speed above 0.5 adds a second increment, so moving quickly while
            // descending steadily reaches the alert level sooner.
            if (avgH > hSpeedThreshold) {
                trackerData.incrementBuffer();
            }

            if (trackerData.getBuffer() >= 2.0) {
                double avgY = trackerData.getAverageYMotion();
                double fastThreshold = 0.5;
                String motionType = avgH > fastThreshold ? messages[3] : messages[4];

                plugin.sendAlert(player, messages[5], String.format(
                    messages[6], motionType, avgY, avgH, airTicks, trackerData.yMotions.size()), event);
                // Leaving 0.5 instead of zero keeps part of the evidence, so continued descent
                // alerts again after fewer events.
                trackerData.setBuffer(0.5);

                if (avgH > 0.5) {
                    plugin.sendAlert(player, messages[7], String.format(messages[8], avgH, 0.5), event);
                }
            }
        } else {
            // Events that do not match the pattern decay the buffer by 0.4, so occasional matches
            // fade out over time.
            trackerData.decrementBuffer(0.4);
        }
    }

    /**
     * Compares each airborne vertical delta with the one vanilla gravity predicts from the delta
     * before it ((last - GRAVITY) * DRAG). The first airborne move seeds the prediction. Moves with
     * a landing surface below, fluids or cobweb, and the slow ticks around the apex are not judged;
     * a deviation beyond the tolerance (widened by ping and lag) raises the score, an extreme one
     * three times in a row raises it faster, and a score at FLAG_THRESHOLD alerts. Ground ticks
     * decay the score and, after GROUND_STREAK_RESET of them, drop the seed.
     */
    private void checkFall(Player player, boolean airborne, double deltaY, boolean clearBelow, int airTicks,
                           PlayerMoveEvent event) {
        VelocityState state = velocityStates.computeIfAbsent(player.getUniqueId(), k -> new VelocityState());
        if (!airborne) {
            state.groundStreak++;
            if (state.groundStreak >= GROUND_STREAK_RESET) {
                state.seeded = false;
                state.extremeDeviationStreak = 0;
                state.suppressionStreak = 0;
            }
            state.score = Math.max(0.0, state.score - SCORE_DECAY);
            state.lastDeltaY = deltaY;
            return;
        }
        state.groundStreak = 0;
        Location to = event.getTo();
        if (player.isInWater() || (to != null && (to.getBlock().isLiquid() || BlockUtils.isCobwebAt(to)))) {
            resetSeeded(player);
            return;
        }
        double expected = state.expectedVelY;
        boolean wasSeeded = state.seeded;
        // The next prediction always continues from the delta the client really moved.
        state.expectedVelY = (deltaY - GRAVITY) * DRAG;
        state.lastDeltaY = deltaY;
        state.seeded = true;
        if (!wasSeeded) return;

        // Landings and the apex (where the client may hold back small moves) are not judged; after
        // SUPPRESSION_STREAK_LIMIT such ticks in a row the seed is no longer trusted.
        if (!clearBelow || airTicks < 2 || expected > -HOVER_TOLERANCE) {
            state.suppressionStreak++;
            if (state.suppressionStreak >= SUPPRESSION_STREAK_LIMIT) {
                state.seeded = false;
                state.suppressionStreak = 0;
            }
            return;
        }
        state.suppressionStreak = 0;

        PlayerData data = plugin.getData(player);
        double tolerance = DEVIATION_TOLERANCE;
        if (data != null) {
            tolerance += PING_COMPENSATION * Math.min(500, Math.max(0, data.getPing()));
            if (data.isLagSpiking()) tolerance += LAG_TOLERANCE;
        }
        double deviation = Math.abs(deltaY - expected);
        if (deviation <= tolerance) {
            state.extremeDeviationStreak = 0;
            state.score = Math.max(0.0, state.score - SCORE_DECAY);
            return;
        }
        if (deviation >= EXTREME_DEVIATION) {
            state.extremeDeviationStreak++;
        } else {
            state.extremeDeviationStreak = 0;
        }
        double increment = state.extremeDeviationStreak >= EXTREME_STREAK_LIMIT ? EXTREME_SCORE_INCREMENT : SCORE_INCREMENT;
        state.score = Math.min(MAX_SCORE, state.score + increment);
        if (state.score >= FLAG_THRESHOLD) {
            plugin.sendAlert(player, messages[9], String.format(messages[10], deltaY, expected, deviation, airTicks), event);
            state.score = 0.0;
            state.extremeDeviationStreak = 0;
        }
    }

    /**
     * Drops the player's fall prediction, so the next airborne move seeds a new one. The score
     * stays and keeps decaying on ground ticks.
     */
    private void resetSeeded(Player player) {
        VelocityState state = velocityStates.get(player.getUniqueId());
        if (state == null) return;
        state.seeded = false;
        state.expectedVelY = 0.0;
        state.lastDeltaY = 0.0;
        state.extremeDeviationStreak = 0;
        state.suppressionStreak = 0;
    }

/*
 * Part of a movement-check listener that keeps per-player vertical-motion state and decides when a
 * player should be left out of checking. The block helpers probe small grids of offsets around a
 * location: one tests whether the location rests just above a solid top, another whether nearby
 * solid blocks match listed material names or have a low collision shape. isExempt combines status
 * flags, time since recent events, potion effects, vehicles, climbing and these block tests, and
 * any single match exempts the player.
 */

    /**
     * Per-player state for vertical velocity tracking.
     */
    private static class VerticalTracker {
        double expectedVelY = 0.0;
        double lastDeltaY = 0.0;
        boolean seeded = false;
        double score = 0.0;
        int groundStreak = 0;
        int extremeDeviationStreak = 0;
        int suppressionStreak = 0;
    }

    /**
     * Samples solid blocks just below the location and returns true if the
     * location sits between 0.05 below and 0.3 above one of their tops.
     */
    private boolean isNearGround2(Location loc) {
        // The offsets -0.25, 0 and 0.25 are exact in binary, so each axis takes three values and
        // nine columns are probed.
        for (double x = -0.25; x <= 0.25; x += 0.25)
            for (double z = -0.25; z <= 0.25; z += 0.25) {
                // Location.add changes the location it is called on, so each probe works on a
                // clone, 0.05 below the given height.
                Block block = loc.clone().add(x, -0.05, z).getBlock();
                if (block.getType().isSolid()) {
                    // getMaxY is an absolute world height. With a full block topping out at 64, a
                    // location at 64.2 gives 0.2 and counts as near ground, while 64.4 gives 0.4
                    // and does not.
                    double above = loc.getY() - block.getBoundingBox().getMaxY();
                    if (above >= -0.05 && above <= 0.3) return true;
                }
            }
        return false;
    }

    /**
     * True when the top of a solid block under the player's footprint (0.3 to each side) lies from
     * 0.05 above the location down to half a block below it.
     */
    private boolean isNearGround(Location loc) {
        if (loc == null || loc.getWorld() == null) return false;
        for (double x = -0.3; x <= 0.3; x += 0.3)
            for (double z = -0.3; z <= 0.3; z += 0.3)
                for (double y = -0.5; y <= 0.0; y += 0.5) {
                    Block block = loc.clone().add(x, y, z).getBlock();
                    if (!block.getType().isSolid()) continue;
                    double above = loc.getY() - block.getBoundingBox().getMaxY();
                    if (above >= -0.05 && above <= 0.5) return true;
                }
        return false;
    }

    /**
     * True when a solid block stands right beside the player's body: probed 0.35 out on each side
     * and corner, at the feet, the middle and the head.
     */
    private boolean isNearWall(Location loc) {
        if (loc == null || loc.getWorld() == null) return false;
        for (double x = -0.35; x <= 0.35; x += 0.35)
            for (double z = -0.35; z <= 0.35; z += 0.35) {
                if (x == 0.0 && z == 0.0) continue;
                for (double y : new double[]{0.1, 0.9, 1.7}) {
                    if (loc.clone().add(x, y, z).getBlock().getType().isSolid()) return true;
                }
            }
        return false;
    }

    /**
     * True when a honey block is beside the player's body (0.35 out, at the feet and the middle)
     * or just under the feet, where sliding down or landing on it slows the fall.
     */
    private boolean touchesHoney(Location loc) {
        if (loc == null || loc.getWorld() == null) return false;
        for (double x = -0.35; x <= 0.35; x += 0.35)
            for (double z = -0.35; z <= 0.35; z += 0.35)
                for (double y : new double[]{-0.1, 0.4, 0.9}) {
                    if (loc.clone().add(x, y, z).getBlock().getType() == Material.HONEY_BLOCK) return true;
                }
        return false;
    }

    /**
     * Scans solid blocks within 0.3 horizontally and from 0.6 below up to
     * 0.1 above the location. Returns true if one of them is a listed
     * material or has a collision box lower than 0.95.
     */
    private boolean touchesSolidBlocks(Location loc) {
        for (double x = -0.3; x <= 0.3; x += 0.3)
            for (double z = -0.3; z <= 0.3; z += 0.3)
                for (double y = -0.6; y <= 0.1; y += 0.1) {
                    Block b = loc.clone().add(x, y, z).getBlock();
                    Material mat = b.getType();
                    // Non-solid blocks never trigger either test below.
                    if (!mat.isSolid()) continue;
                    if (isIgnorableMaterial(mat)) return true;
                    // A bottom slab, whose box is 0.5 high, returns true here, while a full cube
                    // at 1.0 does not.
                    if (getMinCollisionHeight(b) < 0.95) return true;
                }
        return false;
    }

    /**
     * Returns true if the material's name ends with one of the listed
     * suffixes or equals one of the listed names.
     */
    private boolean isIgnorableMaterial(Material mat) {
        String name = mat.name();
        return name.endsWith(messages[11])
                || name.endsWith(messages[12]) || name.endsWith(messages[13])
                || name.endsWith(messages[14]) || name.endsWith(messages[15])
                || name.endsWith(messages[16])
                || name.equals(messages[17]) || name.equals(messages[18])
                || name.equals(messages[19]) || name.equals(messages[20])
                || name.equals(messages[21]) || name.equals(messages[22]);
    }

    /**
     * Returns the height of the smallest bounding box in the block's shape,
     * or 1.0 if the shape cannot be read or is empty.
     */
    private double getMinCollisionHeight(Block b) {
        // Starting at the largest double lets the first box always replace it.
        double minHeight = Double.MAX_VALUE;
        Collection<BoundingBox> boxes;
        try {
            boxes = b.getCollisionShape().getBoundingBoxes();
        } catch (Exception e) {
            return 1.0;
        }
        // Without this check, an empty shape would return Double.MAX_VALUE instead of 1.0.
        if (boxes.isEmpty()) return 1.0;
        for (BoundingBox box : boxes) {
            double h = box.getHeight();
            if (h < minHeight) minHeight = h;
        }
        return minHeight;
    }

    /**
     * Returns true at the first matching condition. The block scans further down run only when no
     * flag, timer, effect or vehicle condition has matched.
     */
    private boolean isExempt(Player player, PlayerData data) {
        if (data.isLagSpiking() || data.isMobile() || data.isVelocityExempt() || data.isGeyserExempt()) {
            return true;
        }

        long elapsedTp = System.currentTimeMillis() - data.getLastTeleportTime();
        // The comparison is strict, so a teleport 1999 ms ago still exempts the player but one
        // 2000 ms ago does not.
        if (elapsedTp < 2000L) {
            return true;
        }
        long elapsedVel = System.currentTimeMillis() - data.getLastVelocityTime();
        if (elapsedVel < 2500L) {
            return true;
        }
        long elapsedDmg = System.currentTimeMillis() - data.getLastEnvironmentalDamageTime();
        if (elapsedDmg < 500L) {
            return true;
        }
        if (player.hasPotionEffect(PotionEffectType.SLOW_FALLING)) {
            return true;
        }
        if (player.hasPotionEffect(PotionEffectType.LEVITATION)) {
            return true;
        }

        if (PlayerStates.inVehicle(player)) {
            return true;
        }
        if (System.currentTimeMillis() - data.getLastVehicleExitTime() < 5000L) {
            return true;
        }
        // This window is counted in ticks from data.getTickCount(), not in milliseconds.
        int elapsedBoatTicks = data.getTickCount() - data.getLastStandingOnBoatTick();
        if (elapsedBoatTicks < 40) {
            return true;
        }

        if (player.isClimbing()) {
            return true;
        }

        Location loc = player.getLocation();

        if (isNearHazard(loc)) {
            return true;
        }

        if (hasBadBlockAround(loc)) {
            return true;
        }

        if (BlockUtils.isCobwebAt(loc)) {
            return true;
        }

        return false;
    }

/*
 * Decides whether a location is close to certain entities or certain blocks, each test reading the
 * world fresh on every call. isNearBoat scans entities gathered around the player, keeps those
 * whose type name holds one of three keys, and tests the location against each kept entity's
 * enlarged bounding box. isNearHazard samples a three by three by three grid of blocks around the
 * location and matches block type names against two keys. hasBadBlockAround walks a stepped cube
 * of offsets and asks isClimbable about each block. The three methods share no state and all
 * return false when given a null location or one without a world.
 */
/**
 * Holds no fields, so no call leaves state behind that could change the answer of a later call,
 * and the helpers may be called in any order.
 */

    /**
     * Returns true as soon as one kept entity's grown box catches the location, either directly,
     * one fixed step below it, or through a small probe box lifted above it; otherwise false. The
     * player is the centre of the entity search while loc is the point tested, so the two need not
     * be the same place. Entities are tried in the order the finder yields them, and the first hit
     * ends the scan.
     */
    private boolean isNearBoat(Player player, Location loc) {
        // Each missing input (player, location, the location's world) is rejected with false
        // before the search, so the entity lookup and coordinate reads below never see null.
        if (player == null)
            return false;
        if (loc == null)
            return false;
        if (loc.getWorld() == null)
            return false;
        // Any RuntimeException thrown inside the scan, including a ClassCastException from the
        // cast below or a failure inside the finder or a bounding box call, is caught and turned
        // into false rather than reaching the caller.
        try {
            // Radius handed to EntityFinder.nearby together with two further fixed extents; all
            // three are constants, so the search size never varies with the player's speed or
            // position.
            double searchRadius = Double.longBitsToDouble(0x305235B8E3A06A7EL ^ 0xFAEF9742F6CA6B3L);
            // The finder's results come back as plain Objects and are each cast to Entity below.
            for (Object o : EntityFinder
                    .nearby(player, searchRadius,
                            Double.longBitsToDouble(0xF1466B001D24218AL ^ 0xCEBE6B001D24218AL),
                            Double.longBitsToDouble(0xD1B0376D78D20E4L ^ 0x32E7CFBA1B41EC29L))) {
                // The cast assumes every element is an Entity; if one is not, the exception lands
                // in the catch and the whole method answers false, even when a later entity would
                // have matched.
                Entity entity = (Entity) o;
                // The EntityType constant name is matched, not a display name, and the matching
                // below uses String.contains, so it is case-sensitive and any key that is a
                // substring of the constant counts.
                final String type = entity.getType().name();
                // Only entities whose type name matches one of three keys are considered
                if (!type.contains(messages[23])) {
                    // The checks are nested, so messages[24] is only looked at when messages[23]
                    // is absent and messages[25] only when both are; an entity matching none of
                    // them hits continue and no box work is done for it.
                    if (!type.contains(messages[24])) {
                        if (!type.contains(messages[25]))
                            continue;
                    }
                }
                // The entity's current bounding box is the base for all three location tests that
                // follow.
                final BoundingBox boxType = entity.getBoundingBox();
                // Amounts added on the X and Y axes; with the Z amount passed below they grow the
                // box on every face before the location tests.
                double boxExpandX = Double.longBitsToDouble(0x314C96ED3EBAAA54L ^ 0xE9AF08B58DCCC32L);
                double boxExpandY = Double.longBitsToDouble(0xF3AC3B7A3691E9BBL ^ 0xCC70F7B6FA5D2576L);
                // BoundingBox.expand with three arguments grows the box by each amount on both the
                // negative and the positive side of that axis, so each dimension widens by twice
                // its amount; it changes the box in place and returns it.
                final BoundingBox expanded = boxType.expand(boxExpandX, boxExpandY,
                        Double.longBitsToDouble(0xA1B7716876321F49L ^ 0x9E61170E1054792FL));
                // First test: the raw location, or the same point lowered by a fixed amount, lies
                // inside the grown box. Only Y changes, so the lowered probe lets a point just
                // above the box top still count; for instance with a lowering of d, a point at top
                // plus d/2 fails the first contains but passes the second, since it becomes top
                // minus d/2.
                if (expanded.contains(loc.getX(), loc.getY(), loc.getZ())
                        || expanded.contains(loc.getX(), loc.getY() - Double.longBitsToDouble(0x2EBB0B75D5ED671DL ^ 0x116292EC4C74FE87L), loc.getZ())) {
                    return true;
                }
                // Second test is centred on the location raised by a fixed Y amount; toVector
                // gives a new Vector, so adding to it does not move loc itself.
                final Vector testVec = loc.toVector().add(
                        new Vector(0.0, Double.longBitsToDouble(0x3764BEDA5B89ED8EL ^ 0x8BD2743C2107414L), 0.0));
                // Half-width on X of the probe box; BoundingBox.of with a centre takes half
                // extents, so the probe spans twice this value along X, and likewise for the Y and
                // Z values passed below.
                double testHalfX = Double.longBitsToDouble(0xA4A1315777A6B620L ^ 0x9B41315777A6B620L);
                // Overlap succeeds when any part of the probe box meets the grown box, which
                // catches locations beside or above the entity that the two point tests missed.
                if (expanded
                        .overlaps(BoundingBox.of(testVec, testHalfX,
                                Double.longBitsToDouble(0xFAFBF9A4DC9AEA64L ^ 0xC51D9FC2BAFC8C02L),
                                Double.longBitsToDouble(0xDDEC3407E5970ED8L ^ 0xE20C3407E5970ED8L)))) {
                    return true;
                }
            }
            // Reached only after every returned entity was either skipped by name or missed all
            // three tests; an empty search result also ends here.
            return false;
        } catch (RuntimeException ignored) {
            // A failure anywhere in the scan gives the same answer as finding no matching entity.
            return false;
        }
    }

    /**
     * Samples 27 block positions around loc, every mix of the three X/Z offsets with the three Y
     * offsets, and returns true on the first block whose Material name contains messages[26] or
     * messages[27]. The same offset array is used for both X and Z, so those two axes always take
     * identical values. A null location or world skips the scan entirely.
     */
    private boolean isNearHazard(Location loc) {
        if (loc != null && loc.getWorld() != null) {
            // Three X/Z offsets: a fixed value, zero, and a second fixed value, so the middle
            // entry keeps the sampled block in line with loc.
            double[] xzOffsets = new double[3];
            xzOffsets[0] = Double.longBitsToDouble(0x6120588BB0EB257DL ^ 0xDEF36BB883D8164EL);
            xzOffsets[1] = 0.0;
            xzOffsets[2] = Double.longBitsToDouble(0x54E477C047F1FF54L ^ 0x6B3744F374C2CC67L);
            // Y offsets use the same layout, with zero in the middle, so the block at loc's own
            // height is always among the samples.
            double[] yOffsets = new double[3];
            yOffsets[0] = Double.longBitsToDouble(0x47D250D7499DF761L ^ 0xF83250D7499DF761L);
            yOffsets[1] = 0.0;
            yOffsets[2] = Double.longBitsToDouble(0x9FCE34C4CDCF8DE9L ^ 0xA022F80801034124L);
            // Loops run dx, then dz, then dy; with zero in both arrays the block at loc itself is
            // one of the 27. A repeated value in an array would re-read the same block, which
            // costs time but does not change the answer.
            for (double dx : xzOffsets) {
                double x = dx;
                // The Z loop iterates the same array as X, so for each dx every one of the three
                // X/Z offsets is tried on Z.
                for (double dz : xzOffsets) {
                    double z = dz;
                    // All three heights are read for each X/Z pair before moving on, so a block
                    // above or below loc can trigger the return as well as one level with it.
                    for (double dy : yOffsets) {
                        double y = dy;
                        // Location.add changes the Location it is called on, so it runs on a
                        // clone; without that each step would pile onto the previous offsets and
                        // the caller's loc would be moved. Example: loc at (10.5, 64, 10.5) with
                        // all offsets zero reads the block at 10, 64, 10, since getBlock floors
                        // each coordinate.
                        Material type = loc.clone().add(x, y, z).getBlock().getType();
                        String typeName = type.name();
                        // Both sides call name() on the same Material, so the two keys are checked
                        // against one string; contains makes this a substring match, so any
                        // Material whose constant name includes either key counts.
                        if (typeName.contains(messages[26]) || type.name().contains(messages[27])) {
                            return true;
                        }
                    }
                }
            }
        }
        // Also the result when loc or its world is null, since the whole scan sits inside that
        // guard.
        return false;
    }

    /**
     * Walks a cube of offsets around loc, each axis running from a start value up to and including
     * an end value by a fixed step, and returns true on the first block for which isClimbable
     * holds. The number of blocks read is the product of the per-axis counts; for example a range
     * giving three values per axis reads 27 blocks, and a hit can end the walk at the very first
     * one.
     */
    private boolean hasBadBlockAround(Location loc) {
        // A null location or world skips the walk and gives false.
        if (loc != null && loc.getWorld() != null) {
            // Outer loop over X; its start, end and step are constants, so the cube has the same
            // size on every call.
            for (double dx = Double.longBitsToDouble(0xD14904472625192DL ^ 0x6E95C88BEAE9D5E0L); dx <= Double.longBitsToDouble(0xF489254C9F436305L ^ 0xCB55E980538FAFC8L); dx += Double.longBitsToDouble(0xCF63081062C5397EL ^ 0xF0BFC4DCAE09F5B3L)) {
                // The Y loop has its own start, end and step, so the cube need not have the same
                // length on every axis.
                for (double dy = Double.longBitsToDouble(0x5D6BDE1389BCBA6AL ^ 0xE2BDB875EFDADC0CL); dy <= Double.longBitsToDouble(0x6204ED79800C8577L ^ 0x5DF8ED79800C8577L); dy += Double.longBitsToDouble(0xBFD26C98AC27F202L ^ 0x80040AFECA419464L)) {
                    // Innermost loop over Z; every X and Y pair restarts it from its start value.
                    for (double dz = Double.longBitsToDouble(0xC6A572D813DA67A7L ^ 0x7979BE14DF16AB6AL); dz <= Double.longBitsToDouble(0xA3F2E80841097CCCL ^ 0x9C2E24C48DC5B001L); dz += Double.longBitsToDouble(0xEE0DCD0DDB59AA68L ^ 0xD1D101C1179566A5L)) {
                        // Cloned before add so loc stays unchanged; each offset is measured from
                        // the original loc rather than accumulated from the previous block.
                        Location check = loc.clone().add(dx, dy, dz);
                        Material type = check.getBlock().getType();
                        // The first climbable block found, in X then Y then Z order, returns
                        // immediately and the remaining blocks are not read.
                        if (isClimbable(type)) {
                            return true;
                        }
                    }
                }
            }
        }
        // Reached when no sampled block passes isClimbable, or when loc or its world is null.
        return false;
    }

/*
 * Classifies block materials as climbable and judges whether a player's recent vertical motion
 * forms an even, controlled descent, using a per-player history of vertical and horizontal
 * movement samples. MotionTracker keeps the last twenty vertical deltas and horizontal speeds in
 * two bounded queues, plus a numeric buffer that callers raise by a fixed step, lower with a floor
 * at zero, or overwrite. isSteadyDescent reads that history through the tracker's average, max and
 * min helpers and counts samples against fixed thresholds. Callers feed recordMotion before asking
 * isSteadyDescent, which refuses to judge fewer than three samples or fewer than two air ticks.
 * decodeXor turns Base64 text into bytes by XOR with a fixed sixteen-byte key, and isClimbable
 * compares material names with entries of the shared messages table.
 */

    /**
     * Returns false for null or air, and true for ladders, scaffolding and each vine and
     * vine-plant constant tested below. Any other material counts as climbable only when its enum
     * name contains entry 28, 29 or 30 of the messages table. The explicit constants are checked
     * first, so they never depend on the name search. Because the name test is a substring match,
     * a material whose name merely includes one of those entries is accepted too.
     */
    private boolean isClimbable(Material type) {
        // Null is tested before isAir, so the call never dereferences null; both cases fall
        // through to the false return at the end of the method.
        if (type != null && !type.isAir()) {
            if (type != Material.LADDER) {
                if (type != Material.VINE) {
                    if (type != Material.SCAFFOLDING) {
                        if (type != Material.TWISTING_VINES) {
                            if (type != Material.TWISTING_VINES_PLANT) {
                                if (type != Material.WEEPING_VINES) {
                                    if (type != Material.WEEPING_VINES_PLANT) {
                                        if (type != Material.CAVE_VINES && type != Material.CAVE_VINES_PLANT) {
                                            // name() gives the enum constant's identifier, so the
                                            // contains tests below are case-sensitive matches
                                            // against the table entries.
                                            String name = type.name();
                                            if (!name.contains(MovementCheck4.messages[28])) {
                                                String[] table = MovementCheck4.messages;
                                                // Reaching this return means none of the three
                                                // entries occurs in the name; if any one does,
                                                // control drops to the true return below.
                                                if (!name.contains(table[29]) && !name.contains(MovementCheck4.messages[30])) {
                                                    return false;
                                                }
                                            }
                                            return true;
                                        }
                                        return true;
                                    }
                                }
                                return true;
                            }
                        }
                        return true;
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Decides whether the tracker's vertical deltas describe an even descent. It needs two or more
     * air ticks and three or more samples. It rejects an average outside a fixed window and a
     * spread (max minus min) above a fixed limit. Then it counts samples that sit near the average
     * and samples below a falling threshold. It returns true on either of two patterns: a tight
     * clamp pattern after at least three air ticks, or a mostly stable, mostly falling history
     * with an average under a further cutoff after more than four air ticks.
     */
    private boolean isSteadyDescent(MotionTracker tracker, int airTicks) {
        // With too few airborne ticks there is nothing to judge, and the tracker is not read at
        // all.
        if (airTicks < 2) {
            return false;
        }
        // Three samples is the minimum. It also ensures that the average, max and min helpers
        // below see a non-empty deque and never fall back to 0.0.
        if (tracker.yMotions.size() < 3) {
            return false;
        }
        // Mean over every stored vertical delta, which is at most the twenty kept by recordMotion.
        double avgY = tracker.getAverageYMotion();
        // An average at or above this bound ends the check with false through the final return.
        // The next test sets the lower bound, so only averages inside that window go on.
        if (!(avgY >= Double.longBitsToDouble(0xad6ab3cce807deeL ^ 0xb542d1dd892e6995L))) {
            double minAverageY = Double.longBitsToDouble(0x62702c7e7774db04L ^ 0xdd831f4d4447e837L);
            // An average below minAverageY also skips everything and returns false at the end.
            if (!(avgY < minAverageY)) {
                double maxYMotion = tracker.getMaxYMotion();
                double maxY = maxYMotion;
                double minYMotion = tracker.getMinYMotion();
                double minY = minYMotion;
                // Named variance but computed as the range, max minus min; for samples -0.10,
                // -0.08 and -0.12 it is 0.04.
                double variance = maxY - minY;
                double maxVariance = Double.longBitsToDouble(0x7ad7e72dea2def04L ^ 0x45639dccad83fb7fL);
                // A spread above the limit means the deltas were uneven, so neither pattern below
                // can match.
                if (variance > maxVariance) {
                    return false;
                }
                // stableCount counts samples close to the average and fallingCount counts samples
                // below fallingThreshold; one sample can add to both.
                int stableCount = 0;
                int fallingCount = 0;
                // The deque is walked from oldest to newest, but only the two counts are kept, so
                // the order does not affect the result.
                Iterator<Double> iterator = tracker.yMotions.iterator();
                while (true) {
                    if (!iterator.hasNext()) {
                        break;
                    }
                    Double y = iterator.next();
                    double sample = y;
                    double fallingThreshold = Double.longBitsToDouble(0x264adac2cc948e5dL ^ 0x99dea0238b3a9a26L);
                    if (sample < fallingThreshold) {
                        fallingCount++;
                    }
                    double sampleValue = y;
                    // Absolute distance from the mean, so samples above and below the average
                    // count alike.
                    double deviation = Math.abs(sampleValue - avgY);
                    if (deviation <= Double.longBitsToDouble(0xc8417d84dc73cd41L ^ 0xf7e677b9acd01a4bL)) {
                        stableCount++;
                    }
                }
                // Read again after the loop; nothing in between changes the deque, so this matches
                // the number of samples just counted.
                int sampleCount = tracker.yMotions.size();
                // Most samples (all but two, at least two) must agree
                int corroborationFloor = Math.max(2, sampleCount - 2);
                // With 20 samples the floor is 18, so at most two may miss; with 3 samples it is
                // max(2, 1) = 2, so two of the three are enough.
                int stableSamples = stableCount;
                boolean stableResult;
                if (stableSamples >= corroborationFloor) {
                    stableResult = true;
                } else {
                    stableResult = false;
                }
                boolean mostlyStable = stableResult;
                boolean fallingResult;
                // The same floor applies to falling samples, so both majorities are judged by one
                // rule.
                if (fallingCount >= corroborationFloor) {
                    fallingResult = true;
                } else {
                    fallingResult = false;
                }
                boolean mostlyFalling = fallingResult;
                boolean clampResult;
                // Clamp pattern: the average must also lie inside a second window bounded by this
                // constant and the next one, the range must not exceed clampVariance, and most
                // samples must be stable. Any failure leaves clampResult false.
                if (avgY <= Double.longBitsToDouble(0x7feabf4364b96ad7L ^ 0xc04ec5a223177eacL)) {
                    if (avgY >= Double.longBitsToDouble(0x6e4e3a8fefc680eL ^ 0xb935082de04439e2L)) {
                        double clampVariance = Double.longBitsToDouble(0xf67f19c49a362ccaL ^ 0xc9d6805d03afb550L);
                        if (variance <= clampVariance) {
                            if (mostlyStable) {
                                clampResult = true;
                            } else {
                                clampResult = false;
                            }
                        } else {
                            clampResult = false;
                        }
                    } else {
                        clampResult = false;
                    }
                } else {
                    clampResult = false;
                }
                boolean wurstLikeClamp = clampResult;
                // The clamp pattern is tested first and needs at least three air ticks. With
                // exactly two air ticks this fails, and the test below needs more than four, so
                // airTicks of 2 can only ever return false.
                if (wurstLikeClamp && airTicks >= 3) {
                    return true;
                }
                // The second pattern needs both majorities, an average below a further cutoff and
                // more than four air ticks: airTicks 5 qualifies, 4 does not.
                if (mostlyStable && mostlyFalling) {
                    if (avgY < Double.longBitsToDouble(0xb939157dfcd111d4L ^ 0x68d6f9cbb7f05afL) && airTicks > 4) {
                        return true;
                    }
                }
                // The history fit inside both windows and the spread limit but matched neither
                // pattern.
                return false;
            }
        }
        // Reached when the average falls outside the window checked at the start of this branch.
        return false;
    }

    // Base64-decodes the data and XORs it with a 16-byte key derived from a linear congruential generator
    private static byte[] decodeXor(String base64Data) {
        // The decoder throws IllegalArgumentException on text that is not valid Base64. The
        // decoded array is XORed in place and returned, so the output length equals the decoded
        // length.
        byte[] encrypted = Base64.getDecoder().decode(base64Data);
        int keyLen = 16;
        byte[] keyBytes = new byte[keyLen];
        // A fixed starting state means every call builds the same key, so the result depends only
        // on the input text.
        int state = -619976062;
        for (int i = 0; i < keyLen; i++) {
            // The int multiplication wraps modulo 2^32, and every key byte depends on that
            // wrapping; doing the same steps in long arithmetic would produce different bytes.
            state = state * 1103515245 + 12345;
            // Takes the top eight bits of the new state, because the low bits of this kind of
            // generator repeat with very short periods.
            keyBytes[i] = (byte) (state >>> 24);
        }
        for (int i = 0; i < encrypted.length; i++) {
            // The key repeats every sixteen bytes, so index 16 uses key byte 0 again. Since XOR
            // undoes itself, applying the same key to the output restores the Base64-decoded
            // bytes.
            encrypted[i] ^= keyBytes[i % keyLen];
        }
        return encrypted;
    }

    /**
     * Plain mutable holder with no behavior. Every number starts at zero and seeded starts false,
     * so a new instance carries no history until a caller fills it.
     */
    private static class PredictionState {
        double expectedVelY = 0.0;
        double lastDeltaY = 0.0;
        boolean seeded = false;
        double score = 0.0;
        int groundStreak = 0;
        int extremeDeviationStreak = 0;
        int suppressionStreak = 0;
    }

    /**
     * Rolling history of one movement stream: paired vertical deltas and horizontal speeds, plus a
     * buffer value. The deques are final, so they are emptied with clearSamples rather than
     * replaced.
     */
    private static class MotionTracker {
        private final ArrayDeque<Double> yMotions = new ArrayDeque<>();
        private final ArrayDeque<Double> hSpeeds = new ArrayDeque<>();
        private double buffer = 0.0;
        private int sampleTicks = 0;
        /**
         * Cap applied to each deque separately in recordMotion; once 20 samples are stored, the
         * 21st evicts the oldest.
         */
        private static final int MAX_SAMPLES = 20;

        /**
         * Empties both histories but leaves buffer and sampleTicks untouched, so an accumulated buffer
         * survives a reset of the samples.
         */
        void clearSamples() {
            yMotions.clear();
            hSpeeds.clear();
        }

        /**
         * Appends both values at the tail, then evicts from the head until each deque holds at
         * most MAX_SAMPLES. Each call adds one entry to each deque, so at most one eviction per
         * deque happens per call. The two deques keep equal lengths as long as only this method
         * and clearSamples change them.
         */
        void recordMotion(double deltaY, double hSpeed) {
            yMotions.addLast(deltaY);
            hSpeeds.addLast(hSpeed);
            // Trims the vertical history first; it must finish before the horizontal loop, whose
            // return exits the whole method.
            while (true) {
                int size = yMotions.size();
                if (size <= MAX_SAMPLES) {
                    break;
                }
                yMotions.removeFirst();
            }
            while (true) {
                int size = hSpeeds.size();
                // Returning here ends the method once the horizontal deque is within the cap.
                if (size <= MAX_SAMPLES) {
                    return;
                }
                hSpeeds.removeFirst();
            }
        }

        /**
         * Arithmetic mean of the stored vertical deltas, or 0.0 when the deque is empty. That
         * fallback looks the same as a real zero average, so callers check the size first, as
         * isSteadyDescent does.
         */
        double getAverageYMotion() {
            return yMotions.stream().mapToDouble(Double::doubleValue).average().orElse(0.0);
        }

        /**
         * Mean of the stored horizontal speeds, also falling back to 0.0 when nothing has been
         * recorded.
         */
        double getAverageHSpeed() {
            return hSpeeds.stream().mapToDouble(Double::doubleValue).average().orElse(0.0);
        }

        /**
         * Largest stored vertical delta, or 0.0 when empty; a history of only negative deltas
         * gives a negative maximum.
         */
        double getMaxYMotion() {
            OptionalDouble od = yMotions.stream().mapToDouble(Double::doubleValue).max();
            return od.orElse(0.0);
        }

        /**
         * Smallest stored vertical delta, or 0.0 when empty; isSteadyDescent subtracts this from
         * the maximum to get its spread.
         */
        double getMinYMotion() {
            OptionalDouble od = yMotions.stream().mapToDouble(Double::doubleValue).min();
            return od.orElse(0.0);
        }

        /**
         * Adds a fixed step with no upper bound; only decrementBuffer enforces a limit, and only
         * from below.
         */
        void incrementBuffer() {
            double current = this.buffer;
            this.buffer = current + Double.longBitsToDouble(0xf54b23f1f90061bfL ^ 0xcab323f1f90061bfL);
        }

        /**
         * Subtracts amount but never lets the buffer drop under zero: a buffer of 0.3 minus 0.5
         * becomes 0.0. A negative amount raises the buffer instead, since Math.max only guards the
         * lower side.
         */
        void decrementBuffer(double amount) {
            double current = this.buffer;
            this.buffer = Math.max(0.0, current - amount);
        }

        double getBuffer() {
            return buffer;
        }

        /**
         * Overwrites the buffer directly, skipping the zero floor that decrementBuffer keeps, so a
         * negative value set here stays until the next decrement.
         */
        void setBuffer(double val) {
            buffer = val;
        }
    }
}
