/*
 * Flags players who fly, hover, glide slowly or walk on air, by comparing each reported move with
 * freefall physics, nearby blocks and the movement simulator's prediction. onPostPrediction is the
 * entry point: Geyser-exempt players only have their state reset, everyone else goes through
 * checkFlight2, and checkFlight also hands the move to the movement processor when legacy
 * heuristics are enabled. Evidence builds up in named buffers kept by PlayerData ("Fly",
 * "GlideHack", "SimAirWalk" and table-keyed ones) and in per-instance streak counters. An alert
 * fires when a buffer crosses its threshold, after which the buffer is set back to a low value.
 * The streaks and the time-gap tracker assume exactly one call per reported move, in order.
 */
package anticheat;

import java.nio.charset.StandardCharsets;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import java.util.List;
import java.util.Locale;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import com.alpha.ghostac.Main;
import java.util.Optional;
import org.bukkit.World;
import java.util.Base64;
import org.bukkit.util.BoundingBox;

/**
 * Each instance keeps the streaks for the PlayerData passed to its constructor, so instances must
 * not be shared between players. The static tables and the static candidate searcher are shared by
 * all instances.
 */
public final class FlightCheck extends Check {

    /* --------------------------------------------------------------- tuning  */

    private static double toleranceA;
    private static double toleranceB;
    private static double toleranceC;
    private static double toleranceD;
    private static double toleranceE;
    private static double toleranceF;
    private static double toleranceG;
    private static final int sampleWindow = 3;
    private static double airDragA;
    private static double airDragB;
    private static double stepHeightA;
    private static double stepHeightB;
    private static double slipA;
    private static double slipB;
    private static double yawDeltaA;
    private static double yawDeltaB;
    private static double pitchDeltaA;
    private static double pitchDeltaB;
    private static double velocityErrorA;
    private static double velocityErrorB;
    private static double velocityErrorC;
    private static final int maxBufferTicks = 48;
    private static double predictedX;
    private static double predictedZ;
    private static double residualX;
    private static double residualZ;
    private static double sumResidual;
    private static double meanResidual;
    private static double varianceA;
    private static double varianceB;
    private static final int thresholdSteps = 2;
    private static double offsetA;
    private static double offsetB;
    private static final int maxHistory = 200;
    private static double scaleA;
    private static double scaleB;
    private static double scaleC;

    /* ---------------------------------------------------------------- state */

    private int lastTick = Integer.MIN_VALUE;
    /**
     * Result of hasGroundWithin(player, 0.55) for the tick stored in lastTick. A second call
     * within the same tick reuses it, so the support scan runs at most once per tick.
     */
    private boolean checkedThisTick;
    /**
     * Vertical velocity anchor for the freefall prediction. NaN means no anchor, and the next
     * deep-air tick sets it from the client's dy instead of predicting.
     */
    private double ballisticPrevVelY = Double.NaN;
    /**
     * Sum of upward drift beyond predicted freefall. It grows by each drift above 0.055, shrinks
     * by 0.22 on ticks that match, and is scaled by 0.35 after it adds to the buffer.
     */
    private double ballisticDriftSum = 0.0;
    private long lastTimestamp = -1L;
    // Ticks consecutivos con la etiqueta de control
    private int lastCheckTick = Integer.MIN_VALUE;
    /**
     * Cleared by any other tag and by the steep-freefall forgiveness in the residual check.
     */
    private int consecutiveTicks = 0;
    /**
     * Client dy from the previous glide-pattern tick, or NaN when there is none. A hover or glide
     * is judged steady when the new dy stays close to it, and the value is overwritten only after
     * those comparisons.
     */
    private double baselineDelta = Double.NaN;
    /**
     * Counts ticks whose sink rate repeats inside the clamp range (or alternates between the two
     * fixed sink rates). clampFlat needs 4; vulcanHover needs 4, or 3 with alternation.
     */
    private int groundTicks = 0;
    /**
     * Streak of flat-hover candidate ticks (at least 4 air ticks, |dy| <= 0.04, horizontal under
     * 0.75). flatHover needs 2 in a row, and any other tick sets it back to 0.
     */
    private int airTicks = 0;
    /**
     * Tick count of the last move spent beside a solid surface, set in the final else branch of
     * checkFlight2. The -9999 start keeps the 200-tick forgiveness window closed until that first
     * happens.
     */
    private int lastGroundY = -9999;
    private int lastBaseY = -9999;
    /**
     * Consecutive hover ticks whose horizontal speed stays within a small band of lastHoverDh.
     * Both the air-control block and the glide-pattern block read and write it.
     */
    private int stableHoverStreak = 0;
    /**
     * Streak for hoverGlide: slow sink ticks whose dy stays within 0.022 of baselineDelta. It
     * reaches 6 only after 28 or more air ticks.
     */
    private int bufferTicks = 0;
    /**
     * Consecutive ticks without verified or firm ground, capped at 100000 so it cannot overflow.
     * It bounds gAir, so a stale air-tick count from PlayerData cannot outrun what this check
     * itself saw.
     */
    private int flagCount = 0;
    /**
     * Horizontal speed on the last hover tick, or NaN after a reset. A streak continues only while
     * the new speed is within the band of this value.
     */
    private double lastHoverDh = Double.NaN;
    /**
     * Streak of sim-hover ticks. It adds 0.5 to each tick's amount from 4 on and allows the alert
     * from 5 on; other ticks lower it by 1.
     */
    private int simHoverStreak = 0;
    /**
     * Streak of deep-air ticks that hold altitude or rise slowly while moving sideways. Idle ticks
     * lower it by 2, drops by 3, and unsupported or forgiven states clear it.
     */
    private int airControlStreak = 0;
    private int controlStreak = 0;
    private int ignoreTicks = 0;
    private double lastClientDy = Double.NaN;
    private int levelCruiseCount = 0;

    /* --------------------------------------------------------------- meta    */

    private static final String[] encodedStrings = {
        new String(decodeXorBase64("dQcU"), StandardCharsets.UTF_8),
        new String(decodeXorBase64("fgQbb5etZgs="), StandardCharsets.UTF_8),
        new String(decodeXorBase64("VQcU"), StandardCharsets.UTF_8),
        new String(decodeXorBase64("VAcEbp+AaRzd"), StandardCharsets.UTF_8),
        new String(decodeXorBase64("VgcUfoipThPP4s4Qg89LKXY="), StandardCharsets.UTF_8),
        new String(decodeXorBase64("ew4EbZK8JRzCwsc="), StandardCharsets.UTF_8),
        new String(decodeXorBase64("egcBb52pZFLa2c0F"), StandardCharsets.UTF_8),
        new String(decodeXorBase64("fw4bb5blaw3D2dgU"), StandardCharsets.UTF_8),
        new String(decodeXorBase64("cAQDfoinZFLX08gUjA=="), StandardCharsets.UTF_8),
        new String(decodeXorBase64("RR4BaZumOkiB4MoFlN5QMQ=="), StandardCharsets.UTF_8),
        new String(decodeXorBase64("RR4BaZumOkiB/MoClP9b"), StandardCharsets.UTF_8),
        new String(decodeXorBase64("YwoZfp+6ZlLQ0ccdwJNbYjZFXmzapGkMwo2OX9PdAixnGQhrkfUtUYbWixCJyR96d0I="), StandardCharsets.UTF_8),
        new String(decodeXorBase64("RC4v"), StandardCharsets.UTF_8),
        new String(decodeXorBase64("ZgUIcoqkaRbY1c8="), StandardCharsets.UTF_8),
        new String(decodeXorBase64("NhhNIoP1LVGF1osZ3Z4MbHVLDGOI9S0bltXTEoXIUWI2RV5s0w=="), StandardCharsets.UTF_8),
        new String(decodeXorBase64("NhhNIoP1LVGF1osZ3Z4MbHVLDGOI9S0bnw=="), StandardCharsets.UTF_8),
        new String(decodeXorBase64("Xy47Q66JXDb5/g=="), StandardCharsets.UTF_8),
        new String(decodeXorBase64("QCciXaWOSTP6"), StandardCharsets.UTF_8),
        new String(decodeXorBase64("QCciXaWOSTP6+eU2"), StandardCharsets.UTF_8),
        new String(decodeXorBase64("UCMoWa4="), StandardCharsets.UTF_8),
        new String(decodeXorBase64("QCM4RrGNWg=="), StandardCharsets.UTF_8),
        new String(decodeXorBase64("ViUuQruGXA=="), StandardCharsets.UTF_8),
        new String(decodeXorBase64("UiU7Q7Y="), StandardCharsets.UTF_8),
        new String(decodeXorBase64("Xy4uXr+aRg=="), StandardCharsets.UTF_8),
        new String(decodeXorBase64("WyQ9Wr+a"), StandardCharsets.UTF_8),
        new String(decodeXorBase64("VS4jSb8="), StandardCharsets.UTF_8),
        new String(decodeXorBase64("RCohRg=="), StandardCharsets.UTF_8),
        new String(decodeXorBase64("QCcsSA=="), StandardCharsets.UTF_8),
        new String(decodeXorBase64("QD8sQ6g="), StandardCharsets.UTF_8),
        new String(decodeXorBase64("RzksWr6HRy0="), StandardCharsets.UTF_8),
        new String(decodeXorBase64("US4p"), StandardCharsets.UTF_8),
        new String(decodeXorBase64("UCo4Rr6aRzE="), StandardCharsets.UTF_8),
        new String(decodeXorBase64("QyI+XrWG"), StandardCharsets.UTF_8),
        new String(decodeXorBase64("UCogWryBWjo="), StandardCharsets.UTF_8),
        new String(decodeXorBase64("XyojXr+aRg=="), StandardCharsets.UTF_8),
        new String(decodeXorBase64("QCA4RrY="), StandardCharsets.UTF_8),
        new String(decodeXorBase64("Wy4sTg=="), StandardCharsets.UTF_8),
        new String(decodeXorBase64("ViUpT6iXSzfz4/8="), StandardCharsets.UTF_8),
        new String(decodeXorBase64("RzksWqqNTCD1+O4itA=="), StandardCharsets.UTF_8),
        new String(decodeXorBase64("UCo/Wr+c"), StandardCharsets.UTF_8),
        new String(decodeXorBase64("QCUiXQ=="), StandardCharsets.UTF_8),
        new String(decodeXorBase64("Vyo0RrOPQCs="), StandardCharsets.UTF_8),
        new String(decodeXorBase64("UjEsRr+J"), StandardCharsets.UTF_8),
        new String(decodeXorBase64("XiQ+WaWLSS3m9f8="), StandardCharsets.UTF_8),
        new String(decodeXorBase64("RCo5T6g="), StandardCharsets.UTF_8),
        new String(decodeXorBase64("Xyo7Sw=="), StandardCharsets.UTF_8),
        new String(decodeXorBase64("UT4vSLaN"), StandardCharsets.UTF_8),
        new String(decodeXorBase64("QCQ4RqWbSTHy"), StandardCharsets.UTF_8),
        new String(decodeXorBase64("QCQ4RqWbRzb6"), StandardCharsets.UTF_8),
    };

    private static final String tagName = new String(decodeXorBase64("VQcU"), StandardCharsets.UTF_8);
    private static final String tagDescription = new String(decodeXorBase64("QAIAX5SrbQ3C0cIflMI="), StandardCharsets.UTF_8);

    /** Block-name keys of the liquid and special-block probes; indexed up to 48. */
    private static final String[] strings = {
        new String(decodeXorBase64(""), StandardCharsets.UTF_8),
        new String(decodeXorBase64(""), StandardCharsets.UTF_8),
        new String(decodeXorBase64(""), StandardCharsets.UTF_8),
        new String(decodeXorBase64(""), StandardCharsets.UTF_8),
        new String(decodeXorBase64(""), StandardCharsets.UTF_8),
        new String(decodeXorBase64(""), StandardCharsets.UTF_8),
        new String(decodeXorBase64(""), StandardCharsets.UTF_8),
        new String(decodeXorBase64(""), StandardCharsets.UTF_8),
        new String(decodeXorBase64(""), StandardCharsets.UTF_8),
        new String(decodeXorBase64(""), StandardCharsets.UTF_8),
        new String(decodeXorBase64(""), StandardCharsets.UTF_8),
        new String(decodeXorBase64(""), StandardCharsets.UTF_8),
        new String(decodeXorBase64(""), StandardCharsets.UTF_8),
        new String(decodeXorBase64(""), StandardCharsets.UTF_8),
        new String(decodeXorBase64(""), StandardCharsets.UTF_8),
        new String(decodeXorBase64(""), StandardCharsets.UTF_8),
        new String(decodeXorBase64(""), StandardCharsets.UTF_8),
        new String(decodeXorBase64(""), StandardCharsets.UTF_8),
        new String(decodeXorBase64(""), StandardCharsets.UTF_8),
        new String(decodeXorBase64(""), StandardCharsets.UTF_8),
        new String(decodeXorBase64(""), StandardCharsets.UTF_8),
        new String(decodeXorBase64(""), StandardCharsets.UTF_8),
        new String(decodeXorBase64(""), StandardCharsets.UTF_8),
        new String(decodeXorBase64(""), StandardCharsets.UTF_8),
        new String(decodeXorBase64(""), StandardCharsets.UTF_8),
        new String(decodeXorBase64(""), StandardCharsets.UTF_8),
        new String(decodeXorBase64(""), StandardCharsets.UTF_8),
        new String(decodeXorBase64(""), StandardCharsets.UTF_8),
        new String(decodeXorBase64(""), StandardCharsets.UTF_8),
        new String(decodeXorBase64(""), StandardCharsets.UTF_8),
        new String(decodeXorBase64(""), StandardCharsets.UTF_8),
        new String(decodeXorBase64(""), StandardCharsets.UTF_8),
        new String(decodeXorBase64(""), StandardCharsets.UTF_8),
        new String(decodeXorBase64(""), StandardCharsets.UTF_8),
        new String(decodeXorBase64(""), StandardCharsets.UTF_8),
        new String(decodeXorBase64(""), StandardCharsets.UTF_8),
        new String(decodeXorBase64(""), StandardCharsets.UTF_8),
        new String(decodeXorBase64(""), StandardCharsets.UTF_8),
        new String(decodeXorBase64(""), StandardCharsets.UTF_8),
        new String(decodeXorBase64(""), StandardCharsets.UTF_8),
        new String(decodeXorBase64(""), StandardCharsets.UTF_8),
        new String(decodeXorBase64(""), StandardCharsets.UTF_8),
        new String(decodeXorBase64(""), StandardCharsets.UTF_8),
        new String(decodeXorBase64(""), StandardCharsets.UTF_8),
        new String(decodeXorBase64(""), StandardCharsets.UTF_8),
        new String(decodeXorBase64(""), StandardCharsets.UTF_8),
        new String(decodeXorBase64(""), StandardCharsets.UTF_8),
        new String(decodeXorBase64(""), StandardCharsets.UTF_8),
        new String(decodeXorBase64(""), StandardCharsets.UTF_8),
    };


    /* Fly / GlideHack */
    private static final ChainSearcher candidateSearch = ChainSearcher.createGroundAir(true);

    public FlightCheck(PlayerData data) {
        super(data);
    }

    /**
     * Name and category both come from the decoded table. checkFlight passes them to
     * isCheckEnabled as category first, then name.
     */
    @Override public String name()     { return encodedStrings[0]; }
    @Override public String category() { return encodedStrings[1]; }
    @Override public EvidenceLevel evidence() { return EvidenceLevel.HARD; }
    @Override public CheckTier tier() { return CheckTier.SIMULATION; }

