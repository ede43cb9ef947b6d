package anticheat;

import com.alpha.ghostac.Main;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

/**
 * The legacy movement heuristics behind the LEGACY and HEURISTIC tier checks: each check hands the
 * last move frame to its handle...Check routine here, which keeps the per-player history it needs,
 * fills the check's buffer and alerts once the buffer is full. Also answers the block queries that
 * setbacks and the packet pipeline ask (safe ground, nearby climbables and partial blocks), whether
 * the server runs at low TPS, and watches movement packet timing for blink.
 */
public final class MovementProcessor implements Listener {

    private static final String FLY = "Fly";
    private static final String AIR_JUMP = "AirJump";
    private static final String BOUNCE = "BounceHack";
    private static final String ELYTRA = "ElytraFly";
    private static final String GLIDE_JUMP = "GlideJump";
    private static final String HIGH_JUMP = "HighJump";
    private static final String JESUS = "Jesus";
    private static final String NO_FALL = "NoFall";
    private static final String NO_SLOW = "NoSlow";
    private static final String SCAFFOLD = "ScaffoldAngle";
    private static final String STRAFE = "AirStrafe";
    private static final String BLINK = "Blink";

    /** How far up and down, and how far around, findSafeGroundLocation searches. */
    private static final int SAFE_SEARCH_VERTICAL = 16;
    private static final int SAFE_SEARCH_RADIUS = 2;
    /** A server stall within this window puts the processor in low-TPS mode. */
    private static final long STALL_WINDOW_MS = 1000L;
    /** Ticks after a server velocity during which motion is not judged. */
    private static final int VELOCITY_GRACE_TICKS = 20;
    /** Ticks after touching a liquid or bouncing on slime during which motion is not judged. */
    private static final int LIQUID_GRACE_TICKS = 10;
    private static final int BOUNCE_GRACE_TICKS = 20;
    private static final long VEHICLE_EXIT_GRACE_MS = 1000L;
    private static final long LEVITATION_GRACE_MS = 2000L;
    private static final long FIREWORK_WINDOW_MS = 2500L;
    private static final long RIPTIDE_GRACE_MS = 2500L;
    /** Blink: a silence this long followed by this many moves within the burst window. */
    private static final long BLINK_GAP_MS = 400L;
    private static final long BLINK_BURST_WINDOW_MS = 100L;
    private static final int BLINK_BURST_MOVES = 5;
    private static final double BLINK_MAX_PING_VARIANCE = 100.0D;
    /** Glide jump: this many glide starts near the ground within the window. */
    private static final long GLIDE_START_WINDOW_MS = 3000L;
    private static final int GLIDE_STARTS = 4;
    /** Faster than a sprint jump. */
    private static final double GLIDE_JUMP_MIN_SPEED = 0.7D;

    /** What one player's earlier frames left behind for the handlers. */
    private static final class Track {
        double flyLastDy = Double.NaN;
        int hoverTicks;
        double airJumpLastDy = Double.NaN;
        int airJumpTicks;
        double bounceLastDy = Double.NaN;
        Vector elytraLast;
        int elytraHoverTicks;
        boolean wasGliding;
        final ArrayDeque<Long> glideStarts = new ArrayDeque<>();
        double jumpStartY = Double.NaN;
        double jumpLimit;
        int jesusTicks;
        int noFallTicks;
        double noSlowLastH = Double.NaN;
        long scaffoldSeenPlace;
        boolean strafeHasLast;
        double strafeLastX;
        double strafeLastZ;
        long blinkLastArrival;
        long blinkHeldGap;
        long blinkBurstStart;
        int blinkBurst;
        /** The connection was unsteady when the silence ended, before the silence itself counts as a spike. */
        boolean blinkUnsteadyBefore;
    }

    private final Main plugin;
    /** Keyed weakly by PlayerData, so a player's history goes when Main drops the data on quit. */
    private final Map<PlayerData, Track> tracks = Collections.synchronizedMap(new WeakHashMap<>());

    public MovementProcessor(Main plugin) {
        this.plugin = plugin;
    }

