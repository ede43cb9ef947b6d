package anticheat;

import java.nio.charset.StandardCharsets;
import java.util.List;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import com.alpha.ghostac.Main;
import java.util.UUID;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import java.util.Iterator;
import java.util.Base64;
import org.bukkit.Bukkit;

public final class WebMovementCheck extends Check {
    private static final ChainSearcher FLUID_WEB_CONTEXT;
    private static final CobwebModifier WEB;
    static double PLAYER_HALF_WIDTH;
    static double PLAYER_HEIGHT;
    static double WEAVING_HORIZONTAL_SCALE;
    static double WEAVING_VERTICAL_SCALE;
    static final int MAX_SWEPT_AXIS_SPAN = 8;
    private static final String SWEPT_SECTION_KEY;
    private static final String SWEPT_SUBSECTION_KEY;
    private static double ENTRY_WEB_REACH;
    private static double ENTRY_WEB_REACH_MARGIN;
    private static double ENTRY_FALL_LIMIT;
    private static double ENTRY_FALL_MARGIN;
    private static double ENTRY_SPEED_LIMIT;
    private static double ENTRY_SPEED_MARGIN;
    private static double ENTRY_ACCEL_LIMIT;
    private static double ENTRY_ACCEL_MARGIN;
    private static double SETTLED_REACH;
    private static double SETTLED_REACH_MARGIN;
    private static double SETTLED_SPEED_LIMIT;
    private static double SETTLED_SPEED_MARGIN;
    private static double SETTLED_FALL_LIMIT;
    private static double SETTLED_FALL_MARGIN;
    private static double SETTLED_ACCEL_LIMIT;
    private static double SETTLED_ACCEL_MARGIN;
    private static final int ENTRY_TICK_LIMIT = 10;
    private static double DIRECT_REACH_LIMIT;
    private static double DIRECT_REACH_MARGIN;
    private static final int SETTLED_HISTORY_SIZE = 24;
    private static double WEB_DRAG_LIMIT;
    private static double WEB_DRAG_MARGIN;
    private static double WEB_STRAFE_LIMIT;
    static final int SETTLED_WEB_TICKS = 3;
    static double ENTRY_INPUT_FLOOR_H;
    static double SETTLED_INPUT_FLOOR_H;
    static double SETTLED_HARD_CAP;
    static double KEEP_WEB_STRAFE_MIN_H;
    static double ENTRY_JUMP_MAX_H;
    static double ENTRY_PARTIAL_DECAY;
    static double WEB_IMPULSE_SCALE;
    static double IMPULSE_WEB_MARGIN;
    static final int IMPULSE_ACK_WINDOW_TICKS = 3;
    static final long IMPULSE_BASE_AGE_MS = 350L;
    static final long IMPULSE_MAX_AGE_MS = 3000L;
    static final long WEB_CHANGE_GRACE_MS = 150L;
    private static final String DIRECT_SECTION_KEY;
    static final int DIRECT_ENTRY_GRACE_RUN = 2;
    static double DIRECT_MIN_FLAG_H;
    static double DIRECT_BASE_SPEED;
    static double DIRECT_SPRINT_FACTOR;
    static double DIRECT_SPEED_EFFECT_STEP;
    static double DIRECT_GROUND_ACCEL_FACTOR;
    static double DIRECT_JUMP_BOOST;
    static double DIRECT_CARRY_FRICTION;
    static double DIRECT_WEB_SCALE;
    static double DIRECT_MARGIN;
    private static final String VERTICAL_SECTION_KEY;
    static final int VERTICAL_SETTLED_TICKS = 3;
    static double WEB_Y_SCALE;
    static double WEAVING_WEB_Y_SCALE;
    static double WEB_REST_FALL_VELOCITY;
    static double WEB_CLIMB_VELOCITY;
    static double WEB_JUMP_VELOCITY;
    static double WEB_JUMP_BOOST_STEP;
    static double WEB_STEP_HEIGHT;
    static double WEB_STEP_MIN_H;
    static double VERTICAL_MARGIN;
    static double VERTICAL_MARGIN_BEDROCK;
    static double VERTICAL_MARGIN_UNCERTAINTY_SCALE;
    static double VERTICAL_MARGIN_UNCERTAINTY_CAP;
    static double VERTICAL_EXCESS_HIGH;
    static double VERTICAL_EXCESS_SEVERE;
    static double VERTICAL_ADD_MILD;
    static double VERTICAL_ADD_HIGH;
    static double VERTICAL_ADD_SEVERE;
    private static double AIR_REACH_LIMIT;
    private static double AIR_REACH_MARGIN;
    private static double AIR_SPEED_LIMIT;
    private static double AIR_SPEED_MARGIN;
    private static double AIR_FALL_LIMIT;
    private static final long WEB_STREAK_WINDOW_MS = 500L;
    private static final int SWEPT_STEP_LIMIT = 8;
    private static double AIR_FALL_MARGIN;
    private static double AIR_ACCEL_LIMIT;
    private static double AIR_ACCEL_MARGIN;
    // Bit flags.
    private static final int FLAG_GROUND_SEEN = 1;
    private static final int FLAG_WEB_SEEN = 2;
    private static final int FLAG_JUMP_SEEN = 4;
    private static final String AIR_SECTION_KEY;
    static final int AIR_MIN_EXACT_STREAK = 3;
    static final int AIR_MIN_RUN = 2;
    static double AIR_ACCEL_SPRINT;
    static double AIR_WEB_SCALE;
    static double AIR_MARGIN;
    private static double VERTICAL_REACH_LIMIT;
    private static double VERTICAL_REACH_MARGIN;
    private static double VERTICAL_SPEED_LIMIT;
    private static double VERTICAL_SPEED_MARGIN;
    private static final int SAMPLE_WINDOW_SIZE = 20;
    /** Consecutive qualifying ticks; reset whenever the sweep condition fails. */
    private int settledTicks;
    /** Tick counter that gates the check and is reported in alerts. */
    private int airTicks;
    private int streak;
    private int lastTick = Integer.MIN_VALUE;
    private double lastImpulseReach;