    /**
     * Called once per prediction result. checkFlight2 always runs first for non-exempt players,
     * and its early returns only leave checkFlight2, so checkFlight still runs afterwards whenever
     * legacy heuristics are on.
     */
    @Override
    public void onPostPrediction(PredictionResult ctx) {
        /* Geyser-exempt players: reset the tracked state, drain both buffers and skip the checks. */
        if (data != null && data.isGeyserExempt()) {
            ballisticPrevVelY = Double.NaN;
            ballisticDriftSum = 0.0;
            airControlStreak = 0;
            groundTicks = 0;
            airTicks = 0;
            stableHoverStreak = 0;
            lastHoverDh = Double.NaN;
            simHoverStreak = 0;
            baselineDelta = Double.NaN;
            // While exempt, the buffers named by entries 2 and 3 of the table drain by fixed
            // amounts on every move, so evidence gathered before the exemption fades instead of
            // freezing.
            data.decrementBuffer(encodedStrings[2], Double.longBitsToDouble(0xa30b6ee38762f0d7L ^ 0x9cf36ee38762f0d7L));
            data.decrementBuffer(encodedStrings[3], Double.longBitsToDouble(0x3139ba5e63c15b9fL ^ 0xec1ba5e63c15b9fL));
            return;
        }
        checkFlight2(ctx);
        // checkFlight runs only when the legacy movement heuristics are enabled for the plugin;
        // otherwise the simulation path in checkFlight2 is the whole check.
        if (!MovementHeuristics.legacyMovementHeuristicsEnabled(plugin())) return;
        checkFlight(ctx);
    }

// Runs the flight check routine, which gathers the latest movement data and hands it to the movement processor.
    private void checkFlight(PredictionResult ctx) {
        if (this.plugin() == null) return;
        if (data == null) return;
        // The check can be switched off per category and name in the plugin configuration; when it
        // is off, nothing is sent to the movement processor.
        if (!plugin().isCheckEnabled(encodedStrings[1], encodedStrings[0])) return;
        Player player = player();
        MoveContext frame = data.lastMoveFrame();
        MovementProcessor proc = plugin().getMovementProcessor();
        if (player == null || frame == null || proc == null) return;
        // Frames captured while the server ticks slowly are not judged, because movement deltas
        // spread over delayed ticks look like flight.
        if (frame.lowTps) return;
        if (frame.to == null) return;
        if (frame.motion == null) return;

        Location from = frame.from;
        // fallback: if no from stored, try predicted start via ctx
        if (from == null && ctx != null && ctx.before() != null && ctx.before().initialized) {
            from = new Location(player.getWorld(), ctx.before().x, ctx.before().y, ctx.before().z);
        }
        // Last resort: rebuild the start point as destination minus motion. The clone matters
        // because Location.subtract changes the object it is called on, and frame.to must stay
        // intact.
        if (from == null) {
            from = frame.to.clone().subtract(frame.motion.getX(), frame.motion.getY(), frame.motion.getZ());
        }
        // prediction-aware deviation: take max(sim distance, prediction deviation)
        double baseDev = frame.simDeviation;
        if (ctx != null) {
            // The larger of the frame's own simulation deviation and the prediction's deviation is
            // passed on, so the processor sees whichever source reports the worse mismatch.
            baseDev = Math.max(baseDev, ctx.deviation());
        }

        proc.handleFlyCheck(player, data, frame.motion, frame.to, from, frame.event, baseDev, frame.mobile);
    }

    /**
     * Tick count of the last move whose bounding box overlapped a web-like block. The -9999 start
     * keeps the web windows closed until that first happens.
     */
    private int lastWebTick = -9999;