    /**
     * Records each Bukkit move as the player's move frame, which the legacy checks hand to the
     * handlers below on their next post-prediction tick, and runs the on-foot move check.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        PlayerData data = plugin.getData(event.getPlayer());
        Location to = event.getTo();
        if (data == null || to == null || to.getWorld() != event.getFrom().getWorld()) return;
        Location from = event.getFrom();
        Vector motion = to.toVector().subtract(from.toVector());
        PredictionResult last = data.lastTickContext();
        data.setLastMoveFrame(new MoveContext(from.clone(), to.clone(), motion,
                Math.hypot(motion.getX(), motion.getZ()), data.isServerOnGround(), data.isMobile(),
                last == null ? 0.0D : last.deviation(), isLowTpsMode(), event));
        MovementCheck5.process(event.getPlayer(), data, from, to);
    }

    // ---- handlers ------------------------------------------------------------------------

    /**
     * Flight: while airborne the vertical motion must follow gravity from the last tick; rising
     * above that, or hanging still for several ticks, fills the buffer. The prediction deviation
     * of the same move makes each hit weigh more. Mobile clients get a wider margin.
     */
    public void handleFlyCheck(Player player, PlayerData data, Vector motion, Location to, Location from,
                               PlayerMoveEvent event, double baseDev, boolean mobile) {
        if (motion == null || to == null || commonExempt(player, data)) return;
        Track t = track(data);
        if (player.isGliding() || player.isRiptiding() || player.isSwimming() || velocityExempt(data)
                || levitating(player, data) || player.hasPotionEffect(PotionEffectType.SLOW_FALLING)
                || recentlyBounced(data) || recentlyInLiquid(data) || recentlyLeftVehicle(data)
                || isNearClimbable(to) || isNearLiquid(to) || isInStuckBlock(to) || isNear(to, Material.HONEY_BLOCK)) {
            t.flyLastDy = Double.NaN;
            t.hoverTicks = 0;
            data.decrementBuffer(FLY, 0.1D);
            return;
        }
        if (data.isServerOnGround() || isStandableGround(to) || (from != null && isStandableGround(from))) {
            t.flyLastDy = Double.NaN;
            t.hoverTicks = 0;
            data.decrementBuffer(FLY, 0.25D);
            return;
        }
        PhysicsMode physics = physics(player, data);
        double dy = motion.getY();
        double tolerance = (mobile ? 0.06D : 0.03D) + Math.min(0.05D, data.getPingVariance() / 1000.0D);
        String reason = null;
        double excess = 0.0D;
        if (!Double.isNaN(t.flyLastDy) && data.getAirTicks() > 1) {
            double expected = physics.endOfTickVertical(t.flyLastDy, true, false);
            excess = dy - expected;
            if (excess > tolerance) reason = "rising against gravity";
        }
        t.hoverTicks = Math.abs(dy) < 0.003D ? t.hoverTicks + 1 : 0;
        if (t.hoverTicks >= (mobile ? 8 : 5)) reason = "hovering";
        t.flyLastDy = dy;
        if (reason == null) {
            data.decrementBuffer(FLY, 0.05D);
            return;
        }
        double gain = 1.0D + Math.min(1.5D, Math.max(0.0D, baseDev) * 5.0D);
        flag(player, data, FLY, gain, mobile ? 6.0D : 4.0D, String.format(Locale.ROOT,
                "%s dy=%.4f excess=%.4f air=%d dev=%.3f", reason, dy, excess, data.getAirTicks(), baseDev), event, true);
    }

    /**
     * Air jump: after two airborne ticks the upward speed can only shrink; a fresh rise of most
     * of a jump impulse while nothing is underfoot is a jump in mid-air.
     */
    public void handleAirJumpCheck(Player player, PlayerData data, Vector motion, PlayerMoveEvent event) {
        Location to = location(player, event);
        if (motion == null || to == null || commonExempt(player, data)) return;
        Track t = track(data);
        boolean supported = data.isServerOnGround() || isStandableGround(to)
                || (event != null && isStandableGround(event.getFrom()));
        if (supported || velocityExempt(data) || player.isGliding() || player.isRiptiding() || levitating(player, data)
                || recentlyBounced(data) || recentlyInLiquid(data) || isNearClimbable(to) || isNearLiquid(to)) {
            t.airJumpLastDy = Double.NaN;
            t.airJumpTicks = 0;
            data.decrementBuffer(AIR_JUMP, 0.1D);
            return;
        }
        double dy = motion.getY();
        t.airJumpTicks++;
        double last = t.airJumpLastDy;
        t.airJumpLastDy = dy;
        if (Double.isNaN(last) || t.airJumpTicks <= 2) return;
        double jump = jumpMotion(player, physics(player, data));
        double rise = dy - last;
        if (dy > 0.0D && rise > jump * 0.75D) {
            flag(player, data, AIR_JUMP, 2.0D, 3.0D, String.format(Locale.ROOT,
                    "dy=%.4f after %.4f air=%d", dy, last, t.airJumpTicks), event, true);
        } else {
            data.decrementBuffer(AIR_JUMP, 0.05D);
        }
    }

