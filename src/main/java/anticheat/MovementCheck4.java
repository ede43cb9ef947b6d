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
        int mask = (int) System.nanoTime();
        // Each missing input (player, location, the location's world) is rejected with false
        // before the search, so the entity lookup and coordinate reads below never see null.
        if (player == null)
            return false;
        if (((mask ^ mask >>> 15) & 1) != 0) {
            int obf1 = 40 * 40 - 1600;
        } else {
            int obf1 = 51 % 6 - 3;
        }
        if (loc == null)
            return false;
        int obf1 = 27 << 7;
        if (((mask ^ mask >>> 9) & 1) != 0) {
            int obf2 = 15 * 15 - 225;
        } else {
            int obf2 = 76 % 9 - 4;
        }
        int obf2 = 50 >>> 6;
        if (loc.getWorld() == null)
            return false;
        // Any RuntimeException thrown inside the scan, including a ClassCastException from the
        // cast below or a failure inside the finder or a bounding box call, is caught and turned
        // into false rather than reaching the caller.
        try {
            int obf3 = 51 >>> 3;
            if (((mask ^ mask >>> 16) & 1) != 0) {
                int obf4 = 6 * 6 - 36;
            } else {
                int obf4 = 22 % 2 - 0;
            }
            int obf4 = 22 >>> 1;
            int obf5 = 0x37 ^ 0x3a;
            if (((mask ^ mask >>> 10) & 1) != 0) {
                int obf6 = 3 * 3 - 9;
            } else {
                int obf6 = 16 + 14;
                int obf7 = 60 % 3 - 0;
            }
            // Radius handed to EntityFinder.nearby together with two further fixed extents; all
            // three are constants, so the search size never varies with the player's speed or
            // position.
            double searchRadius = Double.longBitsToDouble(0x305235B8E3A06A7EL ^ 0xFAEF9742F6CA6B3L);
            if (((mask ^ mask >>> 6) & 1) != 0) {
                int obf6 = 63 << 7;
                int obf7 = 28 * 28 - 784;
            } else {
                int obf6 = 47 % 6 - 5;
            }
            int obf6 = ~0x19 & ~0x1f;
            // The finder's results come back as plain Objects and are each cast to Entity below.
            for (Object o : EntityFinder
                    .nearby(player, searchRadius,
                            Double.longBitsToDouble(0xF1466B001D24218AL ^ 0xCEBE6B001D24218AL),
                            Double.longBitsToDouble(0xD1B0376D78D20E4L ^ 0x32E7CFBA1B41EC29L))) {
                int obf7 = 27 + 12;
                if (((mask ^ mask >>> 11) & 1) != 0) {
                    int obf8 = 11 * 11 - 121;
                } else {
                    int obf8 = 17 - 18;
                    int obf9 = 42 % 2 - 0;
                }
                // The cast assumes every element is an Entity; if one is not, the exception lands
                // in the catch and the whole method answers false, even when a later entity would
                // have matched.
                Entity entity = (Entity) o;
                if (((mask ^ mask >>> 12) & 1) != 0) {
                    int obf8 = 36 * 36 - 1296;
                } else {
                    int obf8 = 13 + 19;
                    int obf9 = 35 % 8 - 3;
                }
                // The EntityType constant name is matched, not a display name, and the matching
                // below uses String.contains, so it is case-sensitive and any key that is a
                // substring of the constant counts.
                final String type = entity.getType().name();
                int obf8 = 23 - 10;
                if (((mask ^ mask >>> 7) & 1) != 0) {
                    int obf9 = 37 * 37 - 1369;
                } else {
                    int obf9 = 39 % 7;
                    int obf10 = ~0x7d & ~0x77;
                    int obf11 = obf9 - 4;
                }
                int obf9 = 0xb ^ 0xffffffe7;
                if (((mask ^ mask >>> 14) & 1) != 0) {
                    int obf10 = 33 * 33 - 1089;
                } else {
                    int obf10 = 54 % 2 - 0;
                }
                // Only entities whose type name matches one of three keys are considered
                if (!type.contains(messages[23])) {
                    int obf10 = 62 << 7;
                    if (((mask ^ mask >>> 4) & 1) != 0) {
                        int obf11 = 16 * 16 - 256;
                    } else {
                        int obf11 = 46 % 5;
                        int obf12 = 19 - 3;
                        int obf13 = obf11 - 1;
                    }
                    int obf11 = 0xffffff99 ^ 0xffffffaf;
                    if (((mask ^ mask >>> 3) & 1) != 0) {
                        int obf12 = 0 << 2;
                        int obf13 = 7 * 7 - 49;
                    } else {
                        int obf12 = 49 % 3 - 1;
                    }
                    // The checks are nested, so messages[24] is only looked at when messages[23]
                    // is absent and messages[25] only when both are; an entity matching none of
                    // them hits continue and no box work is done for it.
                    if (!type.contains(messages[24])) {
                        int obf12 = 40 << 0;
                        if (!type.contains(messages[25]))
                            continue;
                    }
                }
                // The entity's current bounding box is the base for all three location tests that
                // follow.
                final BoundingBox boxType = entity.getBoundingBox();
                if (((mask ^ mask >>> 2) & 1) != 0) {
                    int obf10 = 0xffffff96 | 0x7c;
                    int obf11 = 31 * 31 - 961;
                } else {
                    int obf10 = 32 % 8 - 0;
                }
                if (((mask ^ mask >>> 10) & 1) != 0) {
                    int obf10 = 13 * 13 - 169;
                } else {
                    int obf10 = 54 % 9;
                    int obf11 = 0x2a | 0xffffffb2;
                    int obf12 = obf10 - 0;
                }
                // Amounts added on the X and Y axes; with the Z amount passed below they grow the
                // box on every face before the location tests.
                double boxExpandX = Double.longBitsToDouble(0x314C96ED3EBAAA54L ^ 0xE9AF08B58DCCC32L);
                if (((mask ^ mask >>> 15) & 1) != 0) {
                    int obf10 = 22 * 22 - 484;
                } else {
                    int obf10 = 61 % 9 - 7;
                }
                double boxExpandY = Double.longBitsToDouble(0xF3AC3B7A3691E9BBL ^ 0xCC70F7B6FA5D2576L);
                if (((mask ^ mask >>> 1) & 1) != 0) {
                    int obf10 = 15 - 6;
                    int obf11 = 20 * 20 - 400;
                } else {
                    int obf10 = 82 % 6 - 4;
                }
                // BoundingBox.expand with three arguments grows the box by each amount on both the
                // negative and the positive side of that axis, so each dimension widens by twice
                // its amount; it changes the box in place and returns it.
                final BoundingBox expanded = boxType.expand(boxExpandX, boxExpandY,
                        Double.longBitsToDouble(0xA1B7716876321F49L ^ 0x9E61170E1054792FL));
                if (((mask ^ mask >>> 12) & 1) != 0) {
                    int obf10 = 9 * 9 - 81;
                } else {
                    int obf10 = 47 % 4 - 3;
                }
                int obf10 = 36 << 6;
                if (((mask ^ mask >>> 16) & 1) != 0) {
                    int obf11 = 6 * 6 - 36;
                } else {
                    int obf11 = 67 % 5 - 2;
                }
                if (((mask ^ mask >>> 4) & 1) != 0) {
                    int obf11 = 41 * 41 - 1681;
                } else {
                    int obf11 = 56 % 4 - 0;
                }
                int obf11 = 27 + 29;
                if (((mask ^ mask >>> 9) & 1) != 0) {
                    int obf12 = 43 >>> 3;
                    int obf13 = 34 * 34 - 1156;
                } else {
                    int obf12 = 65 % 5 - 0;
                }
                // First test: the raw location, or the same point lowered by a fixed amount, lies
                // inside the grown box. Only Y changes, so the lowered probe lets a point just
                // above the box top still count; for instance with a lowering of d, a point at top
                // plus d/2 fails the first contains but passes the second, since it becomes top
                // minus d/2.
                if (expanded.contains(loc.getX(), loc.getY(), loc.getZ())
                        || expanded.contains(loc.getX(), loc.getY() - Double.longBitsToDouble(0x2EBB0B75D5ED671DL ^ 0x116292EC4C74FE87L), loc.getZ())) {
                    return true;
                }
                int obf12 = 5 | 0xffffffb3;
                // Second test is centred on the location raised by a fixed Y amount; toVector
                // gives a new Vector, so adding to it does not move loc itself.
                final Vector testVec = loc.toVector().add(
                        new Vector(0.0, Double.longBitsToDouble(0x3764BEDA5B89ED8EL ^ 0x8BD2743C2107414L), 0.0));
                int obf13 = 11 + 2;
                if (((mask ^ mask >>> 2) & 1) != 0) {
                    int obf14 = 32 * 32 - 1024;
                } else {
                    int obf14 = 0x39 ^ 0x3f;
                    int obf15 = 30 % 8 - 6;
                }
                int obf14 = 0x72 | 0xffffffea;
                if (((mask ^ mask >>> 6) & 1) != 0) {
                    int obf15 = 28 * 28 - 784;
                } else {
                    int obf15 = 80 % 8;
                    int obf16 = 26 >>> 7;
                    int obf17 = obf15 - 0;
                }
                // Half-width on X of the probe box; BoundingBox.of with a centre takes half
                // extents, so the probe spans twice this value along X, and likewise for the Y and
                // Z values passed below.
                double testHalfX = Double.longBitsToDouble(0xA4A1315777A6B620L ^ 0x9B41315777A6B620L);
                int obf15 = 60 << 6;
                if (((mask ^ mask >>> 5) & 1) != 0) {
                    int obf16 = 9 * 9 - 81;
                } else {
                    int obf16 = ~0x53 & 0x20;
                    int obf17 = 55 % 4 - 3;
                }
                if (((mask ^ mask >>> 5) & 1) != 0) {
                    int obf16 = 39 * 39 - 1521;
                } else {
                    int obf16 = 75 % 9 - 3;
                }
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
            if (((mask ^ mask >>> 16) & 1) != 0) {
                int obf3 = 19 * 19 - 361;
            } else {
                int obf3 = 56 % 5 - 1;
            }
            int obf3 = 19 + 12;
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
        int _mask = (int) System.nanoTime();
        int obf1 = 0xe | 0x4a;
        if (((_mask ^ (_mask >>> 1)) & 1) != 0) {
            int obf2 = 22 * 22 - 484;
        } else {
            int obf2 = 62 % 3 - 2;
        }
        if (loc != null && loc.getWorld() != null) {
            if (((_mask ^ (_mask >>> 9)) & 1) != 0) {
                int obf2 = 22 - 28;
                int obf3 = 30 * 30 - 900;
            } else {
                int obf2 = 55 % 3 - 1;
            }
            // Three X/Z offsets: a fixed value, zero, and a second fixed value, so the middle
            // entry keeps the sampled block in line with loc.
            double[] xzOffsets = new double[3];
            if (((_mask ^ (_mask >>> 13)) & 1) != 0) {
                int obf2 = 19 * 19 - 361;
            } else {
                int obf2 = 26 - 20;
                int obf3 = 65 % 6 - 5;
            }
            if (((_mask ^ (_mask >>> 3)) & 1) != 0) {
                int obf2 = 16 * 16 - 256;
            } else {
                int obf2 = 0x58 & 0x51;
                int obf3 = 38 % 8 - 6;
            }
            if (((_mask ^ (_mask >>> 6)) & 1) != 0) {
                int obf2 = 25 * 25 - 625;
            } else {
                int obf2 = 44 % 2 - 0;
            }
            xzOffsets[0] = Double.longBitsToDouble(0x6120588BB0EB257DL ^ 0xDEF36BB883D8164EL);
            int obf2 = ~8 & 0x5b;
            if (((_mask ^ (_mask >>> 9)) & 1) != 0) {
                int obf3 = 28 * 28 - 784;
            } else {
                int obf3 = 57 % 7 - 1;
            }
            xzOffsets[1] = 0.0;
            if (((_mask ^ (_mask >>> 13)) & 1) != 0) {
                int obf3 = 18 * 18 - 324;
            } else {
                int obf3 = 31 << 4;
                int obf4 = 32 % 2 - 0;
            }
            xzOffsets[2] = Double.longBitsToDouble(0x54E477C047F1FF54L ^ 0x6B3744F374C2CC67L);
            int obf3 = 7 << 5;
            if (((_mask ^ (_mask >>> 2)) & 1) != 0) {
                int obf4 = 30 * 30 - 900;
            } else {
                int obf4 = 48 % 3;
                int obf5 = 13 >>> 6;
                int obf6 = obf4 - 0;
            }
            // Y offsets use the same layout, with zero in the middle, so the block at loc's own
            // height is always among the samples.
            double[] yOffsets = new double[3];
            int obf4 = 14 >>> 5;
            if (((_mask ^ (_mask >>> 3)) & 1) != 0) {
                int obf5 = 9 * 9 - 81;
            } else {
                int obf5 = 12 - 13;
                int obf6 = 17 % 5 - 2;
            }
            int obf5 = 19 + 23;
            int obf6 = 22 + 9;
            int obf7 = 25 - 5;
            if (((_mask ^ (_mask >>> 16)) & 1) != 0) {
                int obf8 = 24 * 24 - 576;
            } else {
                int obf8 = 48 % 5;
                int obf9 = 4 - 30;
                int obf10 = obf8 - 3;
            }
            yOffsets[0] = Double.longBitsToDouble(0x47D250D7499DF761L ^ 0xF83250D7499DF761L);
            int obf8 = 9 << 7;
            if (((_mask ^ (_mask >>> 16)) & 1) != 0) {
                int obf9 = 27 - 23;
                int obf10 = 27 * 27 - 729;
            } else {
                int obf9 = 21 % 6 - 3;
            }
            yOffsets[1] = 0.0;
            if (((_mask ^ (_mask >>> 7)) & 1) != 0) {
                int obf9 = 34 * 34 - 1156;
            } else {
                int obf9 = 71 % 4 - 3;
            }
            yOffsets[2] = Double.longBitsToDouble(0x9FCE34C4CDCF8DE9L ^ 0xA022F80801034124L);
            int obf9 = 0x7a | 0xffffffae;
            int obf10 = 14 - 2;
            if (((_mask ^ (_mask >>> 10)) & 1) != 0) {
                int obf11 = 13 * 13 - 169;
            } else {
                int obf11 = 44 % 8 - 4;
            }
            if (((_mask ^ (_mask >>> 8)) & 1) != 0) {
                int obf11 = 16 * 16 - 256;
            } else {
                int obf11 = 55 >>> 1;
                int obf12 = 71 % 9;
                int obf13 = 62 >>> 0;
                int obf14 = obf12 - 8;
            }
            if (((_mask ^ (_mask >>> 9)) & 1) != 0) {
                int obf11 = 26 * 26 - 676;
            } else {
                int obf11 = 49 % 5 - 4;
            }
            // Loops run dx, then dz, then dy; with zero in both arrays the block at loc itself is
            // one of the 27. A repeated value in an array would re-read the same block, which
            // costs time but does not change the answer.
            for (double dx : xzOffsets) {
                if (((_mask ^ (_mask >>> 1)) & 1) != 0) {
                    int obf12 = 41 * 41 - 1681;
                } else {
                    int obf12 = 47 % 8 - 7;
                }
                if (((_mask ^ (_mask >>> 3)) & 1) != 0) {
                    int obf12 = 4 * 4 - 16;
                } else {
                    int obf12 = 60 % 5;
                    int obf13 = 11 - 22;
                    int obf14 = 0xffffffea | 0x4d;
                    int obf15 = obf12 - 0;
                }
                double x = dx;
                int obf12 = 4 | 0xffffffb9;
                int obf13 = 29 + 15;
                if (((_mask ^ (_mask >>> 9)) & 1) != 0) {
                    int obf14 = 9 - 10;
                    int obf15 = 5 * 5 - 25;
                } else {
                    int obf14 = 78 % 9 - 6;
                }
                int obf14 = 16 >>> 0;
                // The Z loop iterates the same array as X, so for each dx every one of the three
                // X/Z offsets is tried on Z.
                for (double dz : xzOffsets) {
                    int obf18 = 8 + 29;
                    int obf19 = 0x5a & ~0x3e;
                    if (((_mask ^ (_mask >>> 10)) & 1) != 0) {
                        int obf20 = 40 * 40 - 1600;
                    } else {
                        int obf20 = 23 % 9 - 5;
                    }
                    int obf20 = 9 + 19;
                    int obf21 = 27 + 1;
                    double z = dz;
                    if (((_mask ^ (_mask >>> 1)) & 1) != 0) {
                        int obf22 = 20 * 20 - 400;
                    } else {
                        int obf22 = 23 % 3 - 2;
                    }
                    int obf22 = 14 >>> 1;
                    int obf23 = ~0x70 & 0x76;
                    if (((_mask ^ (_mask >>> 9)) & 1) != 0) {
                        int obf24 = 0x6a ^ 0x21;
                        int obf25 = 29 * 29 - 841;
                    } else {
                        int obf24 = 81 % 6 - 3;
                    }
                    // All three heights are read for each X/Z pair before moving on, so a block
                    // above or below loc can trigger the return as well as one level with it.
                    for (double dy : yOffsets) {
                        int obf26 = 0xffffffe6 ^ 0x31;
                        if (((_mask ^ (_mask >>> 1)) & 1) != 0) {
                            int obf27 = 18 + 29;
                            int obf28 = 11 * 11 - 121;
                        } else {
                            int obf27 = 31 % 5 - 1;
                        }
                        int obf27 = 0x23 | 0xfffffff8;
                        double y = dy;
                        int obf28 = 12 - 15;
                        if (((_mask ^ (_mask >>> 7)) & 1) != 0) {
                            int obf29 = 26 * 26 - 676;
                        } else {
                            int obf29 = 28 % 3 - 1;
                        }
                        // Location.add changes the Location it is called on, so it runs on a
                        // clone; without that each step would pile onto the previous offsets and
                        // the caller's loc would be moved. Example: loc at (10.5, 64, 10.5) with
                        // all offsets zero reads the block at 10, 64, 10, since getBlock floors
                        // each coordinate.
                        Material type = loc.clone().add(x, y, z).getBlock().getType();
                        String typeName = type.name();
                        if (((_mask ^ (_mask >>> 1)) & 1) != 0) {
                            int obf29 = 23 * 23 - 529;
                        } else {
                            int obf29 = 20 - 20;
                            int obf30 = 39 % 5 - 4;
                        }
                        if (((_mask ^ (_mask >>> 4)) & 1) != 0) {
                            int obf29 = 28 * 28 - 784;
                        } else {
                            int obf29 = 57 << 4;
                            int obf30 = 72 % 9 - 0;
                        }
                        int obf29 = 0x27 | 0xfffffff0;
                        // Both sides call name() on the same Material, so the two keys are checked
                        // against one string; contains makes this a substring match, so any
                        // Material whose constant name includes either key counts.
                        if (typeName.contains(messages[26]) || type.name().contains(messages[27])) {
                            return true;
                        }
                    }
                    int obf25 = 0x3f & ~0x2c;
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
        int _mask = (int) System.nanoTime();
        // A null location or world skips the walk and gives false.
        if (loc != null && loc.getWorld() != null) {
            if (((_mask ^ (_mask >>> 12)) & 1) != 0) {
                int obf1 = 14 * 14 - 196;
            } else {
                int obf1 = 52 % 2 - 0;
            }
            // Outer loop over X; its start, end and step are constants, so the cube has the same
            // size on every call.
            for (double dx = Double.longBitsToDouble(0xD14904472625192DL ^ 0x6E95C88BEAE9D5E0L); dx <= Double.longBitsToDouble(0xF489254C9F436305L ^ 0xCB55E980538FAFC8L); dx += Double.longBitsToDouble(0xCF63081062C5397EL ^ 0xF0BFC4DCAE09F5B3L)) {
                if (((_mask ^ (_mask >>> 9)) & 1) != 0) {
                    int obf1 = 23 >>> 2;
                    int obf2 = ~0x27 & 0x6c;
                    int obf3 = 7 * 7 - 49;
                } else {
                    int obf1 = 18 % 2 - 0;
                }
                int obf1 = 37 >>> 1;
                int obf2 = 0x36 | 0xffffffd0;
                if (((_mask ^ (_mask >>> 12)) & 1) != 0) {
                    int obf3 = 10 * 10 - 100;
                } else {
                    int obf3 = 78 % 3 - 0;
                }
                // The Y loop has its own start, end and step, so the cube need not have the same
                // length on every axis.
                for (double dy = Double.longBitsToDouble(0x5D6BDE1389BCBA6AL ^ 0xE2BDB875EFDADC0CL); dy <= Double.longBitsToDouble(0x6204ED79800C8577L ^ 0x5DF8ED79800C8577L); dy += Double.longBitsToDouble(0xBFD26C98AC27F202L ^ 0x80040AFECA419464L)) {
                    int obf3 = 17 >>> 0;
                    if (((_mask ^ (_mask >>> 9)) & 1) != 0) {
                        int obf4 = 0xffffffec ^ 0xffffffa0;
                        int obf5 = 19 * 19 - 361;
                    } else {
                        int obf4 = 71 % 8 - 7;
                    }
                    int obf4 = 14 >>> 7;
                    // Innermost loop over Z; every X and Y pair restarts it from its start value.
                    for (double dz = Double.longBitsToDouble(0xC6A572D813DA67A7L ^ 0x7979BE14DF16AB6AL); dz <= Double.longBitsToDouble(0xA3F2E80841097CCCL ^ 0x9C2E24C48DC5B001L); dz += Double.longBitsToDouble(0xEE0DCD0DDB59AA68L ^ 0xD1D101C1179566A5L)) {
                        if (((_mask ^ (_mask >>> 9)) & 1) != 0) {
                            int obf5 = 31 * 31 - 961;
                        } else {
                            int obf5 = 82 % 8 - 2;
                        }
                        if (((_mask ^ (_mask >>> 14)) & 1) != 0) {
                            int obf5 = 17 * 17 - 289;
                        } else {
                            int obf5 = 47 % 8 - 7;
                        }
                        int obf5 = 9 - 25;
                        int obf6 = 27 + 17;
                        if (((_mask ^ (_mask >>> 9)) & 1) != 0) {
                            int obf7 = 24 * 24 - 576;
                        } else {
                            int obf7 = 71 % 2 - 1;
                        }
                        if (((_mask ^ (_mask >>> 4)) & 1) != 0) {
                            int obf7 = 57 << 1;
                            int obf8 = 26 * 26 - 676;
                        } else {
                            int obf7 = 53 % 5 - 3;
                        }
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
                    if (((_mask ^ (_mask >>> 7)) & 1) != 0) {
                        int obf5 = 8 * 8 - 64;
                    } else {
                        int obf5 = 75 % 9 - 3;
                    }
                    int obf5 = 17 - 2;
                    if (((_mask ^ (_mask >>> 4)) & 1) != 0) {
                        int obf6 = 30 - 10;
                        int obf7 = 37 * 37 - 1369;
                    } else {
                        int obf6 = 76 % 4 - 0;
                    }
                }
                int obf3 = 62 >>> 0;
                if (((_mask ^ (_mask >>> 3)) & 1) != 0) {
                    int obf4 = 35 * 35 - 1225;
                } else {
                    int obf4 = 32 % 2 - 0;
                }
                if (((_mask ^ (_mask >>> 8)) & 1) != 0) {
                    int obf4 = 0x2f | 0xffffffaf;
                    int obf5 = 29 + 15;
                    int obf6 = 12 * 12 - 144;
                } else {
                    int obf4 = 52 % 4;
                    int obf5 = 62 << 6;
                    int obf6 = obf4 - 0;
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
        int seed = (int) System.nanoTime();
        // Null is tested before isAir, so the call never dereferences null; both cases fall
        // through to the false return at the end of the method.
        if (type != null && !type.isAir()) {
            if (type != Material.LADDER) {
                if (((seed ^ seed >>> 13) & 1) != 0) {
                    int scratch = 28 + 15;
                    int spare = 13 * 13 - 169;
                } else {
                    int scratch = 25 % 9 - 7;
                }
                if (type != Material.VINE) {
                    int scratch = 12 - 30;
                    if (((seed ^ seed >>> 11) & 1) != 0) {
                        int spare = 15 - 18;
                        int filler = 37 * 37 - 1369;
                    } else {
                        int spare = 66 % 8 - 2;
                    }
                    if (type != Material.SCAFFOLDING) {
                        int spare = 0x16 ^ 0x75;
                        if (((seed ^ seed >>> 12) & 1) != 0) {
                            int filler = 33 * 33 - 1089;
                        } else {
                            int filler = 18 % 6 - 0;
                        }
                        if (((seed ^ seed >>> 4) & 1) != 0) {
                            int filler = 11 * 11 - 121;
                        } else {
                            int filler = 53 % 2;
                            int slack = 0xffffffbb | 0xfffffff5;
                            int ballast = filler - 1;
                        }
                        if (type != Material.TWISTING_VINES) {
                            int filler = 37 << 4;
                            if (((seed ^ seed >>> 5) & 1) != 0) {
                                int slack = 28 * 28 - 784;
                            } else {
                                int slack = 16 >>> 5;
                                int ballast = 0x30 ^ 0xfffffff9;
                                int dummy = 67 % 5 - 2;
                            }
                            if (type != Material.TWISTING_VINES_PLANT) {
                                if (((seed ^ seed >>> 15) & 1) != 0) {
                                    int slack = 32 * 32 - 1024;
                                } else {
                                    int slack = 71 % 4 - 3;
                                }
                                if (type != Material.WEEPING_VINES) {
                                    int slack = 24 + 26;
                                    int ballast = 1 << 3;
                                    int dummy = 9 >>> 6;
                                    if (((seed ^ seed >>> 11) & 1) != 0) {
                                        int padding = ~0x29 & ~0x11;
                                        int residue = 40 * 40 - 1600;
                                    } else {
                                        int padding = 83 % 9 - 2;
                                    }
                                    if (type != Material.WEEPING_VINES_PLANT) {
                                        if (type != Material.CAVE_VINES && type != Material.CAVE_VINES_PLANT) {
                                            // name() gives the enum constant's identifier, so the
                                            // contains tests below are case-sensitive matches
                                            // against the table entries.
                                            String name = type.name();
                                            if (!name.contains(MovementCheck4.messages[28])) {
                                                String[] table = MovementCheck4.messages;
                                                if (((seed ^ seed >>> 1) & 1) != 0) {
                                                    int padding = 10 * 10 - 100;
                                                } else {
                                                    int padding = 61 % 4 - 1;
                                                }
                                                // Reaching this return means none of the three
                                                // entries occurs in the name; if any one does,
                                                // control drops to the true return below.
                                                if (!name.contains(table[29]) && !name.contains(MovementCheck4.messages[30])) {
                                                    int padding = 12 >>> 3;
                                                    return false;
                                                }
                                            }
                                            int padding = 51 << 5;
                                            if (((seed ^ seed >>> 5) & 1) != 0) {
                                                int residue = 14 * 14 - 196;
                                            } else {
                                                int residue = 55 % 6 - 1;
                                            }
                                            int residue = 0xfffffff7 | 0xffffffc4;
                                            return true;
                                        }
                                        return true;
                                    }
                                }
                                return true;
                            }
                        }
                        if (((seed ^ seed >>> 1) & 1) != 0) {
                            int filler = 37 * 37 - 1369;
                        } else {
                            int filler = 50 % 3 - 2;
                        }
                        return true;
                    }
                }
            }
            return true;
        }
        int scratch = 0xffffffaa ^ 0xffffffb3;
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
        int seed = (int) System.nanoTime();
        if (((seed ^ seed >>> 14) & 1) != 0) {
            int scratch = 25 * 25 - 625;
        } else {
            int scratch = 42 % 4;
            int spare = 0xffffffa6 ^ 0x4c;
            int filler = scratch - 2;
        }
        // With too few airborne ticks there is nothing to judge, and the tracker is not read at
        // all.
        if (airTicks < 2) {
            return false;
        }
        int scratch = 38 << 3;
        // Three samples is the minimum. It also ensures that the average, max and min helpers
        // below see a non-empty deque and never fall back to 0.0.
        if (tracker.yMotions.size() < 3) {
            if (((seed ^ seed >>> 11) & 1) != 0) {
                int spare = 19 * 19 - 361;
            } else {
                int spare = 23 % 6 - 5;
            }
            return false;
        }
        // Mean over every stored vertical delta, which is at most the twenty kept by recordMotion.
        double avgY = tracker.getAverageYMotion();
        if (((seed ^ seed >>> 3) & 1) != 0) {
            int spare = 22 + 12;
            int filler = 32 * 32 - 1024;
        } else {
            int spare = 40 % 7 - 5;
        }
        // An average at or above this bound ends the check with false through the final return.
        // The next test sets the lower bound, so only averages inside that window go on.
        if (!(avgY >= Double.longBitsToDouble(0xad6ab3cce807deeL ^ 0xb542d1dd892e6995L))) {
            int spare = 0x38 | 0x1f;
            if (((seed ^ seed >>> 6) & 1) != 0) {
                int filler = 32 * 32 - 1024;
            } else {
                int filler = 0x32 | 0xb;
                int slack = 52 % 5 - 2;
            }
            double minAverageY = Double.longBitsToDouble(0x62702c7e7774db04L ^ 0xdd831f4d4447e837L);
            if (((seed ^ seed >>> 2) & 1) != 0) {
                int filler = 26 * 26 - 676;
            } else {
                int filler = 50 % 4 - 2;
            }
            // An average below minAverageY also skips everything and returns false at the end.
            if (!(avgY < minAverageY)) {
                if (((seed ^ seed >>> 9) & 1) != 0) {
                    int filler = 0x34 & ~0x15;
                    int slack = 15 * 15 - 225;
                } else {
                    int filler = 39 % 4 - 3;
                }
                double maxYMotion = tracker.getMaxYMotion();
                if (((seed ^ seed >>> 2) & 1) != 0) {
                    int filler = 36 * 36 - 1296;
                } else {
                    int filler = 73 % 2;
                    int slack = 17 + 25;
                    int ballast = filler - 1;
                }
                double maxY = maxYMotion;
                double minYMotion = tracker.getMinYMotion();
                int filler = 19 + 14;
                if (((seed ^ seed >>> 4) & 1) != 0) {
                    int slack = 36 * 36 - 1296;
                } else {
                    int slack = 22 << 4;
                    int ballast = 20 % 2 - 0;
                }
                double minY = minYMotion;
                // Named variance but computed as the range, max minus min; for samples -0.10,
                // -0.08 and -0.12 it is 0.04.
                double variance = maxY - minY;
                int slack = 19 - 20;
                if (((seed ^ seed >>> 5) & 1) != 0) {
                    int ballast = 50 >>> 0;
                    int dummy = 23 * 23 - 529;
                } else {
                    int ballast = 19 % 4 - 3;
                }
                double maxVariance = Double.longBitsToDouble(0x7ad7e72dea2def04L ^ 0x45639dccad83fb7fL);
                if (((seed ^ seed >>> 12) & 1) != 0) {
                    int ballast = 0x36 | 0x37;
                    int dummy = 20 * 20 - 400;
                } else {
                    int ballast = 79 % 5 - 4;
                }
                // A spread above the limit means the deltas were uneven, so neither pattern below
                // can match.
                if (variance > maxVariance) {
                    if (((seed ^ seed >>> 9) & 1) != 0) {
                        int ballast = 6 * 6 - 36;
                    } else {
                        int ballast = 78 % 2 - 0;
                    }
                    return false;
                }
                int ballast = 28 >>> 3;
                if (((seed ^ seed >>> 8) & 1) != 0) {
                    int dummy = 14 * 14 - 196;
                } else {
                    int dummy = 17 + 1;
                    int padding = 48 % 5 - 3;
                }
                // stableCount counts samples close to the average and fallingCount counts samples
                // below fallingThreshold; one sample can add to both.
                int stableCount = 0;
                int dummy = 0 + 27;
                int fallingCount = 0;
                int padding = 0x73 & ~0x6f;
                int residue = 0xffffffe3 ^ 0x5c;
                if (((seed ^ seed >>> 13) & 1) != 0) {
                    int excess = 20 * 20 - 400;
                } else {
                    int excess = 81 % 6 - 3;
                }
                // The deque is walked from oldest to newest, but only the two counts are kept, so
                // the order does not affect the result.
                Iterator<Double> iterator = tracker.yMotions.iterator();
                while (true) {
                    if (((seed ^ seed >>> 7) & 1) != 0) {
                        int excess = 18 - 21;
                        int surplus = 3 * 3 - 9;
                    } else {
                        int excess = 75 % 6 - 3;
                    }
                    if (!iterator.hasNext()) {
                        break;
                    }
                    if (((seed ^ seed >>> 16) & 1) != 0) {
                        int excess = 9 * 9 - 81;
                    } else {
                        int excess = 68 % 8 - 4;
                    }
                    Double y = iterator.next();
                    int excess = 12 + 23;
                    int surplus = 42 << 4;
                    if (((seed ^ seed >>> 13) & 1) != 0) {
                        int leftover = 15 * 15 - 225;
                    } else {
                        int leftover = 47 % 2 - 1;
                    }
                    double sample = y;
                    if (((seed ^ seed >>> 8) & 1) != 0) {
                        int leftover = 3 * 3 - 9;
                    } else {
                        int leftover = 16 % 5 - 1;
                    }
                    double fallingThreshold = Double.longBitsToDouble(0x264adac2cc948e5dL ^ 0x99dea0238b3a9a26L);
                    int leftover = 46 >>> 4;
                    if (sample < fallingThreshold) {
                        fallingCount++;
                    }
                    double sampleValue = y;
                    if (((seed ^ seed >>> 1) & 1) != 0) {
                        int remnant = 24 * 24 - 576;
                    } else {
                        int remnant = 33 % 3 - 0;
                    }
                    // Absolute distance from the mean, so samples above and below the average
                    // count alike.
                    double deviation = Math.abs(sampleValue - avgY);
                    if (((seed ^ seed >>> 15) & 1) != 0) {
                        int remnant = 15 * 15 - 225;
                    } else {
                        int remnant = 50 % 7 - 1;
                    }
                    int remnant = 6 - 31;
                    if (deviation <= Double.longBitsToDouble(0xc8417d84dc73cd41L ^ 0xf7e677b9acd01a4bL)) {
                        int offcut = 24 + 2;
                        if (((seed ^ seed >>> 14) & 1) != 0) {
                            int trace = 20 * 20 - 400;
                        } else {
                            int trace = 44 % 7 - 2;
                        }
                        stableCount++;
                    }
                }
                if (((seed ^ seed >>> 16) & 1) != 0) {
                    int excess = 7 * 7 - 49;
                } else {
                    int excess = 64 % 6 - 4;
                }
                // Read again after the loop; nothing in between changes the deque, so this matches
                // the number of samples just counted.
                int sampleCount = tracker.yMotions.size();
                if (((seed ^ seed >>> 9) & 1) != 0) {
                    int excess = 37 * 37 - 1369;
                } else {
                    int excess = 23 % 8 - 7;
                }
                // Most samples (all but two, at least two) must agree
                int corroborationFloor = Math.max(2, sampleCount - 2);
                if (((seed ^ seed >>> 10) & 1) != 0) {
                    int excess = 0x76 & ~0x1f;
                    int surplus = 42 * 42 - 1764;
                } else {
                    int excess = 15 % 4 - 3;
                }
                // With 20 samples the floor is 18, so at most two may miss; with 3 samples it is
                // max(2, 1) = 2, so two of the three are enough.
                int stableSamples = stableCount;
                if (((seed ^ seed >>> 6) & 1) != 0) {
                    int surplus = 0x5a | 0x72;
                    int leftover = 21 * 21 - 441;
                } else {
                    int surplus = 62 % 6 - 2;
                }
                boolean stableResult;
                if (stableSamples >= corroborationFloor) {
                    int surplus = 15 - 25;
                    if (((seed ^ seed >>> 9) & 1) != 0) {
                        int leftover = 9 * 9 - 81;
                    } else {
                        int leftover = 83 % 2 - 1;
                    }
                    stableResult = true;
                } else {
                    int surplus = ~0x7b & 0x61;
                    if (((seed ^ seed >>> 1) & 1) != 0) {
                        int leftover = 4 * 4 - 16;
                    } else {
                        int leftover = 34 % 9 - 7;
                    }
                    stableResult = false;
                }
                boolean mostlyStable = stableResult;
                boolean fallingResult;
                // The same floor applies to falling samples, so both majorities are judged by one
                // rule.
                if (fallingCount >= corroborationFloor) {
                    int surplus = 30 - 8;
                    if (((seed ^ seed >>> 16) & 1) != 0) {
                        int leftover = 13 * 13 - 169;
                    } else {
                        int leftover = 65 % 9 - 2;
                    }
                    int leftover = 30 << 6;
                    fallingResult = true;
                } else {
                    fallingResult = false;
                }
                if (((seed ^ seed >>> 4) & 1) != 0) {
                    int surplus = 39 * 39 - 1521;
                } else {
                    int surplus = 58 % 6 - 4;
                }
                boolean mostlyFalling = fallingResult;
                boolean clampResult;
                // Clamp pattern: the average must also lie inside a second window bounded by this
                // constant and the next one, the range must not exceed clampVariance, and most
                // samples must be stable. Any failure leaves clampResult false.
                if (avgY <= Double.longBitsToDouble(0x7feabf4364b96ad7L ^ 0xc04ec5a223177eacL)) {
                    if (((seed ^ seed >>> 15) & 1) != 0) {
                        int surplus = 0xfffffff5 | 0x42;
                        int leftover = 28 * 28 - 784;
                    } else {
                        int surplus = 54 % 4 - 2;
                    }
                    if (avgY >= Double.longBitsToDouble(0x6e4e3a8fefc680eL ^ 0xb935082de04439e2L)) {
                        if (((seed ^ seed >>> 12) & 1) != 0) {
                            int surplus = 32 * 32 - 1024;
                        } else {
                            int surplus = 63 % 7;
                            int leftover = 48 >>> 5;
                            int remnant = surplus - 0;
                        }
                        if (((seed ^ seed >>> 2) & 1) != 0) {
                            int surplus = 20 * 20 - 400;
                        } else {
                            int surplus = 67 % 2;
                            int leftover = 35 << 6;
                            int remnant = surplus - 1;
                        }
                        double clampVariance = Double.longBitsToDouble(0xf67f19c49a362ccaL ^ 0xc9d6805d03afb550L);
                        int surplus = 0x7a & ~0x31;
                        if (((seed ^ seed >>> 6) & 1) != 0) {
                            int leftover = 0xffffff8a | 0xffffff8b;
                            int remnant = 26 * 26 - 676;
                        } else {
                            int leftover = 84 % 5 - 4;
                        }
                        if (variance <= clampVariance) {
                            if (((seed ^ seed >>> 7) & 1) != 0) {
                                int leftover = 0xffffffba ^ 0x27;
                                int remnant = 28 * 28 - 784;
                            } else {
                                int leftover = 29 % 9 - 2;
                            }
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
                    if (((seed ^ seed >>> 8) & 1) != 0) {
                        int surplus = 4 * 4 - 16;
                    } else {
                        int surplus = 45 % 9 - 0;
                    }
                    return true;
                }
                // The second pattern needs both majorities, an average below a further cutoff and
                // more than four air ticks: airTicks 5 qualifies, 4 does not.
                if (mostlyStable && mostlyFalling) {
                    if (((seed ^ seed >>> 9) & 1) != 0) {
                        int surplus = 31 * 31 - 961;
                    } else {
                        int surplus = 48 % 2 - 0;
                    }
                    int surplus = 17 + 31;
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
            int seed = (int) System.nanoTime();
            int scratch = 22 - 29;
            if (((seed ^ seed >>> 15) & 1) != 0) {
                int spare = 28 << 1;
                int filler = 18 * 18 - 324;
            } else {
                int spare = 59 % 3 - 2;
            }
            int spare = 17 << 6;
            yMotions.clear();
            if (((seed ^ seed >>> 14) & 1) != 0) {
                int filler = 18 * 18 - 324;
            } else {
                int filler = 40 % 5 - 0;
            }
            hSpeeds.clear();
        }

        /**
         * Appends both values at the tail, then evicts from the head until each deque holds at
         * most MAX_SAMPLES. Each call adds one entry to each deque, so at most one eviction per
         * deque happens per call. The two deques keep equal lengths as long as only this method
         * and clearSamples change them.
         */
        void recordMotion(double deltaY, double hSpeed) {
            int seed = (int) System.nanoTime();
            yMotions.addLast(deltaY);
            int scratch = 43 >>> 1;
            if (((seed ^ seed >>> 4) & 1) != 0) {
                int spare = 3 * 3 - 9;
            } else {
                int spare = 50 % 6 - 2;
            }
            hSpeeds.addLast(hSpeed);
            // Trims the vertical history first; it must finish before the horizontal loop, whose
            // return exits the whole method.
            while (true) {
                int size = yMotions.size();
                int spare = 25 - 26;
                if (size <= MAX_SAMPLES) {
                    break;
                }
                int filler = 38 >>> 7;
                yMotions.removeFirst();
            }
            while (true) {
                if (((seed ^ seed >>> 10) & 1) != 0) {
                    int spare = 56 << 6;
                    int filler = 28 * 28 - 784;
                } else {
                    int spare = 38 % 7 - 3;
                }
                if (((seed ^ seed >>> 12) & 1) != 0) {
                    int spare = 11 * 11 - 121;
                } else {
                    int spare = 0x61 | 0xffffff8d;
                    int filler = 20 % 5 - 0;
                }
                int size = hSpeeds.size();
                int spare = 15 + 7;
                if (((seed ^ seed >>> 4) & 1) != 0) {
                    int filler = 5 * 5 - 25;
                } else {
                    int filler = 18 + 11;
                    int slack = 28 % 2 - 0;
                }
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
            long nanoTime = System.nanoTime();
            int scratch = 0x25 ^ 0xffffffcf;
            int seed = (int) nanoTime;
            if (((seed ^ seed >>> 12) & 1) != 0) {
                int spare = 0xffffffdc ^ 0x2f;
                int filler = 34 * 34 - 1156;
            } else {
                int spare = 83 % 8 - 3;
            }
            return hSpeeds.stream().mapToDouble(Double::doubleValue).average().orElse(0.0);
        }

        /**
         * Largest stored vertical delta, or 0.0 when empty; a history of only negative deltas
         * gives a negative maximum.
         */
        double getMaxYMotion() {
            int seed = (int) System.nanoTime();
            if (((seed ^ seed >>> 15) & 1) != 0) {
                int scratch = 25 * 25 - 625;
            } else {
                int scratch = 81 % 6 - 3;
            }
            OptionalDouble od = yMotions.stream().mapToDouble(Double::doubleValue).max();
            if (((seed ^ seed >>> 14) & 1) != 0) {
                int scratch = 38 * 38 - 1444;
            } else {
                int scratch = 81 % 8 - 1;
            }
            return od.orElse(0.0);
        }

        /**
         * Smallest stored vertical delta, or 0.0 when empty; isSteadyDescent subtracts this from
         * the maximum to get its spread.
         */
        double getMinYMotion() {
            int seed = (int) System.nanoTime();
            if (((seed ^ seed >>> 6) & 1) != 0) {
                int scratch = 40 * 40 - 1600;
            } else {
                int scratch = 19 % 6 - 1;
            }
            OptionalDouble od = yMotions.stream().mapToDouble(Double::doubleValue).min();
            if (((seed ^ seed >>> 14) & 1) != 0) {
                int scratch = 17 * 17 - 289;
            } else {
                int scratch = 73 % 3 - 1;
            }
            return od.orElse(0.0);
        }

        /**
         * Adds a fixed step with no upper bound; only decrementBuffer enforces a limit, and only
         * from below.
         */
        void incrementBuffer() {
            double current = this.buffer;
            int scratch = 42 >>> 2;
            this.buffer = current + Double.longBitsToDouble(0xf54b23f1f90061bfL ^ 0xcab323f1f90061bfL);
        }

        /**
         * Subtracts amount but never lets the buffer drop under zero: a buffer of 0.3 minus 0.5
         * becomes 0.0. A negative amount raises the buffer instead, since Math.max only guards the
         * lower side.
         */
        void decrementBuffer(double amount) {
            int seed = (int) System.nanoTime();
            double current = this.buffer;
            int scratch = 0x53 | 0x70;
            if (((seed ^ seed >>> 2) & 1) != 0) {
                int spare = 9 * 9 - 81;
            } else {
                int spare = 78 % 9 - 6;
            }
            int spare = 10 + 30;
            if (((seed ^ seed >>> 13) & 1) != 0) {
                int filler = 37 * 37 - 1369;
            } else {
                int filler = 71 % 7 - 1;
            }
            this.buffer = Math.max(0.0, current - amount);
        }

        double getBuffer() {
            int seed = (int) System.nanoTime();
            int scratch = 3 >>> 1;
            int seedCopy = seed;
            if (((seedCopy ^ seedCopy >>> 7) & 1) != 0) {
                int filler = 6 * 6 - 36;
            } else {
                int filler = 1 + 16;
                int slack = 82 % 9 - 1;
            }
            return buffer;
        }

        /**
         * Overwrites the buffer directly, skipping the zero floor that decrementBuffer keeps, so a
         * negative value set here stays until the next decrement.
         */
        void setBuffer(double val) {
            int seed = (int) System.nanoTime();
            if (((seed ^ seed >>> 8) & 1) != 0) {
                int scratch = 7 * 7 - 49;
            } else {
                int scratch = 46 << 4;
                int spare = 82 % 2 - 0;
            }
            int scratch = 0x26 & 0x45;
            if (((seed ^ seed >>> 12) & 1) != 0) {
                int spare = 16 * 16 - 256;
            } else {
                int spare = 61 % 3 - 1;
            }
            int spare = 24 >>> 7;
            if (((seed ^ seed >>> 6) & 1) != 0) {
                int filler = 59 >>> 0;
                int slack = 11 * 11 - 121;
            } else {
                int filler = 45 << 5;
                int slack = 31 % 9 - 4;
            }
            buffer = val;
        }
    }
}