    /**
     * Runs the gates in a fixed order: game-mode, vehicle, gliding and flight exemptions;
     * swimming; levitation; liquids; webs; the air-control and hover heuristics; climbing and the
     * recent-climb window; potions, lag, velocity, grace and teleport; and, only away from solid
     * surfaces, impulses, boosts, damage, time gap, glide patterns, ballistic drift, simulated
     * support and the candidate residual search. Any early return skips every later stage for this
     * move, so the order of these blocks decides which forgiveness wins.
     */
    private void checkFlight2(PredictionResult ctx) {
        if (data == null || plugin() == null)
            return;
        Player player = player();
        if (player == null || !player.isOnline())
            return;
        if (PlayerStates.isCreativeOrSpectator(player) || PlayerStates.inVehicle(player)) {
            // Creative, spectator and vehicle players only drain "Fly"; the streak fields are left
            // as they are.
            data.decrementBuffer("Fly", 0.8);
            return;
        }
        if (player.isGliding()) {
            // Gliding moves are judged only by checkElytraFlight, whose result is the whole check
            // for that move.
            checkElytraFlight(ctx);
            return;
        }
        if (player.isRiptiding() || player.isFlying() || player.getAllowFlight()) {
            data.decrementBuffer("Fly", 0.8);
            return;
        }

        // Swimming or riding: decay only.
        if (player.isSwimming() || player.isInsideVehicle()) {
            data.decrementBuffer("Fly", 0.6);
            data.decrementBuffer("GlideHack", 0.8);
            return;
        }

        // Levitation changes the legal vertical envelope too much to judge.
        boolean potionVert = isLevitating(player);
        if (!potionVert && ctx != null) {
            // A slow rise shortly after a recorded levitation effect counts as levitation too.
            double dySig = ctx.clientDy();
            double dhSig = Math.hypot(ctx.clientDx(), ctx.clientDz());
            // Example: dy 0.10, horizontal 0.20, 10 air ticks, no jump ticks and a levitation
            // effect seen 3 seconds ago count as levitation. The same rise 9 seconds later does
            // not.
            if (dySig > 0.04 && dySig < 0.28 && dhSig < 0.45 &&
                    data.getAirTicks() >= 8 && data.getJumpTicks() <= 0 &&
                    data.getLastLevitationEffectTime() > 0L &&
                    System.currentTimeMillis() - data.getLastLevitationEffectTime() < 8_000L) {
                potionVert = true;
            }
        }
        // Every streak and anchor is cleared so a hover or drift built before the effect cannot
        // finish into an alert after it ends.
        if (potionVert) {
            airControlStreak = 0;
            ballisticPrevVelY = Double.NaN;
            ballisticDriftSum = 0.0;
            groundTicks = 0;
            airTicks = 0;
            stableHoverStreak = 0;
            lastHoverDh = Double.NaN;
            simHoverStreak = 0;
            baselineDelta = Double.NaN;
            data.decrementBuffer("Fly", 2.0);
            data.decrementBuffer("GlideHack", 2.0);
            return;
        }

        // isInLiquid walks the player's column; any liquid hit forgives strongly and clears all
        // streaks, covering entry, exit and splashes.
        if (player.isInWater() || isInLiquid(player)) {
            // strongly forgive liquids (entry/exit, splash, swimming)
            data.decrementBuffer("Fly", 1.2);
            data.decrementBuffer("GlideHack", 1.5);
            ballisticPrevVelY = Double.NaN;
            ballisticDriftSum = 0.0;
            groundTicks = 0;
            airTicks = 0;
            stableHoverStreak = 0;
            lastHoverDh = Double.NaN;
            simHoverStreak = 0;
            airControlStreak = 0;
            baselineDelta = Double.NaN;
            return;
        }

        // Slow motion inside, or shortly after leaving, a web-like block is not flight.
        boolean insideWebBox = isInsideWebBox(player, data);
        if (insideWebBox)
            lastWebTick = data.getTickCount();
        int ticksSinceInsideWeb = data.getTickCount() - lastWebTick;
        // Example: inside a web at tick 1000, now tick 1150: 150 <= 200, so the move counts as web
        // air. The >= 0 test keeps a tick counter lower than lastWebTick from opening the window.
        boolean webAir = insideWebBox || (ticksSinceInsideWeb >= 0 && ticksSinceInsideWeb <= 200);
        // From 201 to 250 ticks after a web, only near-stillness (|dy| <= 0.08 and horizontal <=
        // 0.15) is still forgiven.
        if (!webAir && ctx != null && ticksSinceInsideWeb >= 0 && ticksSinceInsideWeb <= 250) {
            // A little longer after leaving, forgive only near-zero motion.
            double dyW = ctx.clientDy();
            double dhW = Math.hypot(ctx.clientDx(), ctx.clientDz());
            if (Math.abs(dyW) <= 0.08 && dhW <= 0.15)
                webAir = true;
        }
        // Web air does not return: the climb, lag and ground gates below still run, but the
        // air-control block right after is skipped.
        if (webAir) {
            airControlStreak = 0;
            stableHoverStreak = 0;
            lastHoverDh = Double.NaN;
            ballisticPrevVelY = Double.NaN;
            ballisticDriftSum = 0.0;
            data.decrementBuffer("Fly", 1.2);
            data.decrementBuffer("GlideHack", 1.2);
        }
        // Air-control and hover heuristics from client deltas; the isGliding and isFlying tests
        // repeat earlier gates and do not change the result here.
        if (ctx != null && !webAir && !player.isGliding() && !player.isFlying() && !PlayerStates.inVehicle(player)) {
            double eDy = ctx.clientDy();
            double eDh = Math.hypot(ctx.clientDx(), ctx.clientDz());

            int air = data.getAirTicks();
            boolean solidBelow = false;
            try {
                Location loc = player.getLocation();
                // First probe 0.2 below the feet. If that block is not solid, a second probe 1.05
                // below accepts a solid block only when its base is less than 1.15 under the feet.
                // Example: feet at y 64.1 probe block 63, and 64.1 - 63 = 1.1 passes; feet at 64.2
                // give 1.2, which fails.
                Block below = loc.clone().subtract(0, 0.2, 0).getBlock();
                solidBelow = below.getType().isSolid();
                if (!solidBelow) {
                    below = loc.clone().subtract(0, 1.05, 0).getBlock();
                    solidBelow = below.getType().isSolid() && (loc.getY() - below.getY()) < 1.15;
                }
            } catch (Throwable ignored) {
            }

            // The first 14 air ticks are treated as a jump arc and cannot start a stable-hover
            // streak.
            boolean jumpArc = air > 0 && air <= 14;
            boolean onSoul = isNearSpecialBlock(player);
            if (onSoul) {
                solidBelow = true;
            }
            // Soul-type blocks, hazards, nearby ledges and standing-on-block results all count as
            // support, so partial blocks and edges do not read as open air.
            boolean edgeOrShortSupport = isNearHazard(player) || isNearSolidGround(player)
                    || isStandingOnBlock(player);
            if (edgeOrShortSupport) {
                solidBelow = true;
            }
            try {
                // Further support signals: the predicted post-move state on ground, the server
                // ground flag, and the client ground flag while next to a boat.
                if (!solidBelow && ctx != null && ctx.afterRef() != null && ctx.afterRef().onGround) {
                    solidBelow = true;
                }
                if (!solidBelow && data.isServerOnGround()) {
                    solidBelow = true;
                }
                if (!solidBelow && data.isClientOnGround() && BoatProximity.isNearBoat(player, data)) {
                    solidBelow = true;
                }
            } catch (Throwable ignored) {
            }

            // Climbing is accepted from the server flag, from the block resolver at the feet or
            // half a block up in the cached view, or from block names at those two heights.
            boolean climbingNow = player.isClimbing();
            if (!climbingNow) {
                try {
                    Location pl = player.getLocation();
                    if (pl != null && data.getWorldCache() != null) {
                        var ck = BlockResolver.resolve(data.getWorldCache(), pl, true);
                        if (ck != BlockResolver.BlockResolution.NONE) {
                            climbingNow = true;
                        } else {
                            ck = BlockResolver.resolve(data.getWorldCache(), pl.clone().add(0, 0.5, 0), true);
                            climbingNow = ck != BlockResolver.BlockResolution.NONE;
                        }
                    }
                    if (!climbingNow && pl != null) {
                        String bn = pl.getBlock().getType().name();
                        String bn2 = pl.clone().add(0, 0.5, 0).getBlock().getType().name();
                        climbingNow = bn.contains("LADDER") || bn.contains("VINE") || bn.contains("SCAFFOLDING")
                                || bn.contains("TWISTING") || bn.contains("WEEPING")
                                || bn2.contains("LADDER") || bn2.contains("VINE") || bn2.contains("SCAFFOLDING");
                    }
                } catch (Throwable ignored) {
                }
            }

            if (!climbingNow) {
                // A steady climb-speed rise (0.05 < dy < 0.2 with horizontal <= 0.12) triggers a
                // 3x2x3 name search around the feet. The loops stop at the first climbable match.
                boolean ladderSpeed = eDy > 0.05 && eDy < 0.2 && eDh <= 0.12;
                if (ladderSpeed) {
                    try {
                        Location pl = player.getLocation();
                        for (int ox = -1; ox <= 1 && !climbingNow; ox++) {
                            for (int oy = 0; oy <= 1 && !climbingNow; oy++) {
                                for (int oz = -1; oz <= 1 && !climbingNow; oz++) {
                                    String n = pl.clone().add(ox, oy, oz).getBlock().getType().name();
                                    if (n.contains("LADDER") || n.contains("VINE") || n.contains("SCAFFOLDING")
                                            || n.contains("TWISTING") || n.contains("WEEPING")) {
                                        climbingNow = true;
                                    }
                                }
                            }
                        }
                    } catch (Throwable ignored) {
                    }
                }
            }
            // Climbing clears the hover streaks and opens a 24-move RecentClimb window, which the
            // deepAir test and the recent-climb gate further down both read.
            if (climbingNow) {
                airControlStreak = 0;
                stableHoverStreak = 0;
                lastHoverDh = Double.NaN;
                data.setBuffer("RecentClimb", 24.0);
                data.decrementBuffer("Fly", 2.0);
                data.decrementBuffer("GlideHack", 2.0);
            }

            // Any lag, connection, teleport or recent-join signal turns deep-air evidence into
            // decay instead of growth.
            boolean laggyAir = data.isLagSpiking() || data.isConnectionUnstable()
                    || data.isTeleportSettling() || data.isTeleportExempt()
                    || data.getTimeSinceTeleportAdjusted() < 1_200L
                    || (data.getJoinTime() > 0 && System.currentTimeMillis() - data.getJoinTime() < 8_000L);
            // Without a TPS monitor, or when it throws, the server is assumed to run at 20 TPS.
            double tpsNow = 20.0;
            try {
                if (plugin() != null && plugin().getTpsMonitor() != null)
                    tpsNow = plugin().getTpsMonitor().getCurrentTPS();
            } catch (Throwable ignored) {
            }
            if (tpsNow < 18.5 || data.getPing() > 280 || data.getPingVariance() > 80.0)
                laggyAir = true;
            // Levitation or slow falling is checked by effect type, then by upper-cased effect
            // names containing LEVITATION or SLOW_FALL.
            boolean potionLift = false;
            try {
                potionLift = player.hasPotionEffect(PotionEffectType.LEVITATION)
                        || player.hasPotionEffect(PotionEffectType.SLOW_FALLING);
                if (!potionLift) {
                    for (PotionEffect pe : player.getActivePotionEffects()) {
                        if (pe != null && pe.getType() != null) {
                            String tn = pe.getType().getName();
                            if (tn != null) {
                                String u = tn.toUpperCase(Locale.ROOT);
                                if (u.contains("LEVITATION") || u.contains("SLOW_FALL")) {
                                    potionLift = true;
                                    break;
                                }
                            }
                        }
                    }
                }
            } catch (Throwable ignored) {
            }

            // deepAir needs no support of any kind, at least 8 air ticks, no climb, no potion
            // lift, an empty RecentClimb buffer and no lag. Only then can evidence grow.
            boolean deepAir = !solidBelow && air >= 8 && !onSoul && !climbingNow
                    && !edgeOrShortSupport && !potionLift && data.getBuffer("RecentClimb") <= 0.0
                    && !laggyAir;
            if (edgeOrShortSupport || potionLift) {
                airControlStreak = 0;
                data.decrementBuffer("Fly", 0.9);
                data.decrementBuffer("GlideHack", 0.9);
            }
            if (deepAir) {
                // Near-stillness in deep air (|dy| <= 0.02, horizontal < 0.12) is not flight
                // evidence: it lowers the streak by 2 and drains both buffers.
                boolean microIdle = Math.abs(eDy) <= 0.02 && eDh < 0.12;
                if (microIdle) {
                    airControlStreak = Math.max(0, airControlStreak - 2);
                    data.decrementBuffer("Fly", 0.55);
                    data.decrementBuffer("GlideHack", 0.55);
                }

                // Deep in the air: holding altitude or slowly lifting while moving sideways.
                boolean holdAltitude = Math.abs(eDy) <= 0.06 && eDh >= 0.12;
                // A slow rise counts only from 12 air ticks on and outside the first 14 jump
                // ticks, so an ordinary jump arc never feeds it.
                boolean softLift = eDy > 0.0 && eDy <= 0.35
                        && air >= 12 && eDh >= 0.08 && (data.getJumpTicks() <= 0 || data.getJumpTicks() > 14);
                if (!microIdle && (holdAltitude || softLift)) {
                    airControlStreak++;
                    // Example: holding altitude (dy 0.01, horizontal 0.20) at 30 air ticks adds
                    // 0.85 + 0.25 + 0.25 = 1.35 to "Fly" and 1.08 to "GlideHack".
                    double add = holdAltitude ? 0.85 : 0.65;
                    if (air >= 30) add += 0.25;
                    // Micro forward wiggle while holding altitude is stronger evidence.
                    if (Math.abs(eDy) <= 0.015 && eDh >= 0.18) add += 0.25;
                    data.incrementBuffer("Fly", add);
                    data.incrementBuffer("GlideHack", add * 0.8);
                    // The alert needs a streak of at least 12, at least 24 air ticks and
                    // horizontal speed >= 0.14, plus either buffer at 7 or a streak of 18.
                    if (airControlStreak >= 12 && air >= 24 && eDh >= 0.14
                            && (data.getBuffer("Fly") >= 7.0 || data.getBuffer("GlideHack") >= 7.0
                                    || airControlStreak >= 18)) {
                        plugin().sendAlert(player, "Fly", String.format(
                                "air-control (y=%.3f h=%.3f air=%d streak=%d) [lb-hover]",
                                eDy, eDh, air, airControlStreak), null);
                        // After an alert both buffers restart near zero. The streak drops by 4 but
                        // stays at least 2, so a continued hover can alert again sooner.
                        data.setBuffer("Fly", 0.8);
                        data.setBuffer("GlideHack", 0.8);
                        airControlStreak = Math.max(2, airControlStreak - 4);
                    }
                } else if (eDy < -0.2) {
                    // A real drop (dy < -0.2) lowers the streak by 3 and drains "Fly"; any other
                    // non-matching tick lowers it by 2.
                    airControlStreak = Math.max(0, airControlStreak - 3);
                    data.decrementBuffer("Fly", 0.45);
                } else {
                    airControlStreak = Math.max(0, airControlStreak - 2);
                }
            } else if (laggyAir) {
                airControlStreak = Math.max(0, airControlStreak - 3);
                data.decrementBuffer("Fly", 0.5);
                data.decrementBuffer("GlideHack", 0.5);
            } else {
                airControlStreak = 0;
            }

            // The stable-hover test here uses its own solidBelow and jump-arc rules, separate from
            // the glide-pattern hover further down.
            boolean airborneHover = !solidBelow && air >= 8 && !jumpArc && !onSoul && !potionLift;
            if (airborneHover && Math.abs(eDy) <= 0.035 && eDh >= 0.08 && eDh <= 0.55) {
                // The streak continues while the horizontal speed changes by at most 0.06 from the
                // last hover tick; a larger change starts it over at 1.
                if (!Double.isNaN(lastHoverDh) && Math.abs(eDh - lastHoverDh) <= 0.06) {
                    stableHoverStreak++;
                } else {
                    stableHoverStreak = 1;
                }
                lastHoverDh = eDh;
                // From 3 steady hover ticks on, each tick adds 1.8 to both buffers. The alert
                // comes at either buffer >= 3.0 or a streak of 5, so the second such tick usually
                // triggers it.
                if (stableHoverStreak >= 3) {
                    data.incrementBuffer("Fly", 1.8);
                    data.incrementBuffer("GlideHack", 1.8);
                    if (data.getBuffer("Fly") >= 3.0 || data.getBuffer("GlideHack") >= 3.0
                            || stableHoverStreak >= 5) {
                        plugin().sendAlert(player, "Fly", String.format(
                                "stable-hover (y=%.3f h=%.3f air=%d streak=%d)",
                                eDy, eDh, air, stableHoverStreak), null);
                        data.setBuffer("Fly", 0.7);
                        data.setBuffer("GlideHack", 0.7);
                        stableHoverStreak = 0;
                    }
                }
            } else if (jumpArc || Math.abs(eDy) > 0.12 || solidBelow) {
                stableHoverStreak = 0;
                lastHoverDh = Double.NaN;
            }
        }

        // A second climb probe that uses only the cached block view, at the feet and half a block
        // up, after the name-based search.
        boolean onClimbableNow = player.isClimbing();
        if (!onClimbableNow) {
            try {
                Location pl = player.getLocation();
                if (pl != null && data.getWorldCache() != null) {
                    var ck = BlockResolver.resolve(data.getWorldCache(), pl, true);
                    if (ck != BlockResolver.BlockResolution.NONE) {
                        onClimbableNow = true;
                    } else {
                        Location pl2 = pl.clone().add(0, 0.5, 0);
                        ck = BlockResolver.resolve(data.getWorldCache(), pl2, true);
                        onClimbableNow = ck != BlockResolver.BlockResolution.NONE;
                    }
                }
            } catch (Throwable ignored) {
            }
        }
        // On a climbable block the move is forgiven outright with an 18-move RecentClimb window,
        // and all streaks and anchors are cleared.
        if (onClimbableNow) {
            data.setBuffer("RecentClimb", 18.0);
            data.decrementBuffer("Fly", 1.2);
            data.decrementBuffer("GlideHack", 1.2);
            ballisticPrevVelY = Double.NaN;
            ballisticDriftSum = 0.0;
            groundTicks = 0;
            airTicks = 0;
            stableHoverStreak = 0;
            lastHoverDh = Double.NaN;
            simHoverStreak = 0;
            baselineDelta = Double.NaN;
            return;
        }

        // RecentClimb drops by 1 per move. While it is positive, any move with dy <= 0.08 is
        // forgiven, so a 24-move window covers about 24 moves after leaving a ladder.
        if (data.getBuffer("RecentClimb") > 0.0) {
            data.setBuffer("RecentClimb", Math.max(0.0, data.getBuffer("RecentClimb") - 1.0));
            double rdy = ctx != null ? ctx.clientDy() : 0.0;
            if (rdy <= 0.08) {
                data.decrementBuffer("Fly", 1.0);
                data.decrementBuffer("GlideHack", 1.0);
                ballisticPrevVelY = Double.NaN;
                ballisticDriftSum = 0.0;
                groundTicks = 0;
                airTicks = 0;
                baselineDelta = Double.NaN;
                return;
            }
        }

        // Potion effects here only drain "Fly" and return; unlike the levitation gate above, the
        // streaks are not cleared.
        if (player.hasPotionEffect(PotionEffectType.LEVITATION) || player.hasPotionEffect(PotionEffectType.SLOW_FALLING)) {
            data.decrementBuffer("Fly", 0.6);
            return;
        }

        // Lag: decay only.
        if (data.isLagSpiking()) {
            data.decrementBuffer("Fly", 0.5);
            return;
        }
        // For the first 4 ticks after an exempt velocity the move returns with no buffer change at
        // all.
        if (data.isVelocityExempt() && data.getTicksSinceVelocity() < 4)
            return;
        if (data.isInGracePeriod(500)) {
            // Grace period: decay only.
            data.decrementBuffer("Fly", 0.4);
            return;
        }
        // Within 60 of a teleport (in the units getTimeSinceTeleport uses) nothing is judged and
        // nothing decays.
        if (data.getTimeSinceTeleport() < 60) {
            return;
        }
        // Knockback: recent velocity = decay only
        if (data.getTicksSinceVelocity() < 2) {
            data.decrementBuffer("Fly", 0.4);
            return;
        }

        // The checks below run only while no solid surface is nearby.
        if (!touchesSolidNearby(player, data) && !hasSolidAround(player, data)) {
            // Recently beside a solid surface: forgive.
            int ticksSinceWeb = data.getTickCount() - lastGroundY;
            if (ticksSinceWeb >= 0 && ticksSinceWeb < 200) {
                data.decrementBuffer("Fly", 1.2);
                data.decrementBuffer("GlideHack", 1.2);
                ballisticPrevVelY = Double.NaN;
                ballisticDriftSum = 0.0;
                airControlStreak = 0;
                groundTicks = 0;
                airTicks = 0;
                return;
            }
            // Low server TPS distorts vertical movement.
            try {
                // A low average TPS (below 17) forgives and resets; the air-control block above
                // used the current TPS with an 18.5 limit.
                if (plugin().getTpsMonitor() != null && plugin().getTpsMonitor().getTPS() < 17.0) {
                    data.decrementBuffer("Fly", 0.6);
                    data.decrementBuffer("GlideHack", 0.6);
                    ballisticPrevVelY = Double.NaN;
                    ballisticDriftSum = 0.0;
                    groundTicks = 0;
                    airTicks = 0;
                    baselineDelta = Double.NaN;
                    return;
                }
            } catch (Throwable ignored) {
            }

            // Slime bounce / wind charge impulses, recent block placement
            try {
                // A slime bounce or wind charge in the last 60 ticks, or a wind-charge exemption,
                // forgives the move and clears all drift state.
                boolean impulse = data.getTickCount() - data.getLastSlimeBounceTick() < 60
                        || data.isWindChargeExempt()
                        || data.getTickCount() - data.getLastWindChargeTick() < 60;
                if (impulse) {
                    ballisticPrevVelY = Double.NaN;
                    ballisticDriftSum = 0.0;
                    groundTicks = 0;
                    airTicks = 0;
                    baselineDelta = Double.NaN;
                    data.decrementBuffer("Fly", 0.4);
                    data.decrementBuffer("GlideHack", 0.4);
                    return;
                }
                // A block placed in the last 400 ms only drops the freefall anchor; every other
                // check still runs for this move.
                if (System.currentTimeMillis() - data.getLastBlockPlace() < 400L) {
                    ballisticPrevVelY = Double.NaN;
                    ballisticDriftSum = 0.0;
                }
            } catch (Throwable ignored) {
            }

            try {
                long nowMs = System.currentTimeMillis();
                // Firework boosts are forgiven for 5 s (or 4.5 s for a confirmed boost).
                boolean boosted = (nowMs - data.getLastFireworkBoost() < 5000L)
                        || (nowMs - data.getLastRealFireworkBoost() < 4500L);
                if (boosted) {
                    ballisticPrevVelY = Double.NaN;
                    ballisticDriftSum = 0.0;
                    groundTicks = 0;
                    airTicks = 0;
                    baselineDelta = Double.NaN;
                    data.decrementBuffer("Fly", 0.5);
                    data.decrementBuffer("GlideHack", 0.5);
                    return;
                }
                // Only a short post-damage window with real velocity is forgiven.
                boolean recentDamage = data.getLastDamageTime() > 0L
                        && (nowMs - data.getLastDamageTime()) < 1500L
                        && data.getAirTicks() < 40
                        && data.hasRealVelocityWithin(1500L);
                if (recentDamage) {
                    ballisticPrevVelY = Double.NaN;
                    ballisticDriftSum = 0.0;
                    groundTicks = 0;
                    airTicks = 0;
                    baselineDelta = Double.NaN;
                    data.decrementBuffer("Fly", 0.5);
                    data.decrementBuffer("GlideHack", 0.5);
                    return;
                }
            } catch (Throwable ignored) {
            }

            // True for 2.5 s after an elytra landing while not gliding. Later stages widen their
            // tolerances or skip the simulated-support check during this window.
            boolean elytraTransition = false;
            try {
                long nowMs = System.currentTimeMillis();
                long landingAge = data.getElytraLandingTime() > 0
                        ? (nowMs - data.getElytraLandingTime())
                        : Long.MAX_VALUE;
                elytraTransition = landingAge < 2_500L && !player.isGliding();
            } catch (Throwable ignored) {
            }

            // Must be called exactly once per move: getTimeGap stores this move's timestamp as the
            // start of the next gap.
            double spanTicks = getTimeGap(ctx);
            // A negative span or one above 1.5 means the timing cannot be trusted for this move,
            // so it only decays and returns.
            if (spanTicks < 0.0) {
                data.decrementBuffer("Fly", 0.4);
                return;
            }
            if (spanTicks > 1.5) {
                data.decrementBuffer("Fly", 0.4);
                return;
            }

            // GlideHack + Fly: hovering / slow-sink pattern detection
            if (ctx != null && !player.isGliding() && !player.hasPotionEffect(PotionEffectType.SLOW_FALLING)
                    && !player.hasPotionEffect(PotionEffectType.LEVITATION)
                    && !player.isInWater() && !isInLiquid(player)
                    && player.getLocation().getBlock().getType() != Material.LAVA
                    && player.getEyeLocation().getBlock().getType() != Material.LAVA) {
                // clientGround trusts the client flag as well as the server and predicted ones;
                // verifiedGround below drops the client flag.
                boolean clientGround = (ctx.afterRef() != null && ctx.afterRef().onGround) || data.isClientOnGround()
                        || data.isServerOnGround();
                // firmGround needs the server to see the player on the ground with no air ticks,
                // unless soul-type surfaces or partial support force it true just below.
                boolean firmGround = data.isServerOnGround() && data.getAirTicks() <= 0;
                boolean onSoulSurface = isNearSpecialBlock(player);
                boolean partialSupport = isNearHazard(player) || isNearSolidGround(player);
                if (onSoulSurface || partialSupport) {
                    firmGround = true;
                    airTicks = 0;
                    stableHoverStreak = 0;
                    bufferTicks = 0;
                    flagCount = 0;
                    data.decrementBuffer("Fly", 0.8);
                    data.decrementBuffer("GlideHack", 0.9);
                }

                boolean verifiedGround = (ctx.afterRef() != null && ctx.afterRef().onGround)
                        || data.isServerOnGround();

                // flagCount counts unverified-air ticks. Verified or firm ground clears it
                // together with the hover-glide streak.
                if (!verifiedGround && !firmGround) {
                    if (flagCount < 100_000) flagCount++;
                } else {
                    flagCount = 0;
                    bufferTicks = 0;
                }

                double gDy = ctx.clientDy();
                double gDh = Math.hypot(ctx.clientDx(), ctx.clientDz());
                // Example: PlayerData reports 30 air ticks but only 5 unverified ticks were
                // counted here, so gAir is 5. The floor of 1 keeps gAir positive.
                int gAir = Math.min(data.getAirTicks(), flagCount);
                gAir = Math.max(gAir, 1);

                // The patterns run with at least 3 air ticks, or on a flat, fast, client-claimed
                // airborne tick even earlier.
                if (!firmGround && !onSoulSurface && (gAir >= 3 || (!clientGround && Math.abs(gDy) <= 0.03 && gDh >= 0.15))) {
                    boolean flatHoverCandidate = gAir >= 4 && Math.abs(gDy) <= 0.04 && gDh >= 0.0 && gDh < 0.75;
                    airTicks = flatHoverCandidate ? airTicks + 1 : 0;
                    // A flat hover needs two ticks in a row with at least 4 air ticks and |dy| <=
                    // 0.04.
                    boolean flatHover = airTicks >= 2;

                    boolean stableHoverCandidate = gAir >= 8 && Math.abs(gDy) <= 0.035 && gDh >= 0.05 && gDh <= 0.55;
                    if (stableHoverCandidate) {
                        // This streak has a tighter band than the air-control hover: horizontal
                        // speed within 0.035 of the last hover tick.
                        if (!Double.isNaN(lastHoverDh) && Math.abs(gDh - lastHoverDh) <= 0.035) {
                            stableHoverStreak++;
                        } else if (Double.isNaN(lastHoverDh)) {
                            stableHoverStreak = 1;
                        } else {
                            stableHoverStreak = 1;
                        }
                        lastHoverDh = gDh;
                    } else {
                        stableHoverStreak = 0;
                        lastHoverDh = Double.NaN;
                    }
                    boolean stableHover = stableHoverStreak >= 3;

                    // A fast, falling move early in the air (horizontal >= 0.18, dy < -0.18, at
                    // most 18 air ticks) is read as a bunny-hop and excluded from both slow-fall
                    // patterns.
                    boolean bhopLike = !flatHover && !stableHover && gDh >= 0.18 && gAir <= 18 && gDy < -0.18;
                    boolean slowFall = !bhopLike && gAir >= 8 && gDy < -0.02 && gDy > -0.32 && gDh < 0.22;
                    boolean verySlowFall = !bhopLike && gAir >= 6 && gDy < -0.02 && gDy > -0.18 && gDh < 0.18;
                    boolean jumpOrRecentArc = (gAir > 0 && gAir <= 24) || (data.getJumpTicks() > 0 && data.getJumpTicks() <= 24);
                    // A dy more than 0.018 below the previous tick's dy means gravity is speeding
                    // the fall up, which rules out a steady glide.
                    boolean gravityAccelerating = !Double.isNaN(baselineDelta) && gDy < baselineDelta - 0.018;
                    // hoverGlide looks for a steady sink between -0.105 and -0.05 after at least
                    // 28 air ticks, outside any recent jump, with no verified ground.
                    boolean hoverGlideCandidate = !jumpOrRecentArc && !gravityAccelerating && !bhopLike && !verifiedGround
                            && gDy <= -0.05 && gDy >= -0.105 && gDh >= 0.04 && gDh < 0.55 && gAir >= 28;
                    if (hoverGlideCandidate) {
                        // The hover-glide streak grows only while dy stays within 0.022 of the
                        // previous tick; any other candidate tick restarts it at 1.
                        if (!Double.isNaN(baselineDelta) && Math.abs(gDy - baselineDelta) <= 0.022) bufferTicks++;
                        else if (Double.isNaN(baselineDelta)) bufferTicks = 1;
                        else bufferTicks = 1;
                    } else {
                        bufferTicks = 0;
                    }
                    boolean hoverGlide = bufferTicks >= 6;
                    // The sink band from -0.165 to -0.09 used by the repeating-fall (pattern)
                    // tests.
                    boolean vulcanDyWindow = gDy <= -0.09 && gDy >= -0.165;
                    // The fall right after a jump (at most 16 air ticks and under 18 jump ticks)
                    // is kept out of the clamp counting and resets it.
                    boolean jumpArcFall = gAir > 0 && gAir <= 16 && data.getJumpTicks() > 0 && data.getJumpTicks() < 18;
                    boolean clampRange = !jumpArcFall && gAir >= 6 && gDy <= -0.03 && gDy > -0.30 && gDh >= 0.02
                            && gDh <= 0.75;
                    boolean clampFlat = false;
                    boolean vulcanAlt = false;
                    // Clamp counting needs a span of at most 1.35. Without a previous dy, a tick
                    // in the band starts the count at 1 and any other tick sets it to 0.
                    if (clampRange && spanTicks <= 1.35) {
                        if (!Double.isNaN(baselineDelta)) {
                            double dDiff = Math.abs(gDy - baselineDelta);
                            // A repeated sink within 0.028 of the previous tick counts. So does an
                            // alternation between about -0.100 and -0.155. Example: previous
                            // -0.101, current -0.150: |-0.101 + 0.100| = 0.001 <= 0.020 and
                            // |-0.150 + 0.155| = 0.005 <= 0.025, so the count grows and vulcanAlt
                            // is set.
                            if (dDiff <= 0.028 && vulcanDyWindow) {
                                groundTicks++;
                            } else if (vulcanDyWindow
                                    && ((Math.abs(baselineDelta - (-0.100)) <= 0.020 && Math.abs(gDy - (-0.155)) <= 0.025)
                                            || (Math.abs(baselineDelta - (-0.155)) <= 0.025 && Math.abs(gDy - (-0.100)) <= 0.020))) {
                                groundTicks++;
                                vulcanAlt = true;
                            } else {
                                groundTicks = Math.max(0, groundTicks - 1);
                            }
                        } else if (vulcanDyWindow) {
                            groundTicks = 1;
                        } else {
                            groundTicks = 0;
                        }
                        clampFlat = groundTicks >= 4;
                    } else if (jumpArcFall) {
                        groundTicks = 0;
                    } else {
                        groundTicks = Math.max(0, groundTicks - 1);
                    }
                    // Overwritten only after every comparison above has read the previous value.
                    baselineDelta = gDy;
                    boolean vulcanHover = !jumpArcFall && gAir >= 8 && vulcanDyWindow && gDh >= 0.02 && gDh <= 0.55
                            && (groundTicks >= 4 || (vulcanAlt && groundTicks >= 3));

                    // A horizontal speed above 0.92 after 6 air ticks. Elytra wear, recent
                    // velocity or placement, partial support and large vertical motion exclude it.
                    boolean blatantHorizontalFly = gDh > 0.92 && gAir >= 6;
                    boolean wearingElytra = false;
                    try {
                        ItemStack chest = player.getInventory().getChestplate();
                        wearingElytra = chest != null && chest.getType() == Material.ELYTRA;
                    } catch (Throwable ignored) {}
                    // An equipped elytra with a slow or falling move in the air is treated as
                    // likely elytra flight and excluded from the blatant test.
                    boolean likelyElytraFlight = wearingElytra && !clientGround && gAir >= 8 && gDy < 0.15;
                    long sincePlaceFly = System.currentTimeMillis() - data.getLastBlockPlace();
                    boolean recentVelOrPlace = data.wasRecentlyDamagedWithVelocity() || sincePlaceFly < 500L
                            || data.isVelocityExempt();
                    if (blatantHorizontalFly && !likelyElytraFlight && !recentVelOrPlace
                            && !partialSupport && Math.abs(gDy) < 0.55) {
                        data.incrementBuffer("Fly", 1.6);
                        if (data.getBuffer("Fly") >= 3.0) {
                            plugin().sendAlert(player, "Fly", String.format("blatant-horizontal (h=%.3f y=%.3f air=%d)",
                                    gDh, gDy, gAir), null);
                            data.setBuffer("Fly", 0.4);
                            groundTicks = 0;
                            // Returning after the blatant alert skips the hover, ballistic and
                            // simulation stages for this move.
                            return;
                        }
                    }

                    if (flatHover || stableHover || slowFall || verySlowFall || hoverGlide || vulcanHover || clampFlat) {
                        // Amounts and thresholds follow the same priority. Example: a stable hover
                        // adds 2.6 to "GlideHack" and 1.82 to "Fly"; from 0.35 that reaches 2.95
                        // >= 2.8 and alerts at once.
                        double add = stableHover ? 2.6 : flatHover ? 2.2 : vulcanHover ? 1.15 : hoverGlide ? 1.05
                                : verySlowFall ? 1.0 : clampFlat ? 1.15 : 0.9;
                        data.incrementBuffer("GlideHack", add);
                        data.incrementBuffer("Fly", add * 0.7);
                        double need = stableHover ? 2.8 : flatHover ? 3.2 : vulcanHover ? 6.0 : hoverGlide ? 8.0
                                : verySlowFall ? 7.0 : clampFlat ? 6.5 : 8.0;
                        if (data.getBuffer("GlideHack") >= need
                                || data.getBuffer("Fly") >= (stableHover ? 2.5 : 4.0)) {
                            // The tag order puts glide-hover ahead of pattern-hover, unlike the
                            // amount order above, so a tick matching both adds the pattern amount
                            // but reports glide-hover.
                            String tag = stableHover ? "stable-hover"
                                    : flatHover ? "flat-hover"
                                            : hoverGlide ? "glide-hover"
                                                    : vulcanHover ? "pattern-hover"
                                                            : verySlowFall ? "slow-fall"
                                                                    : clampFlat ? "glide-clamp" : "glide-fall";
                            plugin().sendAlert(player, "Fly", String.format("%s (y=%.3f h=%.3f air=%d)", tag, gDy, gDh, gAir),
                                    null);
                            // After an alert "GlideHack" restarts at 0.35, "Fly" keeps 30% of its
                            // value but at least 0.35, and all pattern streaks clear.
                            data.setBuffer("GlideHack", 0.35);
                            data.setBuffer("Fly", Math.max(0.35, data.getBuffer("Fly") * 0.3));
                            groundTicks = 0;
                            airTicks = 0;
                            stableHoverStreak = 0;
                            bufferTicks = 0;
                        }
                    } else if (gDy < -0.35 || bhopLike) {
                        data.decrementBuffer("GlideHack", 0.85);
                    } else {
                        data.decrementBuffer("GlideHack", 0.4);
                    }
                } else {
                    groundTicks = 0;
                    airTicks = 0;
                    stableHoverStreak = 0;
                    bufferTicks = 0;
                    lastHoverDh = Double.NaN;
                    baselineDelta = Double.NaN;
                }
            } else {
                groundTicks = 0;
                airTicks = 0;
                stableHoverStreak = 0;
                bufferTicks = 0;
                flagCount = 0;
                lastHoverDh = Double.NaN;
                simHoverStreak = 0;
                baselineDelta = Double.NaN;
            }

            // Near any exempting block the ballistic and simulation stages are skipped for this
            // move.
            if (isNearHazard(player)) {
                data.decrementBuffer("Fly", 0.7);
                return;
            }

            // Cached per tick
            int tickNow = data.getTickCount();
            boolean nearSupport;
            if (tickNow == lastTick) {
                nearSupport = checkedThisTick;
            } else {
                // hasGroundWithin uses the cached block view when it has data and otherwise
                // samples the live world down to 0.55 below the feet.
                nearSupport = hasGroundWithin(player, 0.55);
                lastTick = tickNow;
                checkedThisTick = nearSupport;
            }
            int air = data.getAirTicks();
            // PlayerData is told the air phase on every move that gets this far, with support
            // counted from either the server flag or the probe above.
            data.noteAirPhase(air, player.isOnGround() || nearSupport, tickNow);
            boolean clientGroundNow = ctx != null && ctx.afterRef() != null && ctx.afterRef().onGround;
            int jumpTicksNow = 0;
            try {
                jumpTicksNow = data.getJumpTicks();
            } catch (Throwable ignored) {}
            // Within the first 28 air and jump ticks the motion is a jump arc, not a freefall.
            boolean jumpArcBallistic = air > 0 && air <= 28 && jumpTicksNow > 0 && jumpTicksNow < 28;
            double serverFall = 0.0;
            try {
                serverFall = Math.max(data.getServerFallDistance(), player.getFallDistance());
            } catch (Throwable ignored) {}
            // Falls shorter than 4.5 blocks and 36 air ticks never feed the drift sum.
            boolean shortFall = serverFall < 4.5 && air < 36;
            // Micro jitter: tiny settles / hover-idle are not ballistic freefall
            boolean slowVerticalSettle = false;
            try {
                if (ctx != null) {
                    double dyB = ctx.clientDy();
                    double dhB = Math.hypot(ctx.clientDx(), ctx.clientDz());
                    slowVerticalSettle = Math.abs(dyB) <= 0.06 && dhB <= 0.12;
                }
            } catch (Throwable ignored) {}
            // && binds tighter than ||, so this is true within 120 ticks of a web or within 120
            // ticks of last being beside a solid surface.
            boolean recentWebPhase = (data.getTickCount() - lastWebTick) >= 0 && (data.getTickCount() - lastWebTick) <= 120
                    || (data.getTickCount() - lastGroundY) >= 0 && (data.getTickCount() - lastGroundY) <= 120;
            // Any reset condition drops the anchor. Because ctx == null is one of them, the drift
            // branch below can read ctx safely.
            boolean ballisticResetState = ctx == null || clientGroundNow || isFallSafe(player) || isLevitating(player)
                    || jumpArcBallistic || shortFall || slowVerticalSettle || recentWebPhase;
            if (ballisticResetState) {
                ballisticPrevVelY = Double.NaN;
                ballisticDriftSum = 0.0;
            } else if (!nearSupport && air >= 8 && !data.isOnSlabOrStair() && !(spanTicks > 1.4) && !elytraTransition && !player.isGliding()) {
                // Slabs and stairs are left out: partial blocks disturb freefall.
                double clientDyNow = ctx.clientDy();
                if (Double.isNaN(ballisticPrevVelY)) {
                    // First deep-air tick: anchor velocity so later ticks can predict freefall
                    // from (anchor - 0.08) * 0.98.
                    ballisticPrevVelY = clientDyNow;
                    ballisticDriftSum = 0.0;
                } else {
                    // Example: anchor -0.50 gives (-0.58) x 0.98 = -0.5684. A client dy of -0.45
                    // then drifts 0.1184 above freefall, which is over 0.055.
                    double predictedVelY = (ballisticPrevVelY - 0.08) * 0.98;
                    double drift = clientDyNow - predictedVelY;

                    // Normalise the drift by the number of ticks the movement spans
                    drift /= Math.max(1.0, spanTicks);

                    // Rising above the predicted freefall velocity
                    if (drift > 0.055) {
                        // The anchor follows the predicted path, not the client value, so a client
                        // that keeps falling too slowly drifts further from it each tick and the
                        // sum grows.
                        ballisticPrevVelY = predictedVelY;
                        ballisticDriftSum += drift;
                        // Once the sum reaches 3.8, sum x 1.8 is at least 6.84, so the amount
                        // added is always the 1.6 cap.
                        if (ballisticDriftSum >= 3.8) {
                            data.incrementBuffer("Fly", Math.min(1.6, ballisticDriftSum * 1.8));
                            // The alert needs a deep fall (36 air ticks and 6 blocks) and a buffer
                            // of 4.5, or 3.8 for fall over 100 ticks or 12 blocks.
                            boolean longFall = air > 100 || serverFall >= 12.0;
                            double threshold = longFall ? 3.8 : 4.5;
                            boolean deepFall = air >= 36 && serverFall >= 6.0;
                            if (deepFall && data.getBuffer("Fly") >= threshold && !nearSupport && !shortFall) {
                                plugin().sendAlert(player, "Fly",
                                        String.format("ballistic-freefall (drift=%.3f air=%d)", ballisticDriftSum, air),
                                        null);
                                data.setBuffer("Fly", 0.45);
                            }
                            // Keeping 35% of the sum lets continued drift cross 3.8 again after
                            // fewer ticks.
                            ballisticDriftSum = Math.max(0.0, ballisticDriftSum * 0.35);
                        }
                    } else {
                        // A tick that matches freefall re-anchors on the client's dy and lowers
                        // the sum by 0.22.
                        ballisticPrevVelY = clientDyNow;
                        ballisticDriftSum = Math.max(0.0, ballisticDriftSum - 0.22);
                    }
                }
            } else {
                // Near support, on slabs or stairs, with an uneven span, in the elytra window or
                // while gliding the anchor is dropped and the sum fades by 0.4.
                ballisticPrevVelY = Double.NaN;
                ballisticDriftSum = Math.max(0.0, ballisticDriftSum - 0.4);
            }

            // Simulated support: air-walk, hover and slow fall against the predicted movement.
            if (ctx != null && ctx.worldKnown()
                    && ctx.unprotectedDomain() == ProtectionDomain.NONE
                    && !elytraTransition
                    && !isNearSpecialBlock(player)) {

                double dyNow = ctx.clientDy();
                double dhNow = Math.hypot(ctx.clientDx(), ctx.clientDz());
                double predDy = ctx.predictedDy();
                // Vertical gap between the client's dy and the simulator's dy, used as the
                // evidence size in all three simulated-support cases.
                double residualV = Math.abs(dyNow - predDy);

                // The packet's ground flag, or PlayerData's client flag when the packet lacks one.
                boolean packetGround = ctx.input() != null && ctx.input().onGround();
                if (!packetGround)
                    packetGround = data.isClientOnGround();

                boolean predGround = ctx.afterRef() != null && ctx.afterRef().onGround;
                LayeredBlockView cw = data.getWorldCache();
                boolean simSupport = false;
                // Support is looked up in the cached block view at the packet position; without a
                // view or input it stays false.
                if (cw != null && ctx.input() != null) {
                    simSupport = BlockSupport.hasSupportBelow(cw,
                            ctx.input().x(), ctx.input().y(), ctx.input().z());
                }
                boolean noSimSupport = !simSupport && !predGround;

                long sincePlaceFly = System.currentTimeMillis() - data.getLastBlockPlace();
                // Air-walk: the client claims ground where neither the world nor the prediction
                // has any. It needs 6 air ticks, a residual of 0.06 and no block placed in the
                // last 700 ms.
                if (packetGround && noSimSupport && air >= 6 && Math.abs(dyNow) <= 0.28
                        && residualV >= 0.06 && sincePlaceFly >= 700L) {
                    // Example: horizontal 0.10 and residual 0.12 add 1.25 + 0.35 + 0.45 = 2.05, so
                    // two such ticks pass the 3.5 "Fly" threshold.
                    double add = 1.25;
                    if (dhNow >= 0.08)
                        add += 0.35;
                    if (residualV >= 0.10)
                        add += 0.45;
                    data.incrementBuffer("Fly", add);
                    data.incrementBuffer("SimAirWalk", add * 0.8);
                    if (data.getBuffer("Fly") >= 3.5 || data.getBuffer("SimAirWalk") >= 4.0) {
                        plugin().sendAlert(player, "Fly", String.format(
                                "sim-airwalk (y=%.3f h=%.3f air=%d resV=%.3f)",
                                dyNow, dhNow, air, residualV), null);
                        data.setBuffer("Fly", 0.45);
                        data.setBuffer("SimAirWalk", 0.5);
                    }
                } else if (!packetGround && noSimSupport && air >= 14
                        && dyNow > -0.12 && dyNow < 0.06 && residualV >= 0.08
                        && (air > 16 || dyNow <= -0.05 || dyNow >= 0.12)) {
                    // Sim-hover: deep air, no ground and no support below,
                    // near-zero client dy while the simulator expects gravity.
                    simHoverStreak++;
                    // Example: a fourth straight tick at dy 0.01 with horizontal 0.25 and residual
                    // 0.15 adds 0.85 + 0.55 + 0.35 + 0.50 = 2.25.
                    double add = 0.85;
                    if (dhNow >= 0.18 && dhNow <= 0.40 && Math.abs(dyNow) <= 0.02)
                        add += 0.55; // stable-glide signature
                    if (residualV >= 0.14)
                        add += 0.35;
                    if (simHoverStreak >= 4)
                        add += 0.50;
                    data.incrementBuffer("Fly", add);
                    // The alert needs at least 5 sim-hover ticks in a row as well as "Fly" >= 4.
                    // The buffer then keeps 1.0, so a continuing hover reaches 4 again soon.
                    if (simHoverStreak >= 5 && data.getBuffer("Fly") >= 4.0) {
                        plugin().sendAlert(player, "Fly", String.format(
                                "sim-hover (y=%.3f predY=%.3f h=%.3f air=%d resV=%.3f)",
                                dyNow, predDy, dhNow, air, residualV), null);
                        data.setBuffer("Fly", 1.0);
                        simHoverStreak = 0;
                    }
                } else if (!packetGround && noSimSupport && air >= 10
                        && dyNow <= -0.09 && dyNow >= -0.165
                        && residualV >= 0.10
                        && (data.getJumpTicks() <= 0 || data.getJumpTicks() >= 18)) {
                    // Sim-slow-fall: the client sinks within a narrow slow band
                    // outside the jump arc while the simulation expects normal gravity.
                    simHoverStreak = Math.max(0, simHoverStreak - 1);
                    // Each slow-fall tick adds 1.05, or 1.40 when the residual is at least 0.16;
                    // "GlideHack" gets 75% of that.
                    double vAdd = 1.05;
                    if (residualV >= 0.16)
                        vAdd += 0.35;
                    data.incrementBuffer("Fly", vAdd);
                    data.incrementBuffer("GlideHack", vAdd * 0.75);
                    if (data.getBuffer("Fly") >= 5.5 || data.getBuffer("GlideHack") >= 6.0) {
                        plugin().sendAlert(player, "Fly", String.format(
                                "sim-slow-fall (y=%.3f predY=%.3f air=%d resV=%.3f)",
                                dyNow, predDy, air, residualV), null);
                        data.setBuffer("Fly", 0.45);
                        data.setBuffer("GlideHack", 0.40);
                    }
                } else {
                    // No simulated-support case matched: "SimAirWalk" fades and the sim-hover
                    // streak drops by 1.
                    data.decrementBuffer("SimAirWalk", 0.35);
                    simHoverStreak = Math.max(0, simHoverStreak - 1);
                }
            }

            // During the elytra window the simulated-support check above is skipped, so only its
            // buffers decay here.
            if (elytraTransition) {
                data.decrementBuffer("SimAirWalk", 0.35);
                data.decrementBuffer("Fly", 0.30);
            }

            // Per-movement simulation residual against the best matching candidate.
            if (ctx != null && ctx.worldKnown() && ctx.unprotectedDomain() == ProtectionDomain.NONE) {
                // Teleport-exempt moves end the check here with no buffer change.
                if (data.isTeleportExempt())
                    return;

                // Both endpoints come from the prediction: the pre-move state and the packet
                // input. Without either the residual cannot be measured, so the method returns.
                Location from = null;
                Location to = null;
                if (ctx.before() != null && ctx.before().initialized) {
                    from = new Location(player.getWorld(), ctx.before().x, ctx.before().y, ctx.before().z);
                }
                if (ctx.input() != null) {
                    to = new Location(player.getWorld(), ctx.input().x(), ctx.input().y(), ctx.input().z());
                }
                if (from == null || to == null)
                    return;
                double clientDx = ctx.clientDx();
                double clientDy = ctx.clientDy();
                double clientDz = ctx.clientDz();
                double dh = Math.hypot(clientDx, clientDz);
                // Jump velocity used for jump candidates and the jump-trajectory tests, raised by
                // the Jump Boost amplifier when present.
                double jumpBase = getJumpBoostMotion(player);

                // The best deviations start from the main prediction, so the candidate search can
                // only lower them.
                double bestDevH = Math.hypot(clientDx - ctx.predictedDx(), clientDz - ctx.predictedDz());
                double bestDevV = Math.abs(clientDy - ctx.predictedDy());
                PhysicsMode physics = getPhysicsMode(player, data);

                // Search context for alternative inputs (sneak, sprint, yaw, jump) from the
                // pre-move state, bounded to 48 expanded candidates and the player's simulation
                // budget.
                BranchContext searchCtx = new BranchContext();
                searchCtx.player = player;
                searchCtx.data = data;
                searchCtx.physics = physics;
                searchCtx.from = from;
                searchCtx.to = to;
                searchCtx.world = data.getWorldCache();
                searchCtx.onGround = data.isActuallyOnGround();
                searchCtx.sneaking = player.isSneaking() || data.isLastDeclaredSneak();
                searchCtx.sprinting = player.isSprinting() || data.isLastDeclaredSprint();
                searchCtx.baseYaw = player.getLocation().getYaw();
                searchCtx.expandedCandidateLimit = 48;
                searchCtx.budget = data.simulationBudget();

                // The seed carries PlayerData's simulated velocity and the pre-move position, so
                // candidates branch from the same starting state as the prediction.
                PlayerState seed = new PlayerState();
                seed.velX = data.getSimVelX();
                seed.velY = data.getSimVelY();
                seed.velZ = data.getSimVelZ();
                seed.posX = from.getX();
                seed.posY = from.getY();
                seed.posZ = from.getZ();
                seed.yaw = searchCtx.baseYaw;
                seed.sneak = searchCtx.sneaking;
                seed.sprint = searchCtx.sprinting;

                // Bound hot-path work
                candidateSearch.setMaxCandidates(48);
                // candidateSearch is static and shared by all instances, so the candidate limit
                // set just above applies to every player's search.
                List<PlayerState> candidates = candidateSearch.search(searchCtx, seed);
                for (PlayerState c : candidates) {
                    if (c == null)
                        continue;
                    double vx = c.velX;
                    double vy = c.velY;
                    double vz = c.velZ;
                    // Jump candidates take the jump velocity; a sprint jump also adds 0.2 along
                    // the yaw. Example: yaw 0 leaves vx unchanged (sin 0 = 0) and adds 0.2 to vz
                    // (cos 0 = 1).
                    if (c.jump) {
                        vy = jumpBase;
                        if (c.sprint) {
                            double rad = Math.toRadians(c.yaw);
                            vx -= Math.sin(rad) * 0.2;
                            vz += Math.cos(rad) * 0.2;
                        }
                    }
                    double devH = Math.hypot(clientDx - vx, clientDz - vz);
                    double devV = Math.abs(clientDy - vy);
                    // The horizontal and vertical minima are kept separately, so they can come
                    // from different candidates.
                    if (devH < bestDevH)
                        bestDevH = devH;
                    if (devV < bestDevV)
                        bestDevV = devV;
                }

                // Both tolerances start from the "SimUncertainty" buffer with a floor of 0.003 and
                // are raised to PlayerData's uncertainty and the prediction's tolerance when those
                // are larger.
                double uncH = Math.max(0.003, data.getBuffer("SimUncertainty"));
                double uncV = Math.max(0.003, data.getBuffer("SimUncertainty"));
                if (data.uncertainty() != null) {
                    uncH = Math.max(uncH, data.uncertainty().horizontal());
                    uncV = Math.max(uncV, data.uncertainty().vertical());
                }
                double tolerance = Math.max(0.0, ctx.toleranceUsed());
                uncH = Math.max(uncH, tolerance);
                uncV = Math.max(uncV, tolerance);

                // Movements spanning more than one tick get extra uncertainty
                if (spanTicks > 1.15) {
                    // Example: a span of 1.3 gives 0.3 over, adding 0.18 to the vertical and 0.105
                    // to the horizontal tolerance; spans above 1.5 already returned earlier.
                    double spanOver = Math.min(0.50, spanTicks - 1);
                    uncV += spanOver * 0.60;
                    uncH += spanOver * 0.35;
                }

                if (air <= 12 && clientDy <= 0) {
                    uncV += 0.01;
                }
                // Fast falls with little sideways motion get a wide vertical allowance. Example:
                // dy -0.6 at 20 air ticks adds 0.20 + 0.18 = 0.38, then min(0.40, 8 x 0.025) =
                // 0.20, for 0.58 in total.
                if (clientDy < -0.20 && dh < 0.45) {
                    uncV += Math.min(0.80, 0.20 + Math.abs(clientDy) * 0.30);
                    if (air > 12)
                        uncV += Math.min(0.40, (air - 12) * 0.025);
                }
                // Right after elytra landing the motion still carries glide momentum, so both
                // tolerances widen.
                if (elytraTransition) {
                    uncV += 0.45;
                    uncH += 0.25;
                }
                // hoverLike is near-level motion with sideways speed; stableHorizontalHover is the
                // tighter band that later forces a minimum excess.
                boolean hoverLike = air >= 3 && Math.abs(clientDy) <= 0.04 && dh >= 0.10;
                boolean stableHorizontalHover = air >= 4 && Math.abs(clientDy) <= 0.020 && dh >= 0.18
                        && dh <= 0.42 && !player.isOnGround();
                if (stableHorizontalHover) {
                    hoverLike = true;
                }
                // Gliding, or an elytra landing within 3 s, cancels both hover labels so glide
                // momentum is not scored as a hover.
                if (player.isGliding()
                        || (data.getElytraLandingTime() > 0
                                && System.currentTimeMillis() - data.getElytraLandingTime() < 3000L)) {
                    hoverLike = false;
                    stableHorizontalHover = false;
                }
                // A rise from the second air tick on that fits no step of the simulated jump
                // curve.
                boolean sustainedLift = air >= 2 && clientDy > 0.02 && !matchesJumpTrajectory(clientDy, air, jumpBase);
                if (nearSupport && !hoverLike && !sustainedLift && clientDy <= 0.0) {
                    uncV += 0.03;
                }

                double verticalExcess = clientDy - ctx.predictedDy();
                // The vertical-fly threshold is half the vertical tolerance, but never below 0.06.
                // Example: a tolerance of 0.20 gives 0.10.
                double verticalPredictionThreshold = Math.max(0.060, uncV * 0.50);
                boolean vanillaJumpBallistic = matchesJumpTrajectory(clientDy, air, jumpBase);
                // Pure-vertical fly: a rise above the prediction beyond a small threshold,
                // outside the vanilla jump envelope and with little horizontal motion.
                boolean pureVerticalFly = air >= 2
                        && !vanillaJumpBallistic
                        && verticalExcess > verticalPredictionThreshold
                        && dh < 0.25 && clientDy > 0.20;
                // Blatant vertical: a rise of at least 0.42 per tick, beyond the jump curve and
                // the threshold, with horizontal under 0.40.
                boolean blatantVerticalFly = air >= 2 && !vanillaJumpBallistic
                        && clientDy >= 0.42
                        && verticalExcess > Math.max(0.050, verticalPredictionThreshold)
                        && dh < 0.40;
                if (pureVerticalFly || blatantVerticalFly) {
                    // From an empty buffer, one blatant tick adds 2.5 against a threshold of 0.70,
                    // and one pure-vertical tick adds 1.7 against 1.0.
                    double hardAdd = blatantVerticalFly ? 2.5 : 1.7;
                    data.incrementBuffer("Fly", hardAdd);
                    double thr = blatantVerticalFly ? 0.70 : 1.0;
                    if (data.getBuffer("Fly") >= thr) {
                        // The reported excess is the larger of the best candidate's vertical
                        // deviation and the rise above the prediction; the method returns so the
                        // residual scoring below is skipped.
                        handleViolation(player, ctx, clientDy, dh, air,
                                Math.max(bestDevV, verticalExcess),
                                blatantVerticalFly ? "blatant-vertical" : "vertical-fly");
                        return;
                    }
                }

                // The part of each best deviation that is not covered by the tolerance, never
                // negative.
                double excessH = Math.max(0.0, bestDevH - uncH);
                double excessV = Math.max(0.0, bestDevV - uncV);

                // Committed freefall: strong descent with little lateral motion.
                boolean committedFreeFall = air >= 8 && clientDy < -0.55 && dh < 0.45
                        && !onClimbableNow && data.getBuffer("RecentClimb") <= 0.0;
                // Deep freefall: very large drop after a long fall with little horizontal motion.
                boolean deepFreeFall = air >= 40 && clientDy < -1.2 && dh < 0.55 && !onClimbableNow;
                // The move is legal when the best candidates fit inside both tolerances.
                boolean localInsideLegalSpace = excessH <= 0.0 && excessV <= 0.0;
                // Both freefall cases get a wider forgiveness gate.
                if (committedFreeFall && excessV < 0.85 && excessH < 0.40) {
                    // Committed freefall (dy < -0.55 with horizontal < 0.45 after 8 air ticks)
                    // tolerates up to 0.85 vertical and 0.40 horizontal excess.
                    localInsideLegalSpace = true;
                }
                // Deep freefall (dy < -1.2 after 40 air ticks) tolerates up to 1.6 vertical and
                // 0.55 horizontal excess.
                if (deepFreeFall && excessV < 1.6 && excessH < 0.55) {
                    localInsideLegalSpace = true;
                }

                // Facade shadow: replay the residual evaluation through the shared validator.
                MovementUncertainty facadeUncertainty = new MovementUncertainty();
                // The shared validator gets the same tolerances computed above, labelled
                // "fly-local".
                facadeUncertainty.addHorizontal(uncH, "fly-local");
                facadeUncertainty.addVertical(uncV, "fly-local");
                // Observed snapshot of the client's deltas with ground, sprint and sneak flags;
                // fields not needed for the comparison are zero.
                PlayerSnapshot observedResidual = new PlayerSnapshot(tickNow, 0L, System.nanoTime(), 0,
                        clientDx, clientDy, clientDz, 0.0f, 0.0f, 0.0, 0.0, 0.0, clientGroundNow,
                        searchCtx.sprinting, searchCtx.sneaking, false, data.getPing(), 0, 0L,
                        false, false);
                // Simulated snapshot holding the predicted dy and horizontal values derived from
                // the best horizontal deviation.
                PlayerSnapshot simulatedResidual = new PlayerSnapshot(tickNow, 0L, System.nanoTime(), 0,
                        clientDx - bestDevH, ctx.predictedDy(), clientDz, 0.0f, 0.0f,
                        0.0, 0.0, 0.0, clientGroundNow, searchCtx.sprinting, searchCtx.sneaking,
                        false, data.getPing(), 0, 0L, false, false);
                MovementValidator.ValidationResult facadeResult =
                        MovementValidator.evaluate(observedResidual, simulatedResidual,
                                facadeUncertainty, 0.0, "fly");
                // Records whether the local and shared evaluations agree on this move.
                CheckStats.recordFacadeShadow(name(), localInsideLegalSpace, facadeResult.insideLegalSpace);
                if (facadeResult.evidence != null) {
                    // The risk engine decides per player UUID; anything beyond NONE or LOG counts
                    // as flagged.
                    RiskEngine.RiskAction riskAction = RiskEngine.instance().decide(
                            player.getUniqueId().toString(), facadeResult.evidence);
                    boolean riskFlagged = riskAction != RiskEngine.RiskAction.NONE
                            && riskAction != RiskEngine.RiskAction.LOG;
                    CheckStats.recordFacadeShadow("risk." + name(), localInsideLegalSpace, !riskFlagged);
                    // A risk action is applied only when the local evaluation also finds the move
                    // outside legal space.
                    if (riskFlagged && !localInsideLegalSpace) {
                        RiskEngine.instance().apply(riskAction, player, data, player.getLocation());
                    }
                }
                // The facade result decides only when configured as authoritative.
                boolean facadeAuthoritative = plugin().getConfig()
                        .getBoolean("simulation-authority.fly.authoritative", false);
                // The shared validator's verdict decides only when
                // simulation-authority.fly.authoritative is true; by default the local verdict
                // does.
                boolean insideLegalSpace = facadeAuthoritative ? facadeResult.insideLegalSpace : localInsideLegalSpace;

                if (insideLegalSpace) {
                    // A legal move drains "Fly" and ends the check for this move.
                    data.decrementBuffer("Fly", 0.50);
                    return;
                }

                // Vanilla jump ballistic: forgive while still matching jump envelope.
                if (vanillaJumpBallistic) {
                    // A move that matches the jump curve is forgiven even outside the tolerances.
                    data.decrementBuffer("Fly", 0.50);
                    return;
                }

                double excess = excessH + excessV;
                if (sustainedLift || hoverLike) {
                    // Sustained lift or hover scales the excess by 1.55, or by 2.10 for a stable
                    // horizontal hover.
                    excess *= stableHorizontalHover ? 2.10 : 1.55;
                }
                // A stable horizontal hover always carries a minimum excess.
                if (stableHorizontalHover && excess < 0.08) {
                    // Example: a stable horizontal hover with an excess of 0.02 (0.042 after the
                    // 2.10 scaling) is raised to 0.10.
                    excess = Math.max(excess, 0.10);
                }
                if (pureVerticalFly) {
                    // Pure vertical fly scales the excess by a further 1.40.
                    excess *= 1.40;
                }
                // Example: an excess of 0.05 adds 0.75 + 0.5 + 1.0 = 2.25. An excess of 0.10 adds
                // 0.75 + 1.0 + 1.0 + 1.5 = 4.25.
                double add = 0.75 + Math.min(2.0, excess * 10.0);
                if (excess >= 0.03)
                    add += 1.0;
                if (excess >= 0.08)
                    add += 1.5;
                // A lift above 0.10 with little sideways motion after 3 air ticks, outside the
                // jump curve, adds 0.85 more.
                if (clientDy > 0.10 && dh < 0.25 && air >= 3 && !vanillaJumpBallistic)
                    add += 0.85;
                if (clientDy < -0.85) {
                    // Example: dy -1.5 at 35 air ticks gives a gate of 1.2 + 0.25 = 1.45. A
                    // smaller excess is forgiven and resets the control-tag streak; a larger one
                    // scores only 20% of the amount.
                    double freeFallExcessGate = clientDy < -1.8 ? 1.8
                            : clientDy < -1.2 ? 1.2 : 0.75;
                    if (air >= 30)
                        freeFallExcessGate += 0.25;
                    if (excess < freeFallExcessGate) {
                        data.decrementBuffer("Fly", 0.70);
                        consecutiveTicks = 0;
                        return;
                    }
                    add *= 0.20;
                }
                // Early small rises (at most 10 air ticks, dy between 0 and 0.50, excess under
                // 0.15) are forgiven.
                if (air <= 10 && clientDy > 0 && clientDy < 0.50 && dh < 0.45 && excess < 0.15) {
                    data.decrementBuffer("Fly", 0.50);
                    return;
                }
                // Runs the vertical alternation tracker on the same deltas before this move's
                // amount is added.
                handleAirMovement(player, data, clientDy, dh, air);

                data.incrementBuffer("Fly", add);
                // Always called with the "unexplained" tag, so the consecutive-tick rule applies
                // only when that tag equals entry 13 of the table.
                handleViolation(player, ctx, clientDy, dh, air, excess, "unexplained");
            } else {
                // Without a known, unprotected world only a light drain applies.
                data.decrementBuffer("Fly", 0.2);
            }
        } else {
            // Beside a solid surface: remember the tick and forgive.
            lastGroundY = data.getTickCount();
            // Being beside a solid surface drains both buffers and resets the freefall anchor and
            // the clamp and flat-hover streaks.
            data.decrementBuffer("Fly", 1.0);
            data.decrementBuffer("GlideHack", 1.0);
            ballisticPrevVelY = Double.NaN;
            ballisticDriftSum = 0.0;
            groundTicks = 0;
            airTicks = 0;
        }
    }