    /**
     * Bounce: the first upward tick after a fall or a stand may not exceed what the block below
     * gives back: the fall speed on slime, two thirds of it on a bed, a jump anywhere else (or a
     * step up onto a partial block).
     */
    public void handleBounceHackCheck(Player player, PlayerData data, Vector motion, Location from, PlayerMoveEvent event) {
        if (motion == null || from == null || from.getWorld() == null || commonExempt(player, data)) return;
        Track t = track(data);
        double dy = motion.getY();
        double last = t.bounceLastDy;
        t.bounceLastDy = dy;
        if (Double.isNaN(last) || last > 0.0D || dy <= 0.0D) return;
        if (velocityExempt(data) || player.isGliding() || player.isRiptiding() || levitating(player, data)
                || recentlyInLiquid(data) || isNearClimbable(from) || isNearLiquid(from)) {
            return;
        }
        PhysicsMode physics = physics(player, data);
        Material below = from.getWorld().getBlockAt(from.getBlockX(), (int) Math.floor(from.getY() - 0.2D),
                from.getBlockZ()).getType();
        double jump = jumpMotion(player, physics);
        double allowed;
        if (below == Material.SLIME_BLOCK && !player.isSneaking()) {
            allowed = Math.max(jump, -last) + 0.1D;
        } else if (Tag.BEDS.isTagged(below) && !player.isSneaking()) {
            allowed = Math.max(jump, -last * 0.66D) + 0.05D;
        } else {
            allowed = jump + 0.01D;
        }
        if (isNearComplexBlock(from)) {
            allowed = Math.max(allowed, physics.stepHeightOnFoot());
        }
        if (dy > allowed) {
            flag(player, data, BOUNCE, 1.5D, 3.0D, String.format(Locale.ROOT,
                    "dy=%.4f allowed=%.4f on=%s", dy, allowed, below), event, true);
        } else {
            data.decrementBuffer(BOUNCE, 0.1D);
        }
    }

    /**
     * Elytra: without a firework the next glide tick follows the elytra physics from the last
     * one; a tick that gains more speed or height than that physics allows, or hanging still
     * while gliding, fills the buffer.
     */
    public void handleElytraCheck(Player player, PlayerData data, Vector motion, PlayerMoveEvent event) {
        if (motion == null || commonExempt(player, data)) return;
        Track t = track(data);
        if (!player.isGliding()) {
            t.elytraLast = null;
            t.elytraHoverTicks = 0;
            data.decrementBuffer(ELYTRA, 0.1D);
            return;
        }
        long now = System.currentTimeMillis();
        Vector last = t.elytraLast;
        t.elytraLast = motion.clone();
        if (now - data.getLastRealFireworkBoost() < FIREWORK_WINDOW_MS || now - data.getLastFireworkBoost() < FIREWORK_WINDOW_MS
                || now - data.getLastRiptideTime() < RIPTIDE_GRACE_MS || velocityExempt(data)) {
            t.elytraHoverTicks = 0;
            return;
        }
        double horizontal = Math.hypot(motion.getX(), motion.getZ());
        t.elytraHoverTicks = Math.abs(motion.getY()) < 0.01D && horizontal < 0.05D ? t.elytraHoverTicks + 1 : 0;
        if (t.elytraHoverTicks >= 10) {
            flag(player, data, ELYTRA, 1.0D, 3.0D, String.format(Locale.ROOT,
                    "hovering dy=%.4f h=%.4f ticks=%d", motion.getY(), horizontal, t.elytraHoverTicks), event, true);
            return;
        }
        if (last == null) return;
        Location look = location(player, event);
        if (look == null) return;
        PhysicsMode physics = physics(player, data);
        double[] expected = ElytraPredictor.step(last.getX(), last.getY(), last.getZ(), look.getPitch(), look.getYaw(),
                false, physics);
        double tolerance = 0.1D + Math.min(0.1D, data.getPingVariance() / 400.0D)
                + (data.isBedrockPlayer() ? 0.15D : 0.0D) + (data.isMobile() ? 0.05D : 0.0D);
        double expectedH = Math.hypot(expected[0], expected[2]);
        boolean faster = horizontal > expectedH + tolerance;
        boolean higher = motion.getY() > expected[1] + tolerance;
        if (faster || higher) {
            flag(player, data, ELYTRA, 1.0D, 5.0D, String.format(Locale.ROOT,
                    "%s h=%.4f/%.4f dy=%.4f/%.4f", faster ? "speed" : "lift", horizontal, expectedH,
                    motion.getY(), expected[1]), event, true);
        } else {
            data.decrementBuffer(ELYTRA, 0.05D);
        }
    }

    /**
     * Glide jump: opening the elytra again and again just above the ground, faster than a sprint
     * jump carries, is a ground speed exploit rather than a glide.
     */
    public void handleGlideJumpPatternCheck(Player player, PlayerData data, Vector motion, Location to, Location from,
                                            PlayerMoveEvent event) {
        if (motion == null || to == null || commonExempt(player, data)) return;
        Track t = track(data);
        long now = System.currentTimeMillis();
        boolean gliding = player.isGliding();
        if (gliding && !t.wasGliding && heightAboveGround(from != null ? from : to, 3) <= 1.5D) {
            t.glideStarts.addLast(now);
        }
        t.wasGliding = gliding;
        while (!t.glideStarts.isEmpty() && now - t.glideStarts.peekFirst() > GLIDE_START_WINDOW_MS) {
            t.glideStarts.pollFirst();
        }
        if (now - data.getLastRealFireworkBoost() < FIREWORK_WINDOW_MS || velocityExempt(data)) return;
        double horizontal = Math.hypot(motion.getX(), motion.getZ());
        if (t.glideStarts.size() >= GLIDE_STARTS && horizontal > GLIDE_JUMP_MIN_SPEED) {
            flag(player, data, GLIDE_JUMP, 1.0D, 3.0D, String.format(Locale.ROOT,
                    "starts=%d in %dms h=%.4f", t.glideStarts.size(), GLIDE_START_WINDOW_MS, horizontal), event, true);
        } else {
            data.decrementBuffer(GLIDE_JUMP, 0.05D);
        }
    }