    // Encoded string table, decoded once at class load.
    private static final String[] LABELS = {new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""),
            StandardCharsets.UTF_8),
            new String(decode(""),
            StandardCharsets.UTF_8), new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8), new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8), new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8), new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8)};

    // Encoded string table of the vertical check, decoded once at class load.
    private static final String[] STRINGS = {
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
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8)};

    static {
        SWEPT_SECTION_KEY = new String(decode(""), StandardCharsets.UTF_8);
        SWEPT_SUBSECTION_KEY = new String(decode(""), StandardCharsets.UTF_8);
        DIRECT_SECTION_KEY = new String(decode(""), StandardCharsets.UTF_8);
        VERTICAL_SECTION_KEY = new String(decode(""), StandardCharsets.UTF_8);
        AIR_SECTION_KEY = new String(decode(""), StandardCharsets.UTF_8);
        FLUID_WEB_CONTEXT = ChainSearcher.createWithFluidAndWeb(true);
        WEB = new CobwebModifier();
    }

    public WebMovementCheck(PlayerData data) {
        super(data);
    }

    @Override
    public String name() {
        return LABELS[0];
    }

    @Override
    public String category() {
        return LABELS[1];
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
    public boolean experimental() {
        return false;
    }

/**
 * Cobweb movement check.
 *
 * <p>Compares the client's observed motion inside a web with the simulated
 * candidate branches, a one-tick look-ahead through the web modifier and the
 * decay of the speed the player entered the web with. Horizontal and vertical
 * excess beyond those envelopes, widened by the current uncertainty, feeds the
 * web buffer. Ambiguous cases are handed to a short chain search before any
 * buffer is added.
 */

    private VelocityTransaction lastImpulseEntry;

    @Override
    public void onPostPrediction(PredictionResult ctx) {
        if (ctx == null || data == null || plugin() == null
                || !plugin().isCheckEnabled(LABELS[1], LABELS[0])
                || !MovementHeuristics.simulationAllowed(plugin())) return;
        Player player = player();
        if (player == null || !player.isOnline()) return;

        Location bfrom = ctx.before() != null && ctx.before().initialized
                ? new Location(player.getWorld(), ctx.before().x, ctx.before().y, ctx.before().z)
                : null;
        Location directFrom = bfrom;
        Location directTo = ctx.input() != null
                ? new Location(player.getWorld(), ctx.input().x(), ctx.input().y(), ctx.input().z())
                : null;

        // Exempt states end any web streak and drain the buffers.
        if (PlayerStates.isCreativeOrSpectator(player) || PlayerStates.inVehicle(player)) {
            airTicks = 0;
            data.resetWebTracking();
            data.decrementBuffer(LABELS[2], 0.5);
            return;
        }
        if (player.isGliding() || player.isRiptiding() || player.isFlying()) {
            airTicks = 0;
            data.resetWebTracking();
            data.decrementBuffer(LABELS[2], 0.4);
            return;
        }
        if (data.isTeleportExempt() || data.hasSetbackPending() || data.blockPredictedOffsets()) {
            airTicks = 0;
            data.resetWebTracking();
            data.decrementBuffer(LABELS[3], 0.5);
            data.decrementBuffer(LABELS[2], 0.4);
            data.decrementBuffer(LABELS[4], 0.4);
            return;
        }

        Location from = null;
        Location to = null;
        if (ctx.before() != null && ctx.before().initialized) {
            from = new Location(player.getWorld(), ctx.before().x, ctx.before().y, ctx.before().z);
        }
        if (ctx.input() != null) {
            to = new Location(player.getWorld(), ctx.input().x(), ctx.input().y(), ctx.input().z());
        }
        if (from == null || to == null) return;

        // A null result means the web state could not be determined. The tick is skipped without
        // touching the streak or the buffers.
        Boolean inWeb = findCobwebAlongPath(from, to, player.getUniqueId());
        if (inWeb == null) return;
        if (!inWeb) {
            airTicks = 0;
            // Leaving the web only soft-resets tracking at the current tick, while the three
            // buffers drain by different amounts.
            data.softResetWebTracking(data.getTickCount());
            data.decrementBuffer(LABELS[3], 0.45);
            data.decrementBuffer(LABELS[2], 0.3);
            data.decrementBuffer(LABELS[4], 0.15);
            return;
        }

        final double clientDx = ctx.clientDx(), clientDy = ctx.clientDy(), clientDz = ctx.clientDz();
        double clientH = Math.hypot(clientDx, clientDz);

        // Identify if we are inside an impulse window (burst start)
        VelocityTransaction impulseEntry = findStrongestVelocity();
        double impulseCeilingH = webImpulseCeilingH(impulseEntry);
        boolean withinImpulse = impulseCeilingH > 0 && clientH <= impulseCeilingH + 0.045;

        // The impulse entry is remembered only when the motion is also above 0.072.
        if (withinImpulse && clientH > 0.072) {
            this.lastImpulseEntry = impulseEntry;
        }

        updateVelocityTicks(player, from);

        // If airTicks is still zero after updateVelocityTicks, a running streak is discarded, so
        // the block below restarts it at one and records fresh entry speeds.
        if (airTicks == 0 && data.getConsecutiveWebTicks() > 0) {
            data.resetWebTracking();
        }

        // Remember the speeds the player entered the web with
        if (data.getConsecutiveWebTicks() <= 0) {
            data.setWebEntrySpeeds(clientH, Math.abs(clientDy));
            data.setConsecutiveWebTicks(1);
        } else {
            data.setConsecutiveWebTicks(data.getConsecutiveWebTicks() + 1);
        }
        data.markConfirmedWebTick(data.getTickCount());

        if (directFrom != null && directTo != null) {
            checkWebMovement(player, directFrom, directTo, withinImpulse);
        }

        // These early returns come after the streak bookkeeping, so web ticks still count up while
        // scoring is suspended.
        if (data.isLagSpiking()) { data.decrementBuffer(LABELS[2], 0.4); return; }
        if (data.isVelocityExempt() && data.getTicksSinceVelocity() < 4) return;
        if (data.getTimeSinceTeleport() < 60) return;

        int webTicks = data.getConsecutiveWebTicks();
        boolean weaving = hasWeavingEffect(player);
        float walkSpeed = player.getWalkSpeed();
        int speedAmp = getSpeedAmplifier(player);

        // A hop is an upward tick that stays within the jump cap.
        boolean hopTick = clientDy > 0.0001 && clientDy <= verticalUpCap(true, getJumpBoostAmplifier(player), weaving) + 0.012;
        // Hop ceiling for jumping into/out of the web
        boolean withinHopCeiling = hopTick && !weaving && clientH <= hopWebCeilingH(walkSpeed, speedAmp);

        handleWebMovement(player, ctx, from, to, clientH, weaving, withinImpulse);
        checkVerticalMovement(player, ctx, from, to, clientH, clientDy, weaving);

        // True while velocity is exempt or was received recently.
        boolean hardVelocityBlatant = data.isVelocityExempt()
                || data.getTicksSinceVelocity() < 16 || data.getTicksSinceServerVelocity() < 16;
        // Horizontal speed still close to the speed the web was entered with.
        boolean entryDidNotDecay = data.getWebEntrySpeedH() >= 0.12
                && clientH >= data.getWebEntrySpeedH() * 0.7;

        if (webTicks >= 4 && !weaving && !withinImpulse && !withinHopCeiling && !hardVelocityBlatant) {
            double blatantCap = 0.12;
            if (clientH >= blatantCap && entryDidNotDecay && Math.abs(clientDy) < 0.45) {
                data.setConsecutiveWebMatchTicks(0); // hard cap hit
                // At 1.15 per tick, four ticks reach 4.6 and alert. At 0.25 or more, two ticks of
                // 2.0 are enough.
                double blatantAdd = (clientH >= 0.25) ? 2.0 : 1.15;
                data.incrementBuffer(LABELS[2], blatantAdd);
                if (data.getBuffer(LABELS[2]) >= 4.0) {
                    plugin().sendAlert(player, LABELS[0], String.format(LABELS[5], clientH, webTicks), null);
                    data.setBuffer(LABELS[2], 1.0);
                    // Only an alert returns here. Below the threshold, the tick goes on through
                    // the full simulation check.
                    return;
                }
            }
        }

        if (ctx.unprotectedDomain() == ProtectionDomain.NONE && ctx.worldKnown()) {
            PhysicsMode physics = resolvePhysics(player, data);
            BranchContext searchCtx = new BranchContext();
            searchCtx.player = player;
            searchCtx.data = data;
            searchCtx.physics = physics;
            searchCtx.from = from;
            searchCtx.to = to;
            searchCtx.onGround = player.isOnGround();
            // Every earlier branch has confirmed the web.
            searchCtx.inCobweb = true;
            // Fall back to the last declared states when the live flags are off.
            searchCtx.sneaking = player.isSneaking() || data.isLastDeclaredSneak();
            searchCtx.sprinting = player.isSprinting() || data.isLastDeclaredSprint();
            searchCtx.baseYaw = player.getLocation().getYaw();
            searchCtx.expandedCandidateLimit = 24;
            searchCtx.webTicks = webTicks;

            PlayerState seed = new PlayerState();
            seed.velX = this.data.getSimVelX();
            seed.velY = this.data.getSimVelY();
            seed.velZ = this.data.getSimVelZ();
            seed.posX = from.getX();
            seed.posY = from.getY();
            seed.posZ = from.getZ();
            seed.yaw = searchCtx.baseYaw;
            seed.sneak = searchCtx.sneaking;
            seed.sprint = searchCtx.sprinting;
            // This uses the tracked air ticks in data, not the airTicks field of this check.
            seed.jump = clientDy > 0.08 || this.data.getAirTicks() <= 2;

            List<PlayerState> candidates = FLUID_WEB_CONTEXT.search(searchCtx, seed);
            double maxAllowedH = 0.0;
            double maxAllowedV = 0.0;

            // Peak velocity across the candidate branches; exit branches are skipped once settled
            for (PlayerState candidate : candidates) {
                if (candidate == null) continue;
                // From the third web tick on, branches that leave the web no longer widen the
                // envelope.
                if (webTicks >= 3 && isWebExitBranch(candidate)) continue;
                double h = Math.hypot(candidate.velX, candidate.velZ);
                if (h > maxAllowedH) maxAllowedH = h;
                if (Math.abs(candidate.velY) > maxAllowedV) maxAllowedV = Math.abs(candidate.velY);
            }

            // One-tick look-ahead through the web modifier
            MotionState bctx = new MotionState(seed.velX, seed.velY, seed.velZ);
            WEB.apply(bctx, physics);
            {
                double h = Math.hypot(bctx.velX, bctx.velZ);
                if (h > maxAllowedH) maxAllowedH = h;
                if (Math.abs(bctx.velY) > maxAllowedV) maxAllowedV = Math.abs(bctx.velY);
            }

            maxAllowedH = applyWeavingHorizontal(maxAllowedH, weaving);
            maxAllowedV = applyWeavingVertical(maxAllowedV, weaving);

            double webInputFloorH = webInputFloorH(webTicks);
            // The input floor is capped at 0.065, however large webInputFloorH gets.
            maxAllowedH = Math.max(maxAllowedH, Math.min(webInputFloorH, 0.065));
            maxAllowedV = Math.max(maxAllowedV, 0.08);

            double entryResidualH = entryResidualMaxH(data.getWebEntrySpeedH(), webTicks);
            // The entry window covers only web ticks 1 and 2. It allows the residual entry speed
            // horizontally and at least 0.42, or the entry speed, vertically.
            boolean entryWindow = webTicks < 3;
            if (entryWindow) {
                maxAllowedH = Math.max(maxAllowedH, entryResidualH);
                maxAllowedV = Math.max(maxAllowedV, 0.42);
                maxAllowedV = Math.max(maxAllowedV, data.getWebEntrySpeedV());
            }

            double totalAllowedUncertainty = Math.max(0.04, data.getBuffer(LABELS[6]));
            if (data.uncertainty() != null) {
                totalAllowedUncertainty = Math.max(totalAllowedUncertainty, data.uncertainty().horizontal());
            }
            totalAllowedUncertainty += bctx.uncertaintyH;
            totalAllowedUncertainty = Math.max(totalAllowedUncertainty, 0.028);

            double settledHorizontalCap = settledHorizontalCap(weaving, walkSpeed, speedAmp);
            if (webTicks >= 3) {
                // Once settled in the web, clamp the uncertainty but keep a small floor
                double maxNaturalWhiffle = 0.022;
                // Clamping for a settled web may lower the uncertainty below the 0.04 floor set
                // above, but never below 0.022.
                totalAllowedUncertainty = Math.max(maxNaturalWhiffle, clampSettledUncertainty(webTicks, totalAllowedUncertainty));
            }

            double hardCeiling = weaving ? 0.18 : 0.095;
            if (webTicks >= 3) {
                hardCeiling = Math.max(hardCeiling, settledHorizontalCap);
            }

            // Excess against the strict ceiling; skipped during the early web window.
            double hardExcess = 0.0;
            if (!entryWindow) {
                hardExcess = clientH - hardCeiling - totalAllowedUncertainty;
                if (hardExcess > 0) {
                    // Once the strict ceiling is exceeded, maxAllowedH is raised to that ceiling.
                    // The overshoot is then carried by hardExcess and not counted a second time
                    // through horizontalExcess.
                    maxAllowedH = Math.max(maxAllowedH, hardCeiling);
                }
            }

            // Decay envelope from the web entry speeds: legitimate entry speed
            // decays every tick, sustained speed stays above it.
            double entryDecayH = data.getWebEntrySpeedH() * Math.pow(0.45, Math.max(0, webTicks - 1));
            double entryDecayV = data.getWebEntrySpeedV() * Math.pow(0.2, Math.max(0, webTicks - 1));
            double inputFloorH = Math.max(webInputFloorH(webTicks), maxAllowedH);
            double inputFloorV = Math.max(0.08, maxAllowedV);
            double compoundedMaxH = Math.max(entryDecayH, inputFloorH);
            double compoundedMaxV = Math.max(entryDecayV, inputFloorV);
            if (weaving) {
                compoundedMaxH = Math.max(compoundedMaxH, applyWeavingHorizontal(inputFloorH, true));
                compoundedMaxV = Math.max(compoundedMaxV, applyWeavingVertical(inputFloorV, true));
            }
            double compoundExcessH = 0.0;
            double compoundExcessV = 0.0;
            if (webTicks >= 3) {
                // The margin is 18% of the horizontal envelope and 35% of the vertical one, with
                // small absolute floors. For example, an envelope of 0.10 gets a 0.018 margin.
                // Only the horizontal result feeds hardExcess.
                double compoundMarginH = Math.max(0.008, compoundedMaxH * 0.18);
                double compoundMarginV = Math.max(0.015, compoundedMaxV * 0.35);
                compoundExcessH = clientH - compoundedMaxH - compoundMarginH;
                compoundExcessV = Math.abs(clientDy) - compoundedMaxV - compoundMarginV;
                if (compoundExcessH > 0) hardExcess = Math.max(hardExcess, compoundExcessH);
            }
            double horizontalExcess = clientH - maxAllowedH - totalAllowedUncertainty;
            // The vertical allowance uses half the horizontal uncertainty plus the look-ahead's
            // own vertical uncertainty.
            double verticalExcess = Math.abs(clientDy) - maxAllowedV - (totalAllowedUncertainty * 0.5 + bctx.uncertaintyV);

            // An impulse excuses horizontal speed only while the vertical motion still fits.
            if (withinImpulse && verticalExcess <= 0) {
                tickWebStreak();
                return;
            }

            if (clientH <= 0.048 || withinHopCeiling) {
                tickWebStreak();
                return;
            }

            // Sustained horizontal drift in a settled web, smoothed so a single spike does not count.
            if (webTicks >= 3 && !weaving && !isKeepWebStrafeSpeed(clientH, webTicks, weaving)) {
                double sustainedExcess = data.updateWebExcessEwma(Math.max(0, horizontalExcess));
                if (sustainedExcess > 0.018) {
                    hardExcess = Math.max(hardExcess, sustainedExcess);
                }
            }

            boolean keepWebStrafe = isKeepWebStrafeSpeed(clientH, webTicks, weaving);
            if (keepWebStrafe) {
                double strafeExcess = clientH - settledHorizontalCap - totalAllowedUncertainty;
                if (strafeExcess > 0) {
                    hardExcess = Math.max(hardExcess, strafeExcess);
                    horizontalExcess = Math.max(horizontalExcess, strafeExcess);
                }
                double sustainedStrafeExcess = data.updateWebExcessEwma(Math.max(0, strafeExcess));
                // Example: a strafe excess of 0.015 adds 0.55, or 0.85 if the smoothed excess is
                // at least 0.02.
                double strafeAdd = strafeExcess >= 0.025 ? 1.25 : (strafeExcess >= 0.012 ? 0.55 : (strafeExcess > 0 ? 0.22 : 0.0));
                if (sustainedStrafeExcess >= 0.02) strafeAdd = Math.max(strafeAdd, 0.85);
                data.incrementBuffer(LABELS[2], strafeAdd);
                if (data.getBuffer(LABELS[2]) >= 4.0) {
                    plugin().sendAlert(player, LABELS[0], String.format(LABELS[7], clientH, settledHorizontalCap, webTicks), null);
                    data.setBuffer(LABELS[2], 1.0);
                }
            }

            // Settled, fast and over the strict ceiling while the simulation stays near the settled cap.
            boolean negativeSpaceWeb = webTicks >= 3 && !weaving && clientH >= 0.07
                    && hardExcess >= 0.015 && maxAllowedH <= settledHorizontalCap + 0.02;
            if (negativeSpaceWeb) {
                // This path returns after scoring, so it skips the chain search and the tiered
                // penalties below.
                double negativeAdd = hardExcess >= 0.07 ? 1.25 : 0.85;
                data.setConsecutiveWebMatchTicks(0);
                data.incrementBuffer(LABELS[2], negativeAdd);
                if (data.getBuffer(LABELS[2]) >= 4.0) {
                    plugin().sendAlert(player, LABELS[0], String.format(LABELS[8], clientH, settledHorizontalCap, hardExcess, webTicks), null);
                    data.setBuffer(LABELS[2], 1.0);
                }
                return;
            }

            if (horizontalExcess <= 0 && verticalExcess <= 0 && hardExcess <= 0) {
                tickWebStreak();
                return;
            }

            // During the first two web ticks, up to 0.05 of horizontal overshoot passes.
            if (entryWindow && horizontalExcess <= 0.05) {
                tickWebStreak();
                return;
            }

            boolean blatantStrafe = !weaving && !entryWindow
                    && clientH >= 0.11;

            // Chain search for ambiguous cases, on every other tick only.
            boolean budgetTimedOut = false;
            // Only even tick counts run the search, and only for cases that are not blatant, not
            // keep-strafe and with hardExcess of at most 0.02. Odd ticks fall straight through to
            // scoring.
            if (!blatantStrafe && !keepWebStrafe && hardExcess <= 0.02 && (data.getTickCount() & 1) == 0) {
                searchCtx.budget = data.simulationBudget();
                int chainDepth = Math.min(3, searchCtx.budget.maxDepth());
                ChainSearch.SearchResult s = ChainSearch.searchChain(data, searchCtx, seed,
                        clientDx, clientDy, clientDz, chainDepth);
                if (s != null && s.budgetExhausted) {
                    budgetTimedOut = true;
                    data.incrementBudgetTimeout();
                } else if (s != null && s.valid) {
                    tickWebStreak();
                    return;
                }
            }
            // A timed-out search that stays within the strict envelopes only adds a small amount.
            if (budgetTimedOut && hardExcess <= 0 && compoundExcessH <= 0) {
                data.setConsecutiveWebMatchTicks(0);
                data.incrementBuffer(LABELS[2], 0.15);
                return;
            }

            // Vertical excess counts at half weight. For example, 0.03 horizontal and 0.02
            // vertical give 0.04, which takes the else branch: add = 0.45 + min(1.4, 0.14) = 0.59.
            double excess = Math.max(0, Math.max(horizontalExcess, hardExcess)) + (Math.max(0, verticalExcess) * 0.5);
            double add;

            if (excess < 0.015 && !blatantStrafe && !keepWebStrafe) {
                add = 0.12;
                add += excess * 1.5;
            } else {
                add = 0.45;
                add += Math.min(1.4, excess * 3.5);
            }

            // A timed-out search still scores the tick, but at 35% of the computed amount, with a
            // floor of 0.2.
            if (budgetTimedOut) add = Math.max(0.2, add * 0.35);

            // Tiered penalty
            if (horizontalExcess >= 0.08 || hardExcess >= 0.08) {
                add += 1.0;
            }
            if (horizontalExcess >= 0.15 || hardExcess >= 0.15 || blatantStrafe) {
                add += 1.5;
            }
            // A blatant strafe adds 2.7 on top of the base, through the +1.5 tier above and this
            // +1.2.
            if (blatantStrafe) add += 1.2;

            if (compoundExcessH >= 0.04 && webTicks >= 2) {
                add += 1.0;
            }
            if (keepWebStrafe) {
                // The keep-strafe path has already added its own amount above, so this addition is
                // capped at 0.35 to stop one tick from counting twice at full weight.
                add = Math.min(add, 0.35);
            }

            data.setConsecutiveWebMatchTicks(0);

            // Falling fast through the web: higher threshold and a smaller addition
            double effectiveThreshold = 4.0;
            // Falling fast through the web with more than 0.35 horizontal adds only 55% and needs
            // 6.5 to alert.
            if (clientDy < -0.02) {
                if (clientH > 0.35) {
                    add *= 0.55;
                    effectiveThreshold = 6.5;
                }
            }

            data.incrementBuffer(LABELS[2], add);
            // After an alert the buffer drops to 1.0, not zero, so a following alert needs only 3
            // more.
            if (data.getBuffer(LABELS[2]) >= effectiveThreshold) {
                plugin().sendAlert(player, LABELS[0], String.format(LABELS[9], clientH, maxAllowedH, Math.max(horizontalExcess, hardExcess), webTicks), null);
                data.setBuffer(LABELS[2], 1.0);
            }
        }
    }

/**
 * WebMovementCheck — flags vertical movement above a fixed ceiling once the
 * player's swept path is clear of supporting or stuck materials.
 */

    /** Client height ceiling below which a qualifying move is not suspect. */
    static double airWebCeilingH() {
        // The ceiling is stored as a raw IEEE-754 bit pattern, so editing any hex digit changes
        // the threshold.
        return Double.longBitsToDouble(0x3F9D2F1A9FBE76C8L);
    }

    private void handleWebMovement(Player player, PredictionResult ctx,
                                    Location from, Location to,
                                    double clientH,
                                    boolean weaving,
                                    boolean legitimateChange) {

        if (!weaving && airTicks >= 3 && isSweptPathClear(player, ctx, from, to)) {
            // Require two consecutive qualifying ticks before evaluating.
            settledTicks++;
            // The first qualifying tick after a reset only arms the check.
            if (settledTicks < 2) return;

            if (legitimateChange || shouldSkipVelocity(player)) {
                data.decrementBuffer(LABELS[10], 0.75);
                return;
            }

            // Returns without decaying the buffer, so a protected domain leaves the count
            // unchanged.
            if (ctx.unprotectedDomain() != ProtectionDomain.NONE) {
                return;
            }

            // An unknown world also leaves the buffer untouched instead of decaying it.
            if (!ctx.worldKnown()) return;
            double ceiling = airWebCeilingH();

            // A height equal to the ceiling is not suspect.
            if (clientH <= ceiling) {
                data.decrementBuffer(LABELS[10], 0.75);
                return;
            }

            data.incrementBuffer(LABELS[10], 1.0);

            // Five suspect ticks in a row reach 5.0 from zero; a 0.75 decay between them slows
            // this.
            if (data.getBuffer(LABELS[10]) >= 5.0) {
                plugin().sendAlert(
                        player,
                        LABELS[0],
                        String.format(LABELS[11],
                                clientH, ceiling, airTicks),
                        null);
                // Resetting to 1.0 rather than zero means four more suspect ticks, at +1 each,
                // reach 5.0 and alert again.
                data.setBuffer(LABELS[10], 1.0);
            }
            return;
        }

        // Reset on any tick that does not qualify.
        settledTicks = 0;
        data.decrementBuffer(LABELS[10], 0.75);
    }

    /**
     * Returns true when the player was airborne on the previous tick, is not
     * in water, swimming or climbing, has no solid support at {@code from},
     * and no stuck material lies in the block bounds swept from
     * {@code from} to {@code to}.
     */
    private boolean isSweptPathClear(Player player, PredictionResult ctx,
                                     Location from, Location to) {
        PlayerState2 before = ctx.before();
        // A missing or uninitialized previous state is treated as not clear, keeping the check
        // silent.
        if (before == null || !before.initialized || before.onGround) {
            return false;
        }
        World world = from.getWorld();
        if (world == null) return false;

        if (player.isInWater() || player.isSwimming() || player.isClimbing()) {
            return false;
        }

        UUID ownerUid = player.getUniqueId();
        UUID worldUid = world.getUID();
        if (hasSolidSupport(ownerUid, worldUid,
                             from.getX(), from.getY(), from.getZ())) {
            return false;
        }

        int[] bounds = computeSweptBlockBounds(
            from.getX(), from.getY(), from.getZ(),
            to.getX(),   to.getY(),   to.getZ());
        return !hasStuckMaterialInBounds(ownerUid, worldUid, bounds);
    }

    /**
     * Returns true if any block inside the given bounds is unknown, a foreign
     * stuck material, or has a name matching one of the listed labels.
     * Bounds are {@code {minX, maxX, minY, maxY, minZ, maxZ}}.
     */
    private static boolean hasStuckMaterialInBounds(UUID ownerUid, UUID worldUid, int[] bounds) {
        // The bounds are inclusive on every axis.
        for (int x = bounds[0]; x <= bounds[1]; x++) {
            for (int y = bounds[2]; y <= bounds[3]; y++) {
                for (int z = bounds[4]; z <= bounds[5]; z++) {
                    Material mat = blockMaterialAt(ownerUid, worldUid, x, y, z);
                    // A null material counts as stuck, so an unknown block suppresses the check.
                    if (mat == null) return true;
                    if (isForeignStuckMaterial(mat)) return true;
                    String name = mat.name();
                    if (name.contains(LABELS[12])
                        || name.contains(LABELS[13])
                        || name.contains(LABELS[14])
                        || name.contains(LABELS[15])
                        || name.contains(LABELS[16]) || name.contains(LABELS[17])
                        || name.contains(LABELS[18])
                        || name.contains(LABELS[19])) {
                        return true;
                    }
                }
            }
        }
        return false;
    }


    private boolean shouldSkipVelocity(Player player) {
            long now = System.currentTimeMillis();
            if (data.isGeyserExempt() || data.isMobile() || data.isBedrockPlayer() || data.isMovementExempt()) {
                return true;
            }
            // Still in vanilla decay window?
            if (data.isVelocityExempt() || data.getTicksSinceVelocity() < 20) return true;
            if (data.getTicksSinceServerVelocity() < 20) return true;
            if (findStrongestVelocity() != null) return true;
            // Wind charge transient — allow at least 2 s for the launch arc to settle.
            if (data.getTickCount() - data.getLastWindChargeTick() < 40) return true;
            if (now - data.getLastFireworkBoost() < 2500L) return true;
            // Allow 3.5 s after the last explosion.
            if (now - data.getLastExplosionTime() < 3500L) return true;
            if (data.hasRecentExplosionVelocity()) return true;
            return data.wasRecentlyDamagedWithVelocity();
    }

    static double webYScale(boolean affected) {
        return (affected ? 0.25D : 0.05D);
    }

    static double verticalUpCap(boolean onGround, int jumpBoost, boolean affected) {
        double deltaVel = 0.2D;
        if (onGround) {
            deltaVel = 0.42D;
            // A jumpBoost of 0 adds 0.1 and 1 adds 0.2; negative values add nothing. Example: on
            // ground, jumpBoost 1, affected gives (0.42 + 0.2) × 0.25 = 0.155.
            if (jumpBoost >= 0) deltaVel += (0.1D * (jumpBoost + 1));
        }

        deltaVel *= webYScale(affected);

        return deltaVel;
    }

    static double verticalDownCap(boolean affected) {
        // Affected gives 0.0784 × 0.25 = 0.0196; otherwise 0.00392.
        return 0.0784D * webYScale(affected);
    }

    static double verticalMargin(boolean bedrock, double verticalTailUncertainty) {
        double confidenceBuffer = bedrock ? 0.03D : 0.012D;
        // Negative uncertainty counts as zero and this part is capped at 0.02, so the margin stays
        // within 0.012–0.032, or 0.03–0.05 when bedrock.
        double uncertaintyBuffer = Math.min(0.02D, Math.max(0.0D, verticalTailUncertainty) * 0.25D);
        return confidenceBuffer + uncertaintyBuffer;
    }

    static double verticalExcess(double dy, double upCap, double downCap, double margin) {
        // A dy of exactly zero takes the downward branch and yields a negative excess.
        if (dy > 0.0D) return dy - upCap - margin;
        return -dy - downCap - margin;
    }

    /**
     * Any excess below 0.04, including negative values, still adds 0.5.
     */
    static double verticalBufferAdd(double excess) {
        if (excess >= 0.15D) return 2.0D;
        if (excess >= 0.04D) return 1.2D;
        return 0.5D;
    }

    private void updateVelocityTicks(Player player, Location location) {
        World world = location.getWorld();
        // Without a world there is no box to sample, so the counter restarts.
        if (world == null) {
            airTicks = 0;
            return;
        }

        UUID uniqueId = player.getUniqueId();
        int flags = collectFlagsInBox(uniqueId, world.getUID(), location.getX(), location.getY(), location.getZ(), getPlayerHeight(player));

        // Bit 4 resets the counter; bit 1 extends it, otherwise it resets.
        if ((flags & 4) != 0) {
            airTicks = 0;
            return;
        }

        airTicks = (flags & 1) != 0 ? airTicks + 1 : 0;
    }


    // Vertical check

    private void checkVerticalMovement(Player player, PredictionResult predicted,
                                       Location from, Location to,
                                       double clientH, double clientDy, boolean weaving) {
        // Fewer than 3 air ticks skips the check entirely, and the buffer is left unchanged.
        if (airTicks < 3) return;

        if (predicted.unprotectedDomain() == ProtectionDomain.NONE && predicted.worldKnown()) {
            // Exempt moves decay the buffer by 0.4, faster than the 0.2 used for moves within
            // bounds.
            if (isExempt(player)) { data.decrementBuffer(STRINGS[4], 0.4); return; }

            World nmsWorld = from.getWorld();
            if (nmsWorld == null) return;

            UUID playerId = player.getUniqueId();
            UUID nmsWorldId = nmsWorld.getUID();

            PhysicsMode profile = resolvePhysics(player, data);
            boolean bedrockProfile = profile == PhysicsMode.BEDROCK;
            double verticalUncertainty = data.uncertainty() != null ? data.uncertainty().vertical() : 0.0;

            double allowance = verticalMargin(bedrockProfile, verticalUncertainty);
            double downCap = verticalDownCap(weaving);
            // The base up cap assumes no ground; it is raised below only when support is found.
            double upCap = verticalUpCap(false, -1, weaving);

            double maxUp = upCap + allowance;
            double maxDown = downCap + allowance;

            // This cheap range test runs before the block lookups, so most legal moves stop here.
            if (actualDyWithin(clientDy, maxUp, maxDown)) {
                data.decrementBuffer(STRINGS[4], 0.2);
                return;
            }

            double hkX = from.getX(), hkY = from.getY(), hkZ = from.getZ();
            double pX = to.getX(), pY = to.getY(), pZ = to.getZ();

            int[] bounds = computeSweptBlockBounds(hkX, hkY, hkZ, pX, pY, pZ);
            int flags = collectRegionFlags(
                    playerId, nmsWorldId,
                    bounds[0], bounds[1], bounds[2],
                    bounds[3], bounds[4], bounds[5]
            );

            // Region flags 2 and 4 along the swept path exempt the move
            if ((flags & 6) != 0) {
                data.decrementBuffer(STRINGS[4], 0.4);
                return;
            }

            // Jump / fall handling
            if (clientDy > 0.0) {
                // Support is tested at the start position, so only a move that begins on ground
                // gets jump allowance.
                boolean userHasSolidGround = hasSolidSupport(playerId, nmsWorldId, hkX, hkY, hkZ);

                if (userHasSolidGround) {
                    int jboost = getJumpBoostAmplifier(player);
                    upCap = Math.max(upCap, verticalUpCap(true, jboost, weaving));

                    // Moving horizontally onto solid ground allows a step-up
                    if (clientH >= 0.003) {
                        if (hasSolidSupport(playerId, nmsWorldId, pX, pY, pZ)) {
                            upCap = Math.max(upCap, 0.6);
                        }
                    }
                }
            }

            // The excess uses the possibly raised upCap; downCap is never raised.
            double excess = verticalExcess(clientDy, upCap, downCap, allowance);
            if (excess <= 0.0) {
                data.decrementBuffer(STRINGS[4], 0.2);
                return;
            }

            data.incrementBuffer(STRINGS[4], verticalBufferAdd(excess));

            if (data.getBuffer(STRINGS[4]) >= 4.0) {
                Main main = plugin();
                main.sendAlert(player, STRINGS[0], String.format(STRINGS[20],
                        clientDy, clientDy > 0.0 ? upCap : -downCap, airTicks
                ), null);
                // After an alert the buffer drops to 1.0, not zero, so further excess re-alerts
                // sooner.
                data.setBuffer(STRINGS[4], 1.0);
            }
        }
    }

    /**
     * Both bounds are inclusive; maxDown is a positive magnitude applied below zero.
     */
    private static boolean actualDyWithin(double dy, double maxUp, double maxDown) {
        return dy <= maxUp && dy >= -maxDown;
    }


    private boolean isExempt(Player player) {
        if (data.isMovementExempt() || data.getTicksSinceVelocity() < 8 || data.getTicksSinceServerVelocity() < 8 ||
                data.getTimeSinceTeleport() < 500L) {
            return true;
        }

        if (player.hasPotionEffect(PotionEffectType.LEVITATION)) {
            return true;
        }

        return hasActiveVerticalVelocity();
    }


    private boolean hasActiveVerticalVelocity() {
        long now = System.currentTimeMillis();
        long ping = Math.max(0L, data.getPing());
        // Ping is clamped to zero or more. For example, ping 100 gives 450 ms, and ping 5000 is
        // capped at 3000 ms.
        long maxAge = Math.min(3000L, 350L + ping);

        for (VelocityTransaction tx : data.getVelocityQueue()) {
            if (tx != null && tx.velocity != null) {
                long sendTime = tx.timestamp;
                if (now - sendTime > maxAge) continue;
                // Acknowledged velocity still counts for up to 3 ticks after the ack.
                if (tx.isAcked() && tx.ackTicks > 3) continue;

                double targetY = tx.velocity.getY();
                double absVY = Math.abs(targetY);

                if (absVY >= 0.05) return true;
            }
        }
        return false;
    }


    /**
     * Returns -1 when there is no jump boost; amplifier 0 is level I.
     */
    private static int getJumpBoostAmplifier(Player player) {
        if (player != null && player.hasPotionEffect(PotionEffectType.JUMP_BOOST)) {
            PotionEffect effect = player.getPotionEffect(PotionEffectType.JUMP_BOOST);
            if (effect != null) return effect.getAmplifier();
            return -1;
        }
        return -1;
    }


    private static double getPlayerHeight(Player player) {
        double entityHeight = player.getHeight();
        // Heights outside (0, 1.8] fall back to 1.8.
        if (entityHeight > 0 && entityHeight <= 1.8) return entityHeight;
        return 1.8;
    }

/**
 * Cobweb movement bounds: horizontal and vertical ceilings for the entry,
 * residual, settled and exit phases of web movement.
 */

    // Transaction excluded from the strongest-velocity search.
    private VelocityTransaction matchedVelocity;

    /**
     * Amount removed per match, growing linearly with the streak and capped.
     */
    static double matchDecrement(int streak) {
        // The cap bounds the growth, and streak 0 yields just the base term.
        return Math.min(Double.longBitsToDouble(0x58e5caa2f40c85c2L ^ 0x6711066e38c0490fL),
                Double.longBitsToDouble(0x4fd3a6d9b28cbd8fL ^ 0x7033a6d9b28cbd8fL)
                + streak * Double.longBitsToDouble(0x6fa996dc87fb5f99L ^ 0x50072e8d6c7e4121L));
    }

    /**
     * Picks the queued velocity with the largest horizontal component that is
     * recent enough (ping-scaled, at most 3 s) and not acknowledged for more
     * than three ticks.
     */
    private VelocityTransaction findStrongestVelocity() {
        long now = System.currentTimeMillis();
        // Negative ping counts as zero. For example, ping 100 gives 450 ms, and any ping of 2650
        // or more hits the 3000 ms cap.
        long maxAge = Math.min(3000L, 350L + Math.max(0L, data.getPing()));
        VelocityTransaction best = null;
        double bestH = 0.0;
        Iterator iterator = data.getVelocityQueue().iterator();
        while (iterator.hasNext()) {
            VelocityTransaction entry = (VelocityTransaction) iterator.next();
            // Skips the already matched transaction, so a repeat search returns a different entry
            // or null.
            if (entry == null || entry == matchedVelocity || entry.velocity == null) {
                continue;
            }
            // Stale entries are only skipped here; the queue itself is left unchanged.
            if (now - entry.timestamp > maxAge) {
                continue;
            }
            // Unacknowledged entries stay eligible however long they wait; acknowledged ones only
            // up to three ticks.
            if (entry.isAcked() && entry.ackTicks > 3) {
                continue;
            }
            double h = Math.hypot(entry.velocity.getX(), entry.velocity.getZ());
            // The strict comparison keeps the earlier entry on ties. Since bestH starts at zero, a
            // velocity with no horizontal part is never picked.
            if (h > bestH) {
                bestH = h;
                best = entry;
            }
        }
        return best;
    }

    /**
     * Horizontal ceiling granted by a velocity transaction inside a web;
     * zero when there is no transaction or no velocity.
     */
    static double webImpulseCeilingH(VelocityTransaction t) {
        // The ceiling scales linearly with the horizontal magnitude, so a purely vertical velocity
        // grants zero.
        return (t == null || t.velocity == null) ? 0.0
                : Math.hypot(t.velocity.getX(), t.velocity.getZ())
                * Double.longBitsToDouble(0xc86089443f3aaf24L ^ 0xf7b089443f3aaf24L);
    }

    /**
     * Uses the profile's physics mode, falling back to modern physics.
     */
    static PhysicsMode selectPhysics(PhysicsMode modernAuthority) {
        return modernAuthority != null ? modernAuthority : PhysicsMode.MODERN;
    }

    private static PhysicsMode resolvePhysics(Player player, PlayerData d) {
        Main plugin = Main.getInstance();
        // Without a plugin instance or adapter, physics falls back to modern.
        if (plugin != null && plugin.getProtocolVersionAdapter() != null) {
            ProtocolAdapter.ProtocolProfile profile = plugin.getProtocolVersionAdapter().getProfile(player, d);
            return selectPhysics(profile != null ? profile.physics : null);
        }
        return selectPhysics(null);
    }

    /**
     * Scales the horizontal ceiling while weaving.
     */
    static double applyWeavingHorizontal(double maxH, boolean inputKeepWebWeaving) {
        return inputKeepWebWeaving ? maxH * Double.longBitsToDouble(0x47ebcade23add8f1L ^ 0x7ebcade23add8f1L) : maxH;
    }

    /**
     * Scales the vertical ceiling while weaving.
     */
    static double applyWeavingVertical(double maxV, boolean inputKeepWebWeaving) {
        return inputKeepWebWeaving ? maxV * Double.longBitsToDouble(0xa13b2a493cbcc155L ^ 0xe12f2a493cbcc155L) : maxV;
    }

    /**
     * Horizontal input floor inside a web; a different value applies from the
     * third web tick on.
     */
    static double webInputFloorH(int webTicks) {
        return webTicks >= 3 ? Double.longBitsToDouble(0x38015b4470488d7cL ^ 0x7ad73b1b2c7d155L) : Double.longBitsToDouble(0x4dbf912fc00e2b31L ^ 0x72089b12b0adfc3bL);
    }

    /**
     * Residual horizontal ceiling after entering a web: the entry speed (with a
     * minimum) on the first tick, then decaying geometrically per tick.
     */
    static double entryResidualMaxH(double entryMotionH, int webTicks) {
        // A zero or negative tick count grants no residual allowance.
        if (webTicks <= 0) return 0.0;
        // An entry speed below the floor is raised to it.
        double cappedEntry = Math.max(entryMotionH, Double.longBitsToDouble(0x6c026ab57848db38L ^ 0x53e5608808eb0c32L));
        if (webTicks == 1) return cappedEntry;
        // The exponent is webTicks - 1, so tick 2 decays once and tick 3 twice.
        return cappedEntry * Math.pow(Double.longBitsToDouble(0xbe05d6db1583aac2L ^ 0x81e11a17d94f660fL), webTicks - 1);
    }

    /**
     * Settled-cobweb horizontal ceiling, scaled by walk speed above the
     * threshold and raised per Speed level, then adjusted for weaving.
     */
    static double settledHorizontalCap(boolean weavingCompatible, float walkSpeed, int speedLevel) {
        double movementSpeed = Double.longBitsToDouble(0x2d2d2c44247f16d1L ^ 0x129f42d3a930c9eaL);
        // Walk speeds at or below the threshold leave the base unchanged; only faster ones scale
        // it up.
        if (walkSpeed > Float.intBitsToFloat(0xafe0b9b7 ^ 0x91ac757a)) {
            movementSpeed *= walkSpeed
                    / Double.longBitsToDouble(0x69322623c4e4109aL ^ 0x56fbbfba5d7d8900L);
        }
        // A negative level means no Speed effect. Level 0 still adds one increment.
        if (speedLevel >= 0) {
            movementSpeed += Double.longBitsToDouble(0xc77a5966e4c1d155L ^ 0xf802ca1258abafafL)
                    * (speedLevel + 1);
        }
        return applyWeavingHorizontal(movementSpeed, weavingCompatible);
    }

    /**
     * Clamps the web uncertainty into a fixed band once the player has been in
     * the web for three or more ticks.
     */
    static double clampSettledUncertainty(int webTicksForHorizontal, double webUncertainty) {
        // The four-tick band must be tested before the three-tick one. Below three ticks the value
        // passes through unclamped.
        if (webTicksForHorizontal >= 4) {
            return Math.min(Double.longBitsToDouble(0x2ae477aa2f6d62acL ^ 0x1541f6ac0bb04db7L),
                    Math.max(Double.longBitsToDouble(0xa17aef6ff8ab231dL ^ 0x9ee64367c98dca64L),
                            webUncertainty * Double.longBitsToDouble(0x8db5c675e04ceefaL ^ 0xb2545fec79d57760L)));
        }
        if (webTicksForHorizontal >= 3) {
            return Math.min(Double.longBitsToDouble(0xb7417470cc7da564L ^ 0x88e9e7047017db9eL),
                    Math.max(Double.longBitsToDouble(0x2856a83f29b9d550L ^ 0x17c8106ec23ccbe8L)
                            , webUncertainty * Double.longBitsToDouble(0xdf751ff5465e211L ^ 0x321462cc6756d122L)));
        }
        return webUncertainty;
    }

    /**
     * Whether the candidate's branch identifier marks a web exit.
     */
    static boolean isWebExitBranch(PlayerState branch) {
        // Null-safe: returns false for a null branch or identifier.
        return branch != null && branch.branchIdentifier != null
                && branch.branchIdentifier.contains(LABELS[25]);
    }

    /**
     * Whether a non-weaving horizontal speed after three web ticks lies in the
     * band a legitimate web strafe can reach.
     */
    static boolean isKeepWebStrafeSpeed(double speedH, int webTicksForHorizontal, boolean inputKeepWebWeaving) {
        // The band includes its lower bound and excludes its upper bound. Weaving input always
        // gives false.
        return !inputKeepWebWeaving
                && webTicksForHorizontal >= 3
                && speedH >= Double.longBitsToDouble(0xe4349c4f79dce8bfL ^ 0xdb80e6ae3e72fcc4L)
                && speedH < Double.longBitsToDouble(0x77a9678eec95bb66L ^ 0x4814172d3b9f8617L);
    }

/**
 * Detects movement through cobweb blocks using the block mutation store and chunk cache.
 *
 * <p>Every block in the box swept by a move is resolved, first from a fresh chunk snapshot in
 * {@link ChunkCache} and otherwise from the live world if its chunk is loaded. A cobweb found
 * there counts unless {@link BlockMutationStore} reports it as a pending or recent web change.
 */

    /**
     * Scans the blocks swept between the two locations.
     *
     * @return TRUE if a cobweb was crossed, FALSE if none was, or null if a block could not be resolved
     */
    private static Boolean findCobwebAlongPath(final Location fromLoc,
                                                final Location toLoc,
                                                final UUID playerId) {
        if (fromLoc == null || toLoc == null) return false;
        World world = fromLoc.getWorld();
        if (world == null) {
            world = toLoc.getWorld();
        }
        if (world == null) return false;

        final UUID worldId = world.getUID();

        final int[] bounds = computeSweptBlockBounds(
                fromLoc.getX(), fromLoc.getY(), fromLoc.getZ(),
                toLoc.getX(), toLoc.getY(), toLoc.getZ());

        // Bounds are read as inclusive min/max pairs for x, y and z, and the first decisive block
        // ends the scan.
        for (int ix = bounds[0]; ix <= bounds[1]; ix++) {
            for (int iy = bounds[2]; iy <= bounds[3]; iy++) {
                for (int iz = bounds[4]; iz <= bounds[5]; iz++) {
                    final Material material = blockMaterialAt(playerId, worldId, ix, iy, iz);
                    if (material == null) {
                        // An unresolved block makes the whole result unknown, but only if no
                        // counted cobweb was met earlier in the scan order.
                        return null;
                    }
                    if (material == Material.COBWEB || LABELS[21].equals(material.name())) {
                        // A web that the mutation store reports as pending or recently changed is
                        // skipped rather than counted.
                        if (!isWebAt(playerId, worldId, ix, iy, iz)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Queries the mutation store for a cobweb at the given position: a pending block id decides
     * directly, otherwise a recent web change within 150 ms counts.
     */
    private static boolean isWebAt(final UUID playerId,
                                    final UUID worldId,
                                    final int blockX, final int blockY, final int blockZ) {
        // First check mutation store for fast-path (block was broken/placed recently)
        final BlockMutationStore mutationStore = BlockMutationStore.getInstance();
        final int mutatedId = mutationStore.pendingBlockId(playerId, worldId, blockX, blockY, blockZ);
        if (mutatedId >= 0) {
            // A negative id means nothing is pending. Id 0 maps straight to AIR, matching the
            // chunk cache convention.
            final Material mutatedMat = mutatedId == 0 ? Material.AIR : MaterialCache.decodeCachedMaterial(mutatedId);
            return mutatedMat == Material.COBWEB;
        }

        // Fall back to recent change check
        return mutationStore.isRecentWebChange(worldId, blockX, blockY, blockZ, 150L);
    }

    /**
     * Returns the material at the given block position, preferring a fresh chunk cache snapshot,
     * falling back to a Bukkit world query. Returns null if the chunk is not available.
     */
    private static Material blockMaterialAt(final UUID playerId,
                                            final UUID worldId,
                                            final int blockX, final int blockY, final int blockZ) {
        final ChunkCache chunkCache = ChunkCache.getInstance();
        // An arithmetic shift floors for negatives, so block -1 falls in chunk -1, where division
        // would give 0.
        final int chunkX = blockX >> 4;
        final int chunkZ = blockZ >> 4;

        // Use ChunkCache if available and fresh
        if (chunkCache.hasKnownChunk(playerId, worldId, chunkX, chunkZ)) {
            // A known but stale snapshot falls through to the live world.
            if (chunkCache.isChunkFresh(playerId, worldId, chunkX, chunkZ)) {
                // Fresh snapshot: use as-is; block id 0 = AIR
                final int blockId = chunkCache.getBlockId(playerId, worldId, blockX, blockY, blockZ);
                if (blockId == 0) return Material.AIR;
                final Material mat = MaterialCache.decodeCachedMaterial(blockId);
                // Unknown ids are treated as AIR
                return mat != null ? mat : Material.AIR;
            }
        }

        // Fallback: live world query, only for loaded chunks
        final World world = Bukkit.getWorld(worldId);
        // Returning null keeps this check from reading an unloaded chunk.
        if (world == null || !world.isChunkLoaded(chunkX, chunkZ)) {
            return null;
        }

        return world.getBlockAt(blockX, blockY, blockZ).getType();
    }

    /**
     * Checks whether the player has the weaving potion effect.
     */
    private static boolean hasWeavingEffect(final Player player) {
        if (player == null) return false;

        final PotionEffectType weavingType = PotionEffectType.getByName(LABELS[27]);
        // A server that has no effect under this name never reports the effect.
        if (weavingType == null) return false;

        return player.hasPotionEffect(weavingType);
    }

    private static byte[] decodeBase64Xor(final String b64Xored) {
        byte[] arr = java.util.Base64.getDecoder().decode(b64Xored);
        int decodeLen = arr.length;
        // 16-byte XOR key from a linear congruential generator:
        // seed = seed * 1103515245 + 12345, keyBytes[i] = (byte)(seed >>> 24)
        byte[] key = new byte[16];
        int seed = 2097780716;
        for (int i = 0; i < key.length; i++) {
            // The int multiply wraps on overflow. The fixed seed yields the same 16-byte key on
            // every call.
            seed = (seed * 1103515245) + 12345;
            key[i] = (byte)(seed >>> 24);
        }
        for (int i = 0; i < decodeLen; i++) {
            // The key repeats every 16 bytes. XOR is its own inverse, and the decoded array is
            // changed in place.
            arr[i] = (byte)(arr[i] ^ key[i % key.length]);
        }
        return arr;
    }

    /**
     * Decodes an encoded label the way this class's string tables are decoded: Base64, then the
     * XOR key of decodeBase64Xor.
     */
    private static byte[] decode(final String encoded) {
        return decodeBase64Xor(encoded);
    }

    /**
     * A web tick that fits the envelopes: extends the run of matching ticks (a gap of more than
     * one tick starts a new run) and drains the web buffer by matchDecrement, more the longer the
     * run.
     */
    private void tickWebStreak() {
        int tick = data.getTickCount();
        streak = tick - lastTick == 1 ? streak + 1 : 0;
        lastTick = tick;
        data.setConsecutiveWebMatchTicks(streak + 1);
        data.decrementBuffer(LABELS[2], matchDecrement(streak));
    }

    /**
     * Direct web speed check on the raw positions, apart from the simulation. Once the player has
     * been in the web for more than DIRECT_ENTRY_GRACE_RUN ticks, horizontal movement above the
     * settled web cap (the hop ceiling on a rising tick) fills the LABELS[3] buffer, which alerts
     * at 4. An impulse window, recent velocity, a teleport or lag only decays it.
     */
    private void checkWebMovement(Player player, Location from, Location to, boolean withinImpulse) {
        int webTicks = data.getConsecutiveWebTicks();
        if (webTicks <= DIRECT_ENTRY_GRACE_RUN || withinImpulse || data.isLagSpiking()
                || data.isVelocityExempt() || data.getTicksSinceVelocity() < 4
                || data.getTimeSinceTeleport() < 60) {
            data.decrementBuffer(LABELS[3], 0.2);
            return;
        }
        float walkSpeed = player.getWalkSpeed();
        int speedAmp = getSpeedAmplifier(player);
        double h = Math.hypot(to.getX() - from.getX(), to.getZ() - from.getZ());
        double cap = settledHorizontalCap(hasWeavingEffect(player), walkSpeed, speedAmp);
        if (to.getY() > from.getY()) {
            cap = Math.max(cap, hopWebCeilingH(walkSpeed, speedAmp));
        }
        // 0.01 of slack covers position rounding.
        double excess = h - cap - 0.01;
        if (excess <= 0.0) {
            data.decrementBuffer(LABELS[3], 0.1);
            return;
        }
        data.incrementBuffer(LABELS[3], excess >= 0.05 ? 1.5 : 0.75);
        if (data.getBuffer(LABELS[3]) >= 4.0) {
            plugin().sendAlert(player, LABELS[0],
                    String.format("direct (h=%.3f cap=%.3f webTicks=%d)", h, cap, webTicks), null);
            data.setBuffer(LABELS[3], 1.0);
        }
    }

    /**
     * Returns -1 when there is no Speed effect; amplifier 0 is level I.
     */
    private static int getSpeedAmplifier(Player player) {
        if (player != null && player.hasPotionEffect(PotionEffectType.SPEED)) {
            PotionEffect effect = player.getPotionEffect(PotionEffectType.SPEED);
            if (effect != null) return effect.getAmplifier();
        }
        return -1;
    }

    /**
     * Horizontal ceiling of a hop inside a web: the settled cap plus the sprint-jump boost (0.2)
     * after the web's quarter horizontal multiplier.
     */
    static double hopWebCeilingH(float walkSpeed, int speedLevel) {
        return settledHorizontalCap(false, walkSpeed, speedLevel) + 0.2 * 0.25;
    }

    /**
     * Webs are the player's own stuck material; the other blocks that hold a player stuck are
     * sweet berry bushes and powder snow.
     */
    private static boolean isForeignStuckMaterial(Material mat) {
        return mat == Material.SWEET_BERRY_BUSH || mat == Material.POWDER_SNOW;
    }

    /**
     * Inclusive block bounds {minX, maxX, minY, maxY, minZ, maxZ} of the player's box (0.6 wide,
     * 1.8 tall) swept from the first position to the second. Each axis reaches at most
     * MAX_SWEPT_AXIS_SPAN blocks past its minimum.
     */
    static int[] computeSweptBlockBounds(double fromX, double fromY, double fromZ,
                                         double toX, double toY, double toZ) {
        // The small inset keeps a box that only touches a block face out of that block.
        int minX = (int) Math.floor(Math.min(fromX, toX) - 0.3);
        int maxX = (int) Math.floor(Math.max(fromX, toX) + 0.3 - 1.0E-7);
        int minY = (int) Math.floor(Math.min(fromY, toY));
        int maxY = (int) Math.floor(Math.max(fromY, toY) + 1.8 - 1.0E-7);
        int minZ = (int) Math.floor(Math.min(fromZ, toZ) - 0.3);
        int maxZ = (int) Math.floor(Math.max(fromZ, toZ) + 0.3 - 1.0E-7);
        return new int[] {
                minX, Math.min(maxX, minX + MAX_SWEPT_AXIS_SPAN),
                minY, Math.min(maxY, minY + MAX_SWEPT_AXIS_SPAN),
                minZ, Math.min(maxZ, minZ + MAX_SWEPT_AXIS_SPAN)};
    }

    /**
     * True when a solid block lies just below the feet under the centre or an edge of the
     * player's footprint. A block that cannot be resolved counts as support, which keeps the
     * checks that ask quiet.
     */
    private static boolean hasSolidSupport(UUID ownerUid, UUID worldUid, double x, double y, double z) {
        int by = (int) Math.floor(y - 0.01);
        double[] offsets = { -0.2999, 0.0, 0.2999 };
        for (double ox : offsets) {
            for (double oz : offsets) {
                Material mat = blockMaterialAt(ownerUid, worldUid,
                        (int) Math.floor(x + ox), by, (int) Math.floor(z + oz));
                if (mat == null || mat.isSolid()) return true;
            }
        }
        return false;
    }

    /**
     * Region flags of the player's box at a position (0.6 wide, the given height tall); see
     * collectRegionFlags.
     */
    private static int collectFlagsInBox(UUID ownerUid, UUID worldUid, double x, double y, double z, double height) {
        return collectRegionFlags(ownerUid, worldUid,
                (int) Math.floor(x - 0.3), (int) Math.floor(x + 0.3 - 1.0E-7),
                (int) Math.floor(y), (int) Math.floor(y + height - 1.0E-7),
                (int) Math.floor(z - 0.3), (int) Math.floor(z + 0.3 - 1.0E-7));
    }

    /**
     * ORs the flags of every block in the inclusive bounds: 1 for a counted cobweb (as
     * findCobwebAlongPath counts it), 2 for a liquid or climbable block that carries the player
     * vertically, 4 for a block that cannot be resolved or a foreign stuck material.
     */
    private static int collectRegionFlags(UUID ownerUid, UUID worldUid,
                                          int minX, int maxX, int minY, int maxY, int minZ, int maxZ) {
        int flags = 0;
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    Material mat = blockMaterialAt(ownerUid, worldUid, x, y, z);
                    if (mat == null || isForeignStuckMaterial(mat)) {
                        flags |= 4;
                    } else if (mat == Material.COBWEB || LABELS[21].equals(mat.name())) {
                        if (!isWebAt(ownerUid, worldUid, x, y, z)) flags |= 1;
                    } else if (BlockUtils.isLiquid(mat) || mat == Material.LADDER || mat == Material.VINE
                            || mat == Material.SCAFFOLDING || mat == Material.TWISTING_VINES
                            || mat == Material.TWISTING_VINES_PLANT || mat == Material.WEEPING_VINES
                            || mat == Material.WEEPING_VINES_PLANT || mat == Material.CAVE_VINES
                            || mat == Material.CAVE_VINES_PLANT) {
                        flags |= 2;
                    }
                }
            }
        }
        return flags;
    }
}