  /**
   * Timestamp of the previous move for getTimeGap. A value of 0 or below means no earlier move was
   * seen.
   */
  private long lastApi = -1L;

  /**
   * Tracks a vertical delta inside a fixed band that flips between two sides of a limit from one
   * move to the next. Each flip adds 1 to the counter buffer (entry 9 of the table); the last
   * delta is kept in the buffer named by entry 10. Reaching the counter threshold alerts, then
   * resets the counter and raises the buffer named by entry 2 to at least 1.0. The tracker needs
   * at least 2 air ticks and no ground; otherwise both buffers are cleared.
   */
  private void handleAirMovement(Player player, PlayerData data, double
      dy, double horizontal, int airTicksToUse) {
    if (airTicksToUse >= 2 && !player.isOnGround()) {
      // The upper and lower bounds of the watched band are fixed constants.
      boolean pausedVertical = dy < Double.longBitsToDouble(0x7660AB735A9EBE8AL ^ 0xC9D4D1921D30AAF1L);
      if (pausedVertical) {
        double lowYThreshold = Double.longBitsToDouble(0xE1117E8141C60232L ^ 0x5ED8E718D85F9BA8L);
        if (dy > lowYThreshold) {
          double peakCount = data.getBuffer(encodedStrings[9]);
          double previousDelta = data.getBuffer(encodedStrings[10]);

          // The pattern matches when the current and previous vertical deltas fall on opposite sides of the limit
          boolean pattern = false;
          // A stored previous delta of 0 means none was recorded, because the branches below clear
          // it to 0.
          if (previousDelta != 0.0) {
            double repeatMin = Double.longBitsToDouble(0xA098FD98B67CA67L ^ 0xB5C8645C95DF9B8BL);
            boolean highDrop = dy < repeatMin;
            boolean lastHigh = previousDelta < Double.longBitsToDouble(0x39cd0fb654ba2b6bL ^ 0x860ce4334a027a87L);
            // A flip means the current and previous deltas fall on opposite sides of the limit;
            // two moves on the same side do not count.
            pattern = highDrop != lastHigh;
          }
          // The current delta is stored before scoring, so the next move compares against it.
          data.setBuffer(encodedStrings[10], dy);

          if (pattern) {
            peakCount += 1.0;
            data.setBuffer(encodedStrings[9], peakCount);
            if (peakCount >= Double.longBitsToDouble(0x8234E598A6EDBF9CL ^ 0xC224E598A6EDBF9CL)) {
              plugin().sendAlert(player, encodedStrings[2],
                  String.format(encodedStrings[11],
                  dy, previousDelta, peakCount, airTicksToUse), null);

              // After an alert the counter restarts from a fixed value instead of zero.
              data.setBuffer(encodedStrings[9], Double.longBitsToDouble(0xb87999c96fdd2f50L ^ 0x879999c96fdd2f50L));

              String alertKey = encodedStrings[2];
              double value = data.getBuffer(encodedStrings[2]);
              data.setBuffer(alertKey, Math.max(value, 1.0));
            }
          } else {
            // A move with no flip lowers the counter by a fixed step, but never below zero.
            peakCount = Math.max(0.0, peakCount - Double.longBitsToDouble(0x15C91EE5C2089F05L ^ 0x2A291EE5C2089F05L));
            String peakKey = encodedStrings[9];
            data.setBuffer(peakKey, peakCount);
          }
          return;
        }
      }
      // Outside the watched vertical range: let the pattern buffer decay and forget the last delta
      String d = encodedStrings[9];
      double val = data.getBuffer(encodedStrings[9]);
      data.setBuffer(d, Math.max(0.0,
          (val - Double.longBitsToDouble(0xAD5C5A21D0D7F476L ^ 0x928F6912E3E4C745L))));
      data.setBuffer(encodedStrings[10], 0.0);
      return;
    }
    // On the ground, or within the first air tick, both buffers are cleared.
    data.setBuffer(encodedStrings[9], 0.0);
    data.setBuffer(encodedStrings[10], 0.0);
  }