    /**
     * High jump: from where a jump leaves the ground, the body may rise no higher than the apex
     * of the jump impulse (with Jump Boost) under this client's gravity.
     */
    public void handleHighJumpCheck(Player player, PlayerData data, Vector motion, PlayerMoveEvent event) {
        Location to = location(player, event);
        if (motion == null || to == null || commonExempt(player, data)) return;
        Track t = track(data);
        if (data.isServerOnGround() || isStandableGround(to)) {
            t.jumpStartY = Double.NaN;
            data.decrementBuffer(HIGH_JUMP, 0.1D);
            return;
        }
        if (velocityExempt(data) || player.isGliding() || player.isRiptiding() || levitating(player, data)
                || recentlyBounced(data) || recentlyInLiquid(data) || isNearClimbable(to) || isNearLiquid(to)) {
            t.jumpStartY = Double.NaN;
            return;
        }
        double dy = motion.getY();
        if (Double.isNaN(t.jumpStartY)) {
            if (dy <= 0.0D) return;
            PhysicsMode physics = physics(player, data);
            t.jumpStartY = to.getY() - dy;
            t.jumpLimit = jumpApex(jumpMotion(player, physics), physics) + 0.05D;
        }
        double height = to.getY() - t.jumpStartY;
        if (height > t.jumpLimit) {
            flag(player, data, HIGH_JUMP, 2.0D, 2.0D, String.format(Locale.ROOT,
                    "height=%.4f limit=%.4f", height, t.jumpLimit), event, true);
            // One flag per jump.
            t.jumpStartY = Double.NaN;
        }
    }

    /**
     * Jesus: standing or walking on top of a liquid without swimming, with the vertical motion
     * held flat over several ticks, where no lily pad, boat or solid block carries the player.
     */
    public void handleJesusCheck(Player player, PlayerData data, Location to, Location from, Vector motion,
                                 PlayerMoveEvent event, boolean mobile) {
        if (motion == null || to == null || to.getWorld() == null || commonExempt(player, data)) return;
        Track t = track(data);
        if (player.isSwimming() || player.isGliding() || data.isLastKnownSwimming() || velocityExempt(data)) {
            t.jesusTicks = 0;
            data.decrementBuffer(JESUS, 0.1D);
            return;
        }
        World world = to.getWorld();
        Block below = world.getBlockAt(to.getBlockX(), (int) Math.floor(to.getY() - 0.05D), to.getBlockZ());
        Block feet = world.getBlockAt(to.getBlockX(), (int) Math.floor(to.getY()), to.getBlockZ());
        boolean onSurface = below.isLiquid() && !feet.isLiquid();
        if (!onSurface || isStandableGround(to) || isNear(to, Material.LILY_PAD)
                || BoatProximity.isNearBoat(player, data, to.getX(), to.getY(), to.getZ())) {
            t.jesusTicks = 0;
            data.decrementBuffer(JESUS, 0.2D);
            return;
        }
        double dy = motion.getY();
        double flat = mobile ? 0.03D : 0.01D;
        t.jesusTicks = Math.abs(dy) < flat ? t.jesusTicks + 1 : Math.max(0, t.jesusTicks - 1);
        if (t.jesusTicks >= (mobile ? 12 : 8)) {
            flag(player, data, JESUS, 1.0D, 3.0D, String.format(Locale.ROOT,
                    "on %s dy=%.4f ticks=%d", below.getType(), dy, t.jesusTicks), event, true);
        }
    }

    /**
     * No fall: the client claims to stand on the ground where nothing below can carry it, which
     * resets its fall distance and saves it the fall damage.
     */
    public void handleNoFallCheck(Player player, PlayerData data, Location to, PlayerMoveEvent event) {
        if (to == null || to.getWorld() == null || commonExempt(player, data)) return;
        Track t = track(data);
        if (!player.isOnGround()) {
            t.noFallTicks = 0;
            data.decrementBuffer(NO_FALL, 0.05D);
            return;
        }
        if (velocityExempt(data) || recentlyInLiquid(data) || isNearLiquid(to) || isNearClimbable(to) || isInStuckBlock(to)
                || isNearComplexBlock(to) || BoatProximity.isNearBoat(player, data, to.getX(), to.getY(), to.getZ())) {
            t.noFallTicks = 0;
            return;
        }
        if (BlockSupport.hasSupportBelow(to)) {
            t.noFallTicks = 0;
            data.decrementBuffer(NO_FALL, 0.2D);
            return;
        }
        t.noFallTicks++;
        double fall = data.getServerFallDistance();
        if (t.noFallTicks >= 2 || fall > 3.0D) {
            flag(player, data, NO_FALL, fall > 3.0D ? 2.0D : 1.0D, 3.0D, String.format(Locale.ROOT,
                    "ground claimed in air fall=%.2f ticks=%d", fall, t.noFallTicks), event, false);
        }
    }

    /**
     * No slow: using an item scales the movement keys by a fifth, so the horizontal speed may at
     * most keep the last tick's speed after friction plus a fifth of the normal acceleration.
     */
    public void handleNoSlowCheck(Player player, PlayerData data, Vector motion, PlayerMoveEvent event) {
        if (motion == null || commonExempt(player, data)) return;
        Track t = track(data);
        double horizontal = Math.hypot(motion.getX(), motion.getZ());
        double last = t.noSlowLastH;
        t.noSlowLastH = horizontal;
        boolean using = data.isUsingItem() || data.isBlocking();
        if (!using || data.getUsingItemTicks() < 3) {
            data.decrementBuffer(NO_SLOW, 0.1D);
            return;
        }
        long now = System.currentTimeMillis();
        Location to = location(player, event);
        if (to == null || velocityExempt(data) || now - data.getLastIceTime() < 1500L || player.isGliding()
                || player.isRiptiding() || recentlyInLiquid(data) || isNearLiquid(to)) {
            return;
        }
        boolean ground = data.isServerOnGround() || isStandableGround(to);
        double speed = 0.1D * MovementPotions.movementSpeedMultiplier(player);
        double accel = (ground ? Acceleration.groundAcceleration(speed, 0.6D, false) : Acceleration.airAcceleration(false)) * 0.2D;
        double friction = ground ? 0.6D * 0.91D : 0.91D;
        double carried = Double.isNaN(last) ? horizontal : last;
        double allowed = carried * friction + accel + 0.03D;
        if (horizontal > allowed && horizontal > 0.1D) {
            flag(player, data, NO_SLOW, 1.0D, 4.0D, String.format(Locale.ROOT,
                    "h=%.4f allowed=%.4f using=%d", horizontal, allowed, data.getUsingItemTicks()), event, true);
        } else {
            data.decrementBuffer(NO_SLOW, 0.05D);
        }
    }

    /**
     * Scaffold: a block placed under the feet must lie in view; placing it far outside the look
     * direction means the placement did not come from aiming at it. Each placement is judged once.
     */
    public void handleScaffoldCheck(Player player, PlayerData data, Vector motion, Location to, PlayerMoveEvent event,
                                    boolean mobile) {
        if (to == null || to.getWorld() == null || commonExempt(player, data)) return;
        Track t = track(data);
        long placedAt = data.getLastBlockPlace();
        Location placed = data.getLastBlockLocation();
        long now = System.currentTimeMillis();
        if (placed == null || placedAt == t.scaffoldSeenPlace || now - placedAt > 200L) return;
        t.scaffoldSeenPlace = placedAt;
        if (placed.getBlockY() >= to.getBlockY() || placed.getBlockY() < to.getBlockY() - 2) return;
        Vector eye = to.toVector().add(new Vector(0.0D, player.getEyeHeight(), 0.0D));
        Vector toBlock = new Vector(placed.getBlockX() + 0.5D, placed.getBlockY() + 0.5D, placed.getBlockZ() + 0.5D)
                .subtract(eye);
        if (toBlock.lengthSquared() < 1.0E-6D) return;
        Vector look = to.getDirection();
        double cos = look.dot(toBlock) / Math.sqrt(look.lengthSquared() * toBlock.lengthSquared());
        double angle = Math.toDegrees(Math.acos(Math.max(-1.0D, Math.min(1.0D, cos))));
        double limit = mobile ? 110.0D : 80.0D;
        if (angle > limit) {
            flag(player, data, SCAFFOLD, 1.0D, 3.0D, String.format(Locale.ROOT,
                    "placed %.1f deg off view pitch=%.1f", angle, to.getPitch()), event, false);
        } else {
            data.decrementBuffer(SCAFFOLD, 0.2D);
        }
    }