  /**
   * Converts the gap between this move and the previous one into a tick span. It prefers the
   * packet timestamp and uses the wall clock only without input. The first call assumes a 50 ms
   * gap and gaps under 1 ms are raised to 1. Gaps above 900 ms return a fixed constant; shorter
   * ones return gap divided by a constant, but never below 1.0. lastApi is updated on every call,
   * so a second call for the same move would measure an almost zero gap.
   */
  private double getTimeGap(PredictionResult prediction) {
    long now = prediction != null && prediction.input() != null
        ? prediction.input().timestampPacket()
        : System.currentTimeMillis();

    long previous = lastApi;

    long gap;
    if (previous > 0L) {
      gap = now - lastApi;
    } else {
      gap = 50L;
    }

    lastApi = now;

    if (gap < 1L) {
      gap = 1L;
    }

    if (gap > 900L) {
      return Double.longBitsToDouble(0x39E4A4F3120CB781L ^ 0x8614A4F3120CB781L);
    }
    return Math.max(1.0, gap / Double.longBitsToDouble(0xAF1A9DD480397D9L ^ 0x4AB8A9DD480397D9L));
  }

  /**
   * Physics mode from the protocol adapter's profile for this player; MODERN when the plugin,
   * adapter or profile is missing.
   */
  private static PhysicsMode getPhysicsMode(Player player, PlayerData data) {
    Main plugin = Main.getInstance();
    ProtocolAdapter adapter = plugin != null ? plugin.getProtocolVersionAdapter() : null;
    return adapter != null
        ? Optional.ofNullable(adapter.getProfile(player, data))
        .map(profile -> profile.physics)
        .orElse(PhysicsMode.MODERN)
        : PhysicsMode.MODERN;
  }