    /**
     * Air strafe: in the air the horizontal velocity only decays by 0.91 and the keys add at most
     * the air acceleration, so a larger change of direction or speed mid-air is not vanilla.
     */
    public void handleStrafeCheck(Player player, PlayerData data, Vector motion, double actualH, PlayerMoveEvent event) {
        if (motion == null || commonExempt(player, data)) return;
        Track t = track(data);
        boolean hadLast = t.strafeHasLast;
        double lastX = t.strafeLastX;
        double lastZ = t.strafeLastZ;
        t.strafeLastX = motion.getX();
        t.strafeLastZ = motion.getZ();
        t.strafeHasLast = true;
        Location to = location(player, event);
        if (to == null || !hadLast) return;
        if (data.isServerOnGround() || data.getAirTicks() < 2 || isStandableGround(to)) {
            data.decrementBuffer(STRAFE, 0.05D);
            return;
        }
        if (velocityExempt(data) || player.isGliding() || player.isRiptiding() || recentlyInLiquid(data)
                || isNearLiquid(to) || isNearClimbable(to) || isInStuckBlock(to) || isNearComplexBlock(to)) {
            return;
        }
        double expectedX = lastX * 0.91D;
        double expectedZ = lastZ * 0.91D;
        // A wall stops one axis dead; that is a collision, not a strafe.
        if ((Math.abs(motion.getX()) < 1.0E-3D && Math.abs(expectedX) > 0.01D)
                || (Math.abs(motion.getZ()) < 1.0E-3D && Math.abs(expectedZ) > 0.01D)) {
            return;
        }
        double change = Math.hypot(motion.getX() - expectedX, motion.getZ() - expectedZ);
        double limit = Acceleration.airAcceleration(true) + 0.01D + Math.min(0.02D, data.getPingVariance() / 2000.0D);
        if (change > limit && actualH > 0.1D) {
            flag(player, data, STRAFE, 1.0D + Math.min(1.0D, (change - limit) * 10.0D), 4.0D, String.format(Locale.ROOT,
                    "change=%.4f limit=%.4f h=%.4f", change, limit, actualH), event, true);
        } else {
            data.decrementBuffer(STRAFE, 0.05D);
        }
    }

    /**
     * Blink: movement packets held back and then released at once. Called for every position
     * packet as it arrives; a silence of BLINK_GAP_MS followed by a burst of moves within
     * BLINK_BURST_WINDOW_MS counts, unless the server stalled or the connection was already
     * unsteady before the silence (the silence itself starts a lag spike).
     */
    public void checkBlinkPackets(Player player, PlayerData data) {
        if (player == null || data == null) return;
        long now = System.currentTimeMillis();
        Track t = track(data);
        long held;
        int burst;
        synchronized (t) {
            long gap = t.blinkLastArrival == 0L ? 0L : now - t.blinkLastArrival;
            t.blinkLastArrival = now;
            if (gap >= BLINK_GAP_MS) {
                t.blinkHeldGap = gap;
                t.blinkUnsteadyBefore = data.isConnectionUnstable();
                t.blinkBurstStart = now;
                t.blinkBurst = 0;
                return;
            }
            if (t.blinkHeldGap <= 0L) return;
            if (now - t.blinkBurstStart > BLINK_BURST_WINDOW_MS) {
                t.blinkHeldGap = 0L;
                return;
            }
            t.blinkBurst++;
            if (t.blinkBurst < BLINK_BURST_MOVES) return;
            held = t.blinkHeldGap;
            burst = t.blinkBurst;
            t.blinkHeldGap = 0L;
            if (t.blinkUnsteadyBefore) return;
        }
        if (data.isTeleportExempt()
                || data.getPingVariance() > BLINK_MAX_PING_VARIANCE || isLowTpsMode()) {
            return;
        }
        String info = String.format(Locale.ROOT, "held %dms then %d moves in %dms", held, burst, BLINK_BURST_WINDOW_MS);
        // Packets arrive on the network thread; the alert is raised on the player's own thread.
        AsyncTasks.runForEntity(plugin, player, () -> flag(player, data, BLINK, 1.0D, 3.0D, info, null, false));
    }

    // ---- queries -------------------------------------------------------------------------

    /**
     * The standable spot closest to loc: the column of loc first, searched down and then up by up
     * to SAFE_SEARCH_VERTICAL blocks, then the columns around it ring by ring. Null if none.
     */
    public Location findSafeGroundLocation(Location loc) {
        if (loc == null || loc.getWorld() == null) return null;
        World world = loc.getWorld();
        for (int radius = 0; radius <= SAFE_SEARCH_RADIUS; radius++) {
            Location best = null;
            double bestDistance = Double.MAX_VALUE;
            for (int ox = -radius; ox <= radius; ox++) {
                for (int oz = -radius; oz <= radius; oz++) {
                    if (Math.max(Math.abs(ox), Math.abs(oz)) != radius) continue;
                    Location found = standableInColumn(world, loc, ox, oz);
                    if (found == null) continue;
                    double distance = found.distanceSquared(loc);
                    if (distance < bestDistance) {
                        bestDistance = distance;
                        best = found;
                    }
                }
            }
            if (best != null) return best;
        }
        return null;
    }

    /** Same test as isStandableGround, for callers outside the movement pipeline. */
    public boolean isStandableGroundPublic(Location loc) {
        return isStandableGround(loc);
    }

    /**
     * A player can stand at loc: something below carries the feet, and neither the feet nor the
     * head block is solid or liquid.
     */
    public boolean isStandableGround(Location loc) {
        if (loc == null || loc.getWorld() == null) return false;
        World world = loc.getWorld();
        int x = loc.getBlockX();
        int y = (int) Math.floor(loc.getY());
        int z = loc.getBlockZ();
        if (y <= world.getMinHeight() || y + 1 >= world.getMaxHeight()) return false;
        Block feet = world.getBlockAt(x, y, z);
        Block head = world.getBlockAt(x, y + 1, z);
        if (feet.isLiquid() || head.isLiquid() || head.getType().isSolid()) return false;
        // A partial block (slab, stair, snow) may hold the feet; BlockSupport reads its top.
        if (feet.getType().isSolid() && !isPartial(feet)) return false;
        return BlockSupport.hasSupportBelow(loc);
    }

    /** The server runs below its lag threshold or stalled within the last second. */
    public boolean isLowTpsMode() {
        TpsMonitor monitor = plugin != null ? plugin.getTpsMonitor() : null;
        return monitor != null && (monitor.isServerLagging() || monitor.hadRecentStall(STALL_WINDOW_MS));
    }

    /** A ladder, vine, scaffolding or other climbable within a block of the player's body. */
    public boolean isNearClimbable(Location loc) {
        if (loc == null || loc.getWorld() == null) return false;
        World world = loc.getWorld();
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 2; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    Material type = world.getBlockAt(loc.getBlockX() + dx, loc.getBlockY() + dy, loc.getBlockZ() + dz).getType();
                    if (BlockResolver.classify(type) != BlockResolver.BlockResolution.NONE) return true;
                }
            }
        }
        return false;
    }

    /** A stair, slab or other block with a partial collision shape within a block of the body. */
    public boolean isNearComplexBlock(Location loc) {
        if (loc == null || loc.getWorld() == null) return false;
        World world = loc.getWorld();
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 2; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (isPartial(world.getBlockAt(loc.getBlockX() + dx, loc.getBlockY() + dy, loc.getBlockZ() + dz))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    // ---- helpers -------------------------------------------------------------------------

    private Track track(PlayerData data) {
        return tracks.computeIfAbsent(data, ignored -> new Track());
    }

    /**
     * Adds gain to the check's buffer; once it reaches limit the check alerts (which may cancel
     * the move), the buffer keeps half of the limit, and a movement check sets the player back.
     */
    private void flag(Player player, PlayerData data, String check, double gain, double limit, String info,
                      PlayerMoveEvent event, boolean setback) {
        data.incrementBuffer(check, gain);
        if (data.getBuffer(check) < limit || plugin == null) return;
        plugin.sendAlert(player, check, info, event);
        data.setBuffer(check, limit / 2.0D);
        if (setback && event != null && plugin.getRollbackManager() != null) {
            plugin.getRollbackManager().applyMovementRollback(player, data, event);
        }
    }

    /** Players whose movement the heuristics never judge. */
    private static boolean commonExempt(Player player, PlayerData data) {
        if (player == null || data == null) return true;
        return player.isDead() || player.getAllowFlight() || player.isFlying()
                || PlayerStates.isCreativeOrSpectator(player) || PlayerStates.inVehicle(player)
                || data.isGeyserExempt() || data.isMovementExempt() || data.isTeleportExempt()
                || data.isTeleportSettling() || data.isLagSpiking();
    }

    private static boolean velocityExempt(PlayerData data) {
        return data.isVelocityExempt() || data.getTicksSinceVelocity() < VELOCITY_GRACE_TICKS
                || data.hasRecentExplosionVelocity() || data.isWindChargeExempt();
    }

    private static boolean levitating(Player player, PlayerData data) {
        return player.hasPotionEffect(PotionEffectType.LEVITATION)
                || System.currentTimeMillis() - data.getLastLevitationEffectTime() < LEVITATION_GRACE_MS;
    }

    private static boolean recentlyBounced(PlayerData data) {
        return data.getTickCount() - data.getLastSlimeBounceTick() < BOUNCE_GRACE_TICKS;
    }

    private static boolean recentlyInLiquid(PlayerData data) {
        return data.getTickCount() - data.getLastLiquidTick() < LIQUID_GRACE_TICKS;
    }

    private static boolean recentlyLeftVehicle(PlayerData data) {
        return System.currentTimeMillis() - data.getLastVehicleExitTime() < VEHICLE_EXIT_GRACE_MS;
    }

    private static Location location(Player player, PlayerMoveEvent event) {
        if (event != null && event.getTo() != null) return event.getTo();
        return player != null ? player.getLocation() : null;
    }

    private PhysicsMode physics(Player player, PlayerData data) {
        if (plugin != null && plugin.getProtocolVersionAdapter() != null) {
            ProtocolAdapter.ProtocolProfile profile = plugin.getProtocolVersionAdapter().getProfile(player, data);
            if (profile != null && profile.physics != null) return profile.physics;
        }
        return PhysicsMode.forVersion(null, data != null && data.isBedrockPlayer());
    }

    /** Upward speed of a jump, with Jump Boost. */
    private static double jumpMotion(Player player, PhysicsMode physics) {
        PotionEffect boost = player.getPotionEffect(PotionEffectType.JUMP_BOOST);
        return physics.jumpMotion + (boost != null ? 0.1D * (boost.getAmplifier() + 1) : 0.0D);
    }

    /** Height a jump with this upward speed reaches before it starts to fall. */
    private static double jumpApex(double jumpMotion, PhysicsMode physics) {
        double height = 0.0D;
        double vy = jumpMotion;
        for (int tick = 0; tick < 100 && vy > 0.0D; tick++) {
            height += vy;
            vy = physics.endOfTickVertical(vy, true, false);
        }
        return height;
    }

    private static boolean isNearLiquid(Location loc) {
        if (loc.getWorld() == null) return false;
        World world = loc.getWorld();
        for (int dy = -1; dy <= 1; dy++) {
            if (world.getBlockAt(loc.getBlockX(), loc.getBlockY() + dy, loc.getBlockZ()).isLiquid()) return true;
        }
        return false;
    }

    /** Cobweb, berry bushes and powder snow hold the body back and slow its fall. */
    private static boolean isInStuckBlock(Location loc) {
        if (loc.getWorld() == null) return false;
        World world = loc.getWorld();
        for (int dy = 0; dy <= 1; dy++) {
            Material type = world.getBlockAt(loc.getBlockX(), loc.getBlockY() + dy, loc.getBlockZ()).getType();
            if (type == Material.COBWEB || type == Material.SWEET_BERRY_BUSH || type == Material.POWDER_SNOW) return true;
        }
        return false;
    }

    private static boolean isNear(Location loc, Material type) {
        World world = loc.getWorld();
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (world.getBlockAt(loc.getBlockX() + dx, loc.getBlockY() + dy, loc.getBlockZ() + dz).getType() == type) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** Blocks whose collision shape is more than nothing but not one full cube (slab, stair, fence, snow...). */
    private static boolean isPartial(Block block) {
        if (block == null) return false;
        Collection<BoundingBox> boxes = block.getCollisionShape().getBoundingBoxes();
        if (boxes.isEmpty()) return false;
        if (boxes.size() > 1) return true;
        BoundingBox box = boxes.iterator().next();
        return box.getMinX() > 0.0D || box.getMinY() > 0.0D || box.getMinZ() > 0.0D
                || box.getMaxX() < 1.0D || box.getMaxY() != 1.0D || box.getMaxZ() < 1.0D;
    }

    /** Distance from loc down to the first solid block, or more than max when none within max. */
    private static double heightAboveGround(Location loc, int max) {
        World world = loc.getWorld();
        if (world == null) return max + 1.0D;
        int x = loc.getBlockX();
        int z = loc.getBlockZ();
        for (int y = (int) Math.floor(loc.getY()); y >= (int) Math.floor(loc.getY()) - max; y--) {
            if (world.getBlockAt(x, y, z).getType().isSolid()) {
                return Math.max(0.0D, loc.getY() - (y + 1));
            }
        }
        return max + 1.0D;
    }

    /** The nearest standable feet position in the column at (loc + ox, loc + oz), down first. */
    private Location standableInColumn(World world, Location loc, int ox, int oz) {
        int baseY = (int) Math.floor(loc.getY());
        int minY = Math.max(world.getMinHeight() + 1, baseY - SAFE_SEARCH_VERTICAL);
        int maxY = Math.min(world.getMaxHeight() - 2, baseY + SAFE_SEARCH_VERTICAL);
        double x = loc.getBlockX() + ox + 0.5D;
        double z = loc.getBlockZ() + oz + 0.5D;
        if (ox == 0 && oz == 0) {
            x = loc.getX();
            z = loc.getZ();
        }
        for (int y = Math.min(baseY, maxY); y >= minY; y--) {
            Location candidate = new Location(world, x, y, z, loc.getYaw(), loc.getPitch());
            if (isStandableGround(candidate)) return onSurface(world, candidate);
        }
        for (int y = baseY + 1; y <= maxY; y++) {
            Location candidate = new Location(world, x, y, z, loc.getYaw(), loc.getPitch());
            if (isStandableGround(candidate)) return onSurface(world, candidate);
        }
        return null;
    }

    /**
     * Puts a standable block-level candidate onto the top of the partial block that carries it
     * (a slab, stair or snow layer below or at the feet), so that it does not float above it.
     */
    private static Location onSurface(World world, Location candidate) {
        int y = candidate.getBlockY();
        Block feet = world.getBlockAt(candidate.getBlockX(), y, candidate.getBlockZ());
        Block below = world.getBlockAt(candidate.getBlockX(), y - 1, candidate.getBlockZ());
        double top = y;
        if (isPartial(below)) {
            double belowTop = below.getBoundingBox().getMaxY();
            if (belowTop > y - 1 && belowTop < y + 1) top = belowTop;
        }
        if (isPartial(feet)) {
            double feetTop = feet.getBoundingBox().getMaxY();
            if (feetTop > y && feetTop < y + 1) top = feetTop;
        }
        Location out = candidate.clone();
        out.setY(top);
        return out;
    }
}