    /**
     * Reasons the ballistic freefall check must not run: climbing, swimming, riptide, gliding,
     * vehicles, flight, slow falling, levitation, water, lava at the feet or eyes, slowing blocks
     * at the feet, or a block name equal to entry 12 of the table.
     */
    private static boolean isFallSafe(Player p) {
        if (p.isClimbing() || p.isSwimming() || p.isRiptiding() || p.isGliding() || p.isInsideVehicle() || p.isFlying()) return true;
        if (p.hasPotionEffect(PotionEffectType.SLOW_FALLING) || p.hasPotionEffect(PotionEffectType.LEVITATION)) return true;
        if (p.isInWater()) return true;

        Location loc = p.getLocation();
        // Without a location or world the fall counts as protected, which resets the freefall
        // anchor rather than judging it.
        if (loc == null || loc.getWorld() == null) return true;

        Material blockMaterial = loc.getBlock().getType();
        Material headMaterial = p.getEyeLocation().getBlock().getType();

        if (blockMaterial == Material.LAVA || headMaterial == Material.LAVA) return true;

        // Blocks that slow or cancel falling at the feet
        if (blockMaterial == Material.POWDER_SNOW
                || blockMaterial == Material.BUBBLE_COLUMN
                || blockMaterial == Material.COBWEB) {
            return true;
        }

        return encodedStrings[12].equals(blockMaterial.name());
    }

    /**
     * Tells whether something can hold or slow the player within the given distance below the
     * feet. It uses the cached block view when the player's PlayerData has known data, otherwise
     * it samples a 3x3 pattern of live blocks layer by layer.
     */
    private static boolean hasGroundWithin(Player p, double distance) {
        Location loc = p.getLocation();
        // Without a location the player is treated as supported, so nothing is judged.
        if (loc == null || loc.getWorld() == null) return true;

        LayeredBlockView world = null;
        try {
            PlayerData d = null;
            Main plugin = Main.getInstance();
            if (plugin != null) d = plugin.getData(p);
            if (d != null) world = d.getWorldCache();
        } catch (Throwable ignored) {}
        if (world != null && world.hasKnownData()) {
            return BlockSupport.hasSupportBelow(world, loc.getX(), loc.getY(), loc.getZ(), distance);
        }

        // Fallback: sample a 3x3 grid around the feet, stepping downwards
        double[] checkX = { -0.3, 0.3, 0.0 };
        double[] checkZ = { -0.3, 0.3, 0.0 };

        // Example: a distance of 0.55 gives ceil(1.1) = 2 steps, so offsets -0.05 and -0.55 are
        // sampled and -1.05 stops the loop.
        int steps = Math.max(1, (int) Math.ceil(distance / 0.5));

        for (int s = 0; s <= steps; s++) {
            double yOff = -0.05 - (s * 0.5);
            if (yOff < -distance) break;

            for (double xc : checkX) {
                for (double zc : checkZ) {
                    Material mat;
                    try {
                        mat = loc.clone().add(xc, yOff, zc).getBlock().getType();
                    } catch (Throwable ignored) {
                        // A failed lookup counts as support.
                        return true;
                    }
                    if (mat != null) {
                        // Besides solid blocks, liquids, climbables, webs, powder snow, slime,
                        // honey and bubble columns count as ground.
                        if (mat.isSolid() || mat == Material.WATER || mat == Material.LAVA
                                || mat == Material.LADDER || mat == Material.VINE
                                || mat == Material.SCAFFOLDING || mat == Material.COBWEB
                                || mat == Material.POWDER_SNOW || mat == Material.SLIME_BLOCK
                                || mat == Material.HONEY_BLOCK || mat == Material.BUBBLE_COLUMN) return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Turns a flagged move into an alert once the buffer named by entry 2 of the table reaches a
     * fixed threshold. The tag equal to entry 13 must also repeat on consecutive ticks: a first
     * hit returns without alerting, a hit on the next tick proceeds. Any other tag clears that
     * streak. After an alert the buffer is reset to a fixed value and, when rollback is on and the
     * player has at least 12 air ticks, the player is returned to the pre-move position.
     */
    private void handleViolation(Player player, PredictionResult ctx, double dy, double dh, int air, double excessV, String tag) {
        if (encodedStrings[13].equals(tag)) {
            int currentTick = data.getTickCount();
            if (lastCheckTick == currentTick - 1) {
                consecutiveTicks++;
            } else {
                consecutiveTicks = 1;
            }
            lastCheckTick = currentTick;
            
            if (consecutiveTicks < 2) {
                return;
            }
        } else {
            consecutiveTicks = 0;
            lastCheckTick = Integer.MIN_VALUE;
        }
        
        double buffer = data.getBuffer(encodedStrings[2]);
        if (buffer >= Double.longBitsToDouble(0x914b566fc4c58d29L ^ 0xd159566fc4c58d29L)) {
            String violationInfo;
            // A positive excess is reported with the format of entry 14, which takes the excess as
            // well; otherwise entry 15 without it.
            if (excessV > 0.0) {
                violationInfo = String.format(encodedStrings[14],
                    tag, dy, dh, air, excessV);
            } else {
                violationInfo = String.format(encodedStrings[15],
                    tag, dy, dh, air);
            }
            plugin().sendAlert(player, encodedStrings[2], violationInfo, null);
            data.setBuffer(encodedStrings[2], Double.longBitsToDouble(0xf7f1c3b3ca41b334L ^ 0xc802f080f9728007L));
            // Rollback a una posición segura
            if (plugin().isRollbackEnabled() && plugin().getRollbackManager() != null && air >= 12) {
                Location fromLoc = player.getLocation();
                // The pre-move prediction state gives the return position with its yaw and pitch;
                // without it the current location is used.
                if (ctx != null && ctx.before() != null && ctx.before().initialized) {
                    fromLoc = new Location(player.getWorld(), ctx.before().x, ctx.before().y, ctx.before().z, ctx.before().yaw, ctx.before().pitch);
                }
                plugin().getRollbackManager().teleportToSafeLocation(player, data, fromLoc);
            }
        }
    }
    
    /**
     * Verifica si un material es un SpecialBlock (lista explícita).
     */
    private static boolean isSpecialBlock(Material mat) {
        // Null never matches.
        if (mat == null) return false;
        return mat == Material.COBWEB
            || encodedStrings[12].equals(mat.name());
    }
    
    private static boolean isNearSpecialBlock(Player p, PlayerData d) {
        Location loc = p.getLocation();
        if (loc == null || loc.getWorld() == null) return false;
        
        // Usar WorldCache si hay datos conocidos
        LayeredBlockView cache = d != null ? d.getWorldCache() : null;
        boolean hasCacheData = cache != null && cache.hasKnownData();
        
        int minX = (int)Math.floor(loc.getX() - Double.longBitsToDouble(0x6fac93b1bbb686e4L ^ 0x507fa0828885b5d7L) + Double.longBitsToDouble(0x584aee0b1ea1231L ^ 0x3bfe79122b56bd79L)), maxX = (int)Math.floor(loc.getX() + Double.longBitsToDouble(0xbb4256fcd15e506aL ^ 0x849165cfe26d6359L) - Double.longBitsToDouble(0x4311dbd03f0b36c3L ^ 0x7d6b0c22a5b7998bL));
        int minY = (int)Math.floor(loc.getY() + Double.longBitsToDouble(0x8f49a72b58ce5c3bL ^ 0xb13370d9c272f373L)), maxY = (int)Math.floor(loc.getY() + Double.longBitsToDouble(0xdab89d71b32c6784L ^ 0xe54451bd7fe0ab49L) - Double.longBitsToDouble(0x57af5aa4db73fd72L ^ 0x69d58d5641cf523aL));
        int minZ = (int)Math.floor(loc.getZ() - Double.longBitsToDouble(0xcede435cb9e22cc9L ^ 0xf10d706f8ad11ffaL) + Double.longBitsToDouble(0x951977d0c166cbb2L ^ 0xab63a0225bda64faL)), maxZ = (int)Math.floor(loc.getZ() + Double.longBitsToDouble(0x7d305b5016634994L ^ 0x42e3686325507aa7L) - Double.longBitsToDouble(0xeca11d87c1341012L ^ 0xd2dbca755b88bf5aL));
        
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    Material mat = null;
                    if (hasCacheData) {
                        mat = cache.getBlockType(x, y, z);
                    } else {
                        try { mat = loc.getWorld().getBlockAt(x, y, z).getType(); } catch (Throwable ignored) {}
                    }
                    if (isSpecialBlock(mat)) return true;
                }
            }
        }
        return false;
    }

    /**
     * Probes the block column at the player's position at a few fixed heights
     * and reports whether any of them is an exempting block.
     */
    private static boolean hasExemptBlockInColumn(Player player, PlayerData data) {
        Location loc = player.getLocation();
        if (loc != null && loc.getWorld() != null) {
            LayeredBlockView world = data != null ? data.getWorldCache() : null;
            int bx = loc.getBlockX();
            int bz = loc.getBlockZ();
            double baseY = loc.getY();
            double[] yOffsets = new double[] { -0.2, 0.0, 0.5, 1.0, 1.5, 1.8 };
            for (double yOff : yOffsets) {
                int by = (int) Math.floor(baseY + yOff);
                if (world == null || !world.hasKnownData()) {
                    // No cached world data: read the live block
                    try {
                        Material live = loc.clone().add(0.0, yOff, 0.0).getBlock().getType();
                        if (isExemptBlock(live)) {
                            return true;
                        }
                    } catch (Throwable e) {}
                } else {
                    Material cached = world.getBlockType(bx, by, bz);
                    if (isExemptBlock(cached)) {
                        return true;
                    }
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Scans a 3x3 area around the player from one block below up to two blocks
     * above, in half-block steps, for an exempting block.
     */
    private static boolean hasExemptBlockNearby(Player player, PlayerData data) {
        Location loc = player.getLocation();
        if (loc != null && loc.getWorld() != null) {
            LayeredBlockView world = data != null ? data.getWorldCache() : null;
            double baseX = loc.getX();
            double baseY = loc.getY();
            double baseZ = loc.getZ();
            for (double dx = -1.0; dx <= 1.0; dx += 1.0) {
                for (double dz = -1.0; dz <= 1.0; dz += 1.0) {
                    for (double dy = -1.0; dy <= 2.0; dy += 0.5) {
                        int bx = (int) Math.floor(baseX + dx);
                        int by = (int) Math.floor(baseY + dy);
                        int bz = (int) Math.floor(baseZ + dz);
                        Material type = null;
                        if (world != null && world.hasKnownData()) {
                            type = world.getBlockType(bx, by, bz);
                        } else {
                            try {
                                type = loc.getWorld().getBlockAt(bx, by, bz).getType();
                            } catch (Throwable e) {}
                        }
                        if (isExemptBlock(type)) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Whether the player currently has (or very recently had) a levitation or
     * slow falling effect.
     */
    private boolean hasLevitationContext(Player player) {
        if (player == null) {
            return false;
        }
        long nowMs = System.currentTimeMillis();
        try {
            if (player.hasPotionEffect(PotionEffectType.LEVITATION)
                    || player.hasPotionEffect(PotionEffectType.SLOW_FALLING)) {
                if (this.data != null) {
                    this.data.markLevitationEffect(nowMs);
                }
                return true;
            }
        } catch (Throwable e) {}
        // Fallback: match active effects by type name
        try {
            for (PotionEffect pe : player.getActivePotionEffects()) {
                if (pe != null && pe.getType() != null) {
                    String tn = pe.getType().getName();
                    if (tn == null) {
                        continue;
                    }
                    String u = tn.toUpperCase(Locale.ROOT);
                    if (!u.contains(FlightCheck.encodedStrings[16])) {
                        if (!u.contains(FlightCheck.encodedStrings[17])) {
                            continue;
                        }
                    }
                    if (this.data != null) {
                        this.data.markLevitationEffect(nowMs);
                    }
                    return true;
                }
            }
        } catch (Throwable e) {}
        // Fallback: look up the effect types by name
        try {
            PotionEffectType lev = PotionEffectType.getByName(FlightCheck.encodedStrings[16]);
            PotionEffectType slow = PotionEffectType.getByName(FlightCheck.encodedStrings[18]);
            if (lev != null && player.hasPotionEffect(lev)) {
                if (this.data != null) {
                    this.data.markLevitationEffect(nowMs);
                }
                return true;
            }
            if (slow != null && player.hasPotionEffect(slow)) {
                return true;
            }
        } catch (Throwable e) {}
        if (this.data != null) {
            try {
                if (this.data.getTrustedPotionEffects() != null && (this.data.getTrustedPotionEffects()
                        .containsKey(PotionEffectType.LEVITATION)
                        || this.data.getTrustedPotionEffects().containsKey(PotionEffectType.SLOW_FALLING))) {
                    return true;
                }
                // Keep the exemption for a short while after the effect was last seen
                if (this.data.getLastLevitationEffectTime() <= 0L
                        || nowMs - this.data.getLastLevitationEffectTime() >= 2500L) {
                    return false;
                }
                return true;
            } catch (Throwable e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Scans the 3x3x3 blocks around the player and tells whether the player stands
     * on top of one of them, with a looser height window for partial blocks.
     */
    private static boolean isStandingOnBlock(Player player) {
        final Location loc = player.getLocation();
        if (loc != null && loc.getWorld() != null) {
            try {
                final double posX = loc.getX();
                final double posY = loc.getY();
                final double posZ = loc.getZ();
                final int blockX = (int) Math.floor(posX);
                final int blockY = (int) Math.floor(posY);
                final int blockZ = (int) Math.floor(posZ);

                for (int dx = -1; dx <= 1; dx++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        for (int dy = -1; dy <= 1; dy++) {
                            final World world = loc.getWorld();
                            final Material type = world.getBlockAt(blockX + dx, blockY + dy, blockZ + dz).getType();

                            // Air and unknown types are skipped before any name is compared.
                            if (type == null || type.isAir()) continue;
                            final String typeName = type.name();

                            // Blocks whose name matches one of the table entries, or any solid block
                            final boolean partial = typeName.contains(encodedStrings[19])
                                    || typeName.contains(encodedStrings[20])
                                    || typeName.contains(encodedStrings[21])
                                    || typeName.contains(encodedStrings[22])
                                    || typeName.contains(encodedStrings[23])
                                    || typeName.contains(encodedStrings[24])
                                    || typeName.contains(encodedStrings[25])
                                    || typeName.contains(encodedStrings[26])
                                    || typeName.contains(encodedStrings[27])
                                    || typeName.contains(encodedStrings[28])
                                    || typeName.contains(encodedStrings[29])
                                    || typeName.contains(encodedStrings[30])
                                    || typeName.contains(encodedStrings[31])
                                    || typeName.contains(encodedStrings[32])
                                    || typeName.contains(encodedStrings[33])
                                    || typeName.contains(encodedStrings[34])
                                    || typeName.contains(encodedStrings[35])
                                    || typeName.contains(encodedStrings[36])
                                    || type.isSolid();

                            if (!partial) continue;

                            final double centerX = blockX + dx + 0.5;
                            final double centerZ = blockZ + dz + 0.5;
                            final double horizontalDist = Math.hypot(posX - centerX, posZ - centerZ);
                            // Blocks whose center is more than 1.45 from the player horizontally
                            // cannot be stood on and are skipped.
                            if (horizontalDist > 1.45) continue;

                            // Blocks whose names match none of entries 19, 37, 38 and 20 use a top
                            // at +0.5, +1.5 or +1.0, depending on entries 27, 25 and 26.
                            if (!typeName.contains(encodedStrings[19])
                                    && !typeName.contains(encodedStrings[37])
                                    && !typeName.contains(encodedStrings[38])
                                    && !typeName.contains(encodedStrings[20])) {
                                double blockTop;
                                if (typeName.contains(encodedStrings[27])) {
                                    blockTop = blockY + dy + 0.5;
                                } else if (typeName.contains(encodedStrings[25]) || typeName.contains(encodedStrings[26])) {
                                    blockTop = blockY + dy + 1.5;
                                } else {
                                    blockTop = blockY + dy + 1.0;
                                }

                                // Example: a full block at y 63 has its top at 64.0, so feet from
                                // 63.5 to 64.7 count as standing on it.
                                if (posY >= blockTop - 0.5 && posY <= blockTop + 0.7) {
                                    return true;
                                }
                                continue;
                            }

                            // Blocks matching entries 19, 37, 38 or 20 use a top of +0.875, within
                            // 1.35 horizontally and from 0.55 below to 0.75 above that top.
                            final double blockTop = blockY + dy + 0.875;
                            if (horizontalDist <= 1.35
                                    && posY >= blockTop - 0.55 && posY <= blockTop + 0.75) {
                                return true;
                            }
                        }
                    }
                }
            } catch (Throwable e) {
            }
            return false;
        }
        return false;
    }

    /**
     * Jump velocity: a fixed base plus a fixed factor times (amplifier + 1) when Jump Boost is
     * active. Any failure returns the base.
     */
    private static double getJumpBoostMotion(Player p) {
        double jbm = Double.longBitsToDouble(0x3f337898c495d54eL ^ 0xe999df6a81afafL);
        try {
            if (p != null) {
                PotionEffect jb = p.getPotionEffect(PotionEffectType.JUMP_BOOST);
                if (jb != null) {
                    double baseMotion = jbm;
                    double boostAmount = jb.getAmplifier() + 1;
                    double boostFactor = Double.longBitsToDouble(0xB6B7_FB3C_B29C_8EF6L ^ 0x890E_62A5_2B05_176CL);
                    jbm = baseMotion + boostAmount * boostFactor;
                }
            }
        } catch (Throwable t) {
        }
        return jbm;
    }

    /**
     * Steps a vertical velocity from the jump value, applying a fixed gravity and drag each step,
     * for up to 16 steps. Returns true when dy is within a fixed tolerance of any step, and stops
     * early once the velocity falls below a fixed floor.
     */
    private static boolean matchesJumpTrajectory(double dy, int mode, double jbm) {
        double vel = jbm;
        // Simulate up to 16 ticks of vertical motion (gravity, then drag) and look for a match.
        for (int i = 0; i < 16; i++) {
            if (Math.abs(dy - vel) <= Double.longBitsToDouble(0x0BCC_4F5D_1B45_9865L ^ 0x346B_4560_6BE6_4F6FL)) {
                return true;
            }
            vel = (vel - Double.longBitsToDouble(0x54C9_B893_5344_6967L ^ 0x6B7D_C272_14EA_7D1CL))
                    * Double.longBitsToDouble(0xadbb519d07dc54c8L ^ 0x92540db5f21edb94L);
            if (vel < Double.longBitsToDouble(0x93E1_AE29_82D5_F1A5L ^ 0x2C00_37B0_1B4C_683FL))
                break;
        }
        return false;
    }

    /**
     * The server's water flag answers first. Otherwise the block names up the player's column, in
     * fixed steps up to a fixed height, are compared with entries 44 to 46 of the strings table;
     * after the last step the block at a fixed offset from the feet gets the same comparison.
     */
    private static boolean isInLiquid(Player p) {
        if (p == null)
            return false;
        try {
            if (p.isInWater())
                return true;
            Location loc = p.getLocation();
            double y = 0.0;
            if (loc == null || loc.getWorld() == null)
                return false;
            do {
                if (y > Double.longBitsToDouble(0x6482_5046_C6DA_9EE6L ^ 0x5B7B_C9DF_5F43_077CL)) {
                    // Column scanned: finally look at the block just below the feet.
                    Material below = loc.clone().add(0.0,
                            Double.longBitsToDouble(0xa244303426d4694aL ^ 0x1d8da9adbf4df0d0L), 0.0).getBlock()
                            .getType();
                    String belowName = below.name();
                    return belowName.contains(strings[44]) || belowName.contains(strings[45])
                            || belowName.contains(strings[46]);
                }
                Location lCheck = loc.clone().add(0, y, 0);
                Material mat = lCheck.getBlock().getType();
                String matName = mat.name();
                if (matName.contains(strings[44]) || matName.contains(strings[45])
                        || matName.contains(strings[46])) {
                    return true;
                }
                y += Double.longBitsToDouble(0xCED3_FB08_090F_15BCL ^ 0xF10A_6291_9096_8C26L);
            } while (true);
        } catch (Throwable t) {
        }
        return false;
    }

    /**
     * Compares block names against entries 47 and 48 of the strings table. Four fixed depths under
     * the feet are checked first, then every block under the bounding box's footprint at a fixed
     * depth below its bottom. A lookup failure returns false.
     */
    private static boolean isNearSpecialBlock(Player p) {
        if (p == null)
            return false;
        try {
            Location loc = p.getLocation();
            double[] offsets = new double[4];
            offsets[0] = Double.longBitsToDouble(0xD999_3ED8_48A3_B67EL ^ 0xE630_A741_D13A_2FE4L);
            offsets[1] = Double.longBitsToDouble(0x2C52_7C78_D83B_8993L ^ 0x139B_E5E1_41A2_1009L);

            offsets[2] = Double.longBitsToDouble(0x8AFB_2E16_43B0_FC7AL ^ 0xB51B_2E16_43B0_FC7AL);

            offsets[3] = 1.0;
            double[] yOffs = offsets;

            // Blocks directly below the player at several depths.
            for (int i = 0; i < yOffs.length; i++) {
                double yOff = yOffs[i];
                Location check = loc.clone().subtract(0, yOff, 0);
                Block block = check.getBlock();
                if (block != null) {
                    String typeName = block.getType().name();
                    if (typeName.contains(strings[47])) {
                        return true;
                    } else if (typeName.contains(strings[48])) {
                        return true;
                    }
                }
            }

            // Every block under the player's bounding box.
            BoundingBox bb = p.getBoundingBox();
            int minX = (int) Math.floor(bb.getMinX());
            double maxXCalc = Math.floor(bb.getMaxX());
            int maxX = (int) maxXCalc;
            int minZ = (int) Math.floor(bb.getMinZ());
            int maxZ = (int) Math.floor(bb.getMaxZ());
            double minY = bb.getMinY();

            int yMin = (int) Math.floor(minY - Double.longBitsToDouble(0xD276_EE42_C08E_1E05L ^ 0xEDB5_DD71_F3BD_2D36L));

            for (int x = minX; x <= maxX; x++) {
                for (int z = minZ; z <= maxZ; z++) {
                    String type = p.getWorld().getBlockAt(x, yMin, z).getType().name();
                    if (type.contains(strings[47])) {
                        return true;
                    } else if (type.contains(strings[48])) {
                        return true;
                    }
                }
            }
            return false;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Base64-decodes the text, then XORs each byte with a 16-byte key. The key comes from a linear
     * congruential sequence with a fixed seed, using the top byte of each step; Java int
     * arithmetic wraps on overflow, so every call builds the same key.
     */
    private static byte[] decodeXorBase64(String b64) {
        byte[] data = Base64.getDecoder().decode(b64);
        byte[] key = new byte[16];
        int seed = 2127587998;
        for (int i = 0; i < 16; i++) {
            seed = seed * 1103515245 + 12345;
            key[i] = (byte) (seed >>> 24);
        }
        for (int i = 0; i < data.length; i++) {
            data[i] ^= key[i % 16];
        }
        return data;
    }

/**
 * Movement checks that compare a player's state before and after a move, using fields of
 * PredictionResult and PlayerState.
 */
    // True when the plugin's TPS monitor reports a stall within the last 2000 ms.
    private boolean hadRecentTpsStall() {
        if (plugin() != null && plugin().getTpsMonitor() != null) {
            TpsMonitor tpsMonitor = plugin().getTpsMonitor();
            if (tpsMonitor.hadRecentStall(2000L)) {
                return true;
            }
        }
        return false;
    }

    // True when both the vertical and the horizontal movement fall inside the jump windows.
    static boolean isJumping(PredictionResult ctx) {
        if (ctx != null) {
            if (ctx.beforeRef() != null && ctx.afterRef() != null) {
                double y = ctx.afterRef().y;
                double dy = y - ctx.beforeRef().y;
                PlayerState2 afterState = ctx.afterRef();
                double x = afterState.x;
                double dx = x - ctx.beforeRef().x;
                double z = ctx.afterRef().z;
                PlayerState2 beforeState = ctx.beforeRef();
                double beforeZ = beforeState.z;
                double hx = Math.hypot(dx, z - beforeZ);
                if (dy > Double.longBitsToDouble(0xd84082723e1cdb96L ^ 0xe7e169f720a48a7aL)) {
                    double dyUpperBound = Double.longBitsToDouble(0x5020968aa526f109L ^ 0x6fc55405f90e04caL);
                    if (dy <= dyUpperBound) {
                        if (hx > Double.longBitsToDouble(0x79d3409b7f13e6a7L ^ 0x46773a7a38bdf2dcL)) {
                            if (hx <= Double.longBitsToDouble(0x261da1815088957eL ^ 0x19faabbc202b4274L)) {
                                return true;
                            }
                        }
                    }
                }
                return false;
            }
        }
        return false;
    }

    // True for a small downward step with enough horizontal movement; while airborne it only
    // counts for the first 10 air ticks.
    static boolean isShortFall(PredictionResult ctx, boolean afterGround, int airTicks) {
        if (ctx != null) {
            if (ctx.beforeRef() != null && ctx.afterRef() != null) {
                PlayerState2 afterState = ctx.afterRef();
                double y = afterState.y;
                PlayerState2 beforeState = ctx.beforeRef();
                double deltaY = y - beforeState.y;
                double dy = deltaY;
                double x = ctx.afterRef().x;
                PlayerState2 beforeStateX = ctx.beforeRef();
                double dx = x - beforeStateX.x;
                double z = ctx.afterRef().z;
                PlayerState2 beforeStateZ = ctx.beforeRef();
                double beforeZ = beforeStateZ.z;
                double hypot = Math.hypot(dx, z - beforeZ);
                double hx = hypot;
                if (!(dy >= 0.0)) {
                    double dyLowerBound = Double.longBitsToDouble(0x7686d3491a459404L ^ 0xc9621f85d68958c9L);
                    if (!(dy < dyLowerBound)) {
                        if (!(hx <= Double.longBitsToDouble(0xf135c3ca575f00c6L ^ 0xce9c5a53cec6995cL))) {
                            if (!afterGround) {
                                if (airTicks > 10) {
                                    return false;
                                }
                            }
                            return true;
                        }
                    }
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Gliding: the move is held against the glide the prediction expected. Firework boosts,
     * riptide, velocity, a teleport and an unknown or unprotected world only decay the buffer;
     * rising or speeding up beyond the prediction and its tolerance fills Fly, which alerts at 3.
     */
    private void checkElytraFlight(PredictionResult ctx) {
        Player player = player();
        if (ctx == null || player == null) return;
        long nowMs = System.currentTimeMillis();
        boolean boosted = nowMs - data.getLastFireworkBoost() < 5000L
                || nowMs - data.getLastRealFireworkBoost() < 4500L;
        if (boosted || player.isRiptiding() || data.isVelocityExempt() || data.isTeleportExempt()
                || !ctx.worldKnown() || ctx.unprotectedDomain() != ProtectionDomain.NONE) {
            data.decrementBuffer("Fly", 0.5);
            return;
        }
        // The tolerance is the prediction's own, but never below 0.03.
        double tolerance = Math.max(0.03, ctx.toleranceUsed());
        // Only gains count: sinking faster or flying slower than the glide allows is not flight.
        double excessV = ctx.clientDy() - ctx.predictedDy() - tolerance;
        // Example: a horizontal speed of 1.20 against a predicted 1.00 with 0.05 tolerance gives
        // an excess of 0.15, which adds 0.75 + 1.5 = 2.25.
        double excessH = Math.hypot(ctx.clientDx(), ctx.clientDz())
                - Math.hypot(ctx.predictedDx(), ctx.predictedDz()) - tolerance;
        // The larger excess decides, so going too fast alone or rising too high alone is enough.
        double excess = Math.max(excessV, excessH);
        if (excess <= 0.0) {
            data.decrementBuffer("Fly", 0.3);
            return;
        }
        // Example: an excess of 0.1 adds 1.75, so two such ticks alert.
        data.incrementBuffer("Fly", 0.75 + Math.min(2.0, excess * 10.0));
        if (data.getBuffer("Fly") >= 3.0) {
            plugin().sendAlert(player, "Fly", String.format(
                    "elytra-fly (y=%.3f predY=%.3f excessV=%.3f excessH=%.3f)",
                    ctx.clientDy(), ctx.predictedDy(), excessV, excessH), null);
            data.setBuffer("Fly", 0.45);
        }
    }

    /**
     * True while the levitation effect is active. Each sighting is recorded, so the
     * post-levitation windows that read the last levitation time see it.
     */
    private boolean isLevitating(Player player) {
        if (!player.hasPotionEffect(PotionEffectType.LEVITATION)) return false;
        if (data != null) data.markLevitationEffect(System.currentTimeMillis());
        return true;
    }

    /** True when the player's bounding box overlaps a web-like block (isSpecialBlock). */
    private static boolean isInsideWebBox(Player p, PlayerData d) {
        Location loc = p.getLocation();
        if (loc == null || loc.getWorld() == null) return false;
        BoundingBox bb = p.getBoundingBox();
        LayeredBlockView cache = d != null ? d.getWorldCache() : null;
        // The small inset keeps a box that only touches a block face out of that block.
        for (int x = (int) Math.floor(bb.getMinX()); x <= (int) Math.floor(bb.getMaxX() - 1.0E-7); x++) {
            for (int y = (int) Math.floor(bb.getMinY()); y <= (int) Math.floor(bb.getMaxY() - 1.0E-7); y++) {
                for (int z = (int) Math.floor(bb.getMinZ()); z <= (int) Math.floor(bb.getMaxZ() - 1.0E-7); z++) {
                    if (isSpecialBlock(blockTypeAt(loc.getWorld(), cache, x, y, z))) return true;
                }
            }
        }
        return false;
    }

    /**
     * Hazards are the exempting blocks (isExemptBlock) in the 3x3 area from one block below the
     * feet to two above: near them the player's vertical motion is not free flight.
     */
    private boolean isNearHazard(Player player) {
        return hasExemptBlockNearby(player, data);
    }

    /**
     * True when a solid, non-exempting block lies within 0.55 of the feet horizontally, from the
     * feet up to 1.5 above: a partial block underfoot or a ledge the player can stand on or
     * step to.
     */
    private boolean isNearSolidGround(Player player) {
        // 3 x 3 offsets times 4 heights give 36 probes. Exempting solids (slime, honey) are
        // excluded because isNearHazard already covers them.
        Location loc = player.getLocation();
        if (loc == null || loc.getWorld() == null) return false;
        LayeredBlockView cache = data != null ? data.getWorldCache() : null;
        double[] xzOffsets = { -0.55, 0.0, 0.55 };
        double[] yOffsets = { 0.0, 0.5, 1.0, 1.5 };
        for (double ox : xzOffsets) {
            for (double oz : xzOffsets) {
                for (double oy : yOffsets) {
                    Material mat = blockTypeAt(loc.getWorld(), cache, (int) Math.floor(loc.getX() + ox),
                            (int) Math.floor(loc.getY() + oy), (int) Math.floor(loc.getZ() + oz));
                    if (mat != null && mat.isSolid() && !isExemptBlock(mat)) return true;
                }
            }
        }
        return false;
    }

    /**
     * Blocks that hold up, slow or carry a player in ways free-fall physics does not model:
     * liquids, web-like blocks, climbables, scaffolding, powder snow, berry bushes, slime and
     * honey. Null is not exempting.
     */
    private static boolean isExemptBlock(Material mat) {
        // Liquids are recognised through BlockUtils.isLiquid; the web-like test comes from
        // isSpecialBlock.
        if (mat == null) return false;
        return BlockUtils.isLiquid(mat) || isSpecialBlock(mat)
                || mat == Material.LADDER || mat == Material.VINE || mat == Material.SCAFFOLDING
                || mat == Material.TWISTING_VINES || mat == Material.TWISTING_VINES_PLANT
                || mat == Material.WEEPING_VINES || mat == Material.WEEPING_VINES_PLANT
                || mat == Material.CAVE_VINES || mat == Material.CAVE_VINES_PLANT
                || mat == Material.POWDER_SNOW || mat == Material.SWEET_BERRY_BUSH
                || mat == Material.SLIME_BLOCK || mat == Material.HONEY_BLOCK;
    }

    /**
     * True when the player's bounding box, widened by 0.05 sideways, touches a solid block above
     * the floor: the player is pressed against a wall or ledge.
     */
    private static boolean touchesSolidNearby(Player p, PlayerData d) {
        Location loc = p.getLocation();
        if (loc == null || loc.getWorld() == null) return false;
        BoundingBox bb = p.getBoundingBox();
        LayeredBlockView cache = d != null ? d.getWorldCache() : null;
        // Starting 0.01 above the feet leaves out the block the player stands on.
        for (int x = (int) Math.floor(bb.getMinX() - 0.05); x <= (int) Math.floor(bb.getMaxX() + 0.05); x++) {
            // The inset below the top keeps a box that only touches the block above from counting
            // it.
            for (int y = (int) Math.floor(bb.getMinY() + 0.01); y <= (int) Math.floor(bb.getMaxY() - 1.0E-7); y++) {
                for (int z = (int) Math.floor(bb.getMinZ() - 0.05); z <= (int) Math.floor(bb.getMaxZ() + 0.05); z++) {
                    Material mat = blockTypeAt(loc.getWorld(), cache, x, y, z);
                    if (mat != null && mat.isSolid()) return true;
                }
            }
        }
        return false;
    }

    /**
     * True when any of the eight blocks around the player's block, at feet or head height, is
     * solid.
     */
    private static boolean hasSolidAround(Player p, PlayerData d) {
        // 8 neighbouring columns times 2 heights give 16 probes; the player's own column is
        // skipped.
        Location loc = p.getLocation();
        if (loc == null || loc.getWorld() == null) return false;
        LayeredBlockView cache = d != null ? d.getWorldCache() : null;
        int bx = loc.getBlockX();
        int by = loc.getBlockY();
        int bz = loc.getBlockZ();
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (dx == 0 && dz == 0) continue;
                for (int dy = 0; dy <= 1; dy++) {
                    Material mat = blockTypeAt(loc.getWorld(), cache, bx + dx, by + dy, bz + dz);
                    if (mat != null && mat.isSolid()) return true;
                }
            }
        }
        return false;
    }

    /**
     * The block type from the player's block view when it holds data, otherwise from the live
     * world; null when the live lookup fails.
     */
    private static Material blockTypeAt(World world, LayeredBlockView cache, int x, int y, int z) {
        // Live lookups that throw, for example with no world, return null, and callers treat null
        // as not solid and not exempting.
        if (cache != null && cache.hasKnownData()) return cache.getBlockType(x, y, z);
        try {
            return world.getBlockAt(x, y, z).getType();
        } catch (Throwable ignored) {
            return null;
        }
    }
}
