package anticheat;
import java.util.List;
import java.util.Locale;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Flight check that runs several detectors over one movement context: air-control and hover
 * streaks, glide-pattern matching, a freefall drift model, simulated-support tests and a
 * candidate-search residual. The candidate search is static, so every FlightCheck instance shares
 * one search object.
 */
public final class FlightCheck extends Check {

    /* Fly / GlideHack */
    private static final CandidateSearch candidateSearch = new CandidateSearch();
    /**
     * Integer.MIN_VALUE makes the first call miss the per-tick cache and run the ground probe.
     */
    private int lastTick = Integer.MIN_VALUE;
    private boolean checkedThisTick;
    /**
     * NaN means no anchor. The next deep-air tick stores its dy instead of comparing it against a
     * prediction.
     */
    private double ballisticPrevVelY = Double.NaN;
    private double ballisticDriftSum = 0.0;
    private int consecutiveTicks = 0;
    /**
     * Holds the previous tick's glide dy. It is NaN after any reset, so the first tick of a new
     * run cannot extend a streak.
     */
    private double baselineDelta = Double.NaN;
    private int groundTicks = 0;
    private int airTicks = 0;
    /**
     * Holds the tick count of the last call spent beside a solid surface, not a coordinate.
     * Starting at -9999 puts every tick-since window far above 200 on the first calls, so no
     * forgiveness is granted before a real record.
     */
    private int lastGroundY = -9999;
    /**
     * Starts at -9999 like lastGroundY, so the web windows open only after a web box has actually
     * been seen.
     */
    private int lastWebTick = -9999;
    private int stableHoverStreak = 0;
    private int bufferTicks = 0;
    /**
     * Counts consecutive calls without verified ground, capped so it cannot overflow.
     */
    private int flagCount = 0;
    private double lastHoverDh = Double.NaN;
    private int simHoverStreak = 0;
    private int airControlStreak = 0;

    /**
     * Order matters here. Each exemption returns before anything is scored. The exemptions that
     * return also clear the streaks and anchors, so later ticks never compare against motion
     * recorded before the exemption. Each alert drops its buffers back to a low value, so the next
     * alert needs fresh evidence to build up.
     */
    private void checkFlight2(PredictionContext ctx) {
        if (data == null || plugin() == null)
            return;
        Player player = player();
        if (player == null || !player.isOnline())
            return;
        if (PlayerUtil.isCreativeOrSpectator(player) || PlayerUtil.inVehicle(player)) {
            data.decrementBuffer("Fly", 0.8);
            return;
        }
        // Gliding is routed before the allow-flight exemption, so a player who may fly is still
        // judged by the elytra check while gliding.
        if (player.isGliding()) {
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
            // Example: dy 0.15 and dh 0.3 at eight air ticks, with no jump and a levitation record
            // 3 s old, counts as levitation.
            if (dySig > 0.04 && dySig < 0.28 && dhSig < 0.45 &&
                    data.getAirTicks() >= 8 && data.getJumpTicks() <= 0 &&
                    data.getLastLevitationEffectTime() > 0L &&
                    System.currentTimeMillis() - data.getLastLevitationEffectTime() < 8_000L) {
                potionVert = true;
            }
        }
        // Levitation and liquids clear every streak and anchor. The web branch below keeps
        // groundTicks, airTicks and the glide baseline.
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
        // The >= 0 test rejects a web tick recorded after the current count. With the -9999 start,
        // tick 0 gives 9999, outside both windows.
        boolean webAir = insideWebBox || (ticksSinceInsideWeb >= 0 && ticksSinceInsideWeb <= 200);
        // Between 201 and 250 ticks after a web box, only near-zero motion (|dy| ≤ 0.08, dh ≤
        // 0.15) is forgiven.
        if (!webAir && ctx != null && ticksSinceInsideWeb >= 0 && ticksSinceInsideWeb <= 250) {
            // A little longer after leaving, forgive only near-zero motion.
            double dyW = ctx.clientDy();
            double dhW = Math.hypot(ctx.clientDx(), ctx.clientDz());
            if (Math.abs(dyW) <= 0.08 && dhW <= 0.15)
                webAir = true;
        }
        // This branch does not return. Only the block guarded by !webAir is skipped; the climb,
        // glide, freefall and simulation checks further down still run.
        if (webAir) {
            airControlStreak = 0;
            stableHoverStreak = 0;
            lastHoverDh = Double.NaN;
            ballisticPrevVelY = Double.NaN;
            ballisticDriftSum = 0.0;
            data.decrementBuffer("Fly", 1.2);
            data.decrementBuffer("GlideHack", 1.2);
        }
        if (ctx != null && !webAir && !player.isGliding() && !player.isFlying() && !PlayerUtil.inVehicle(player)) {
            double eDy = ctx.clientDy();
            double eDh = Math.hypot(ctx.clientDx(), ctx.clientDz());

            int air = data.getAirTicks();
            boolean solidBelow = false;
            // Probes 0.2 below the feet first. If that fails, it probes one block down, accepted
            // only when the feet are within 1.15 of that block's base. Any exception leaves
            // solidBelow false.
            try {
                Location loc = player.getLocation();
                Block below = loc.clone().subtract(0, 0.2, 0).getBlock();
                solidBelow = below.getType().isSolid();
                if (!solidBelow) {
                    below = loc.clone().subtract(0, 1.05, 0).getBlock();
                    solidBelow = below.getType().isSolid() && (loc.getY() - below.getY()) < 1.15;
                }
            } catch (Throwable ignored) {
            }

            // Up to 14 air ticks counts as an ordinary jump arc and is kept out of hover scoring.
            boolean jumpArc = air > 0 && air <= 14;
            boolean onSoul = isNearSpecialBlock(player);
            if (onSoul) {
                solidBelow = true;
            }
            boolean edgeOrShortSupport = isNearHazard(player) || isNearSolidGround(player)
                    || isStandingOnBlock(player);
            if (edgeOrShortSupport) {
                solidBelow = true;
            }
            try {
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

            // Tries the server climbing flag, then the block resolver at the feet and half a block
            // up, then block-name matching. Matching uses substrings, so any material whose name
            // contains one of these words counts as climbable.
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
                // A climb-speed rise (0.05 < dy < 0.2, dh ≤ 0.12) triggers a 3×2×3 scan around the
                // feet for climbable names.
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
            if (climbingNow) {
                airControlStreak = 0;
                stableHoverStreak = 0;
                lastHoverDh = Double.NaN;
                // RecentClimb is a countdown kept in the buffer store. Further down it drops by 1
                // per call, and while it is positive it blocks deepAir.
                data.setBuffer("RecentClimb", 24.0);
                data.decrementBuffer("Fly", 2.0);
                data.decrementBuffer("GlideHack", 2.0);
            }

            boolean laggyAir = data.isLagSpiking() || data.isConnectionUnstable()
                    || data.isTeleportSettling() || data.isTeleportExempt()
                    || data.getTimeSinceTeleportAdjusted() < 1_200L
                    || (data.getJoinTime() > 0 && System.currentTimeMillis() - data.getJoinTime() < 8_000L);
            // Defaults to 20, so a missing or failing monitor never marks the air as laggy.
            double tpsNow = 20.0;
            try {
                if (plugin() != null && plugin().getTpsMonitor() != null)
                    tpsNow = plugin().getTpsMonitor().getCurrentTPS();
            } catch (Throwable ignored) {
            }
            // TPS below 18.5, ping above 280 or ping variance above 80 each move deep air to the
            // lag branch, which only decays.
            if (tpsNow < 18.5 || data.getPing() > 280 || data.getPingVariance() > 80.0)
                laggyAir = true;
            boolean potionLift = false;
            try {
                potionLift = player.hasPotionEffect(PotionEffectType.LEVITATION)
                        || player.hasPotionEffect(PotionEffectType.SLOW_FALLING);
                // Falls back to matching effect names when the direct type lookups find nothing.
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

            // Air-control evidence accumulates only after 8 air ticks with every exemption off.
            boolean deepAir = !solidBelow && air >= 8 && !onSoul && !climbingNow
                    && !edgeOrShortSupport && !potionLift && data.getBuffer("RecentClimb") <= 0.0
                    && !laggyAir;
            if (edgeOrShortSupport || potionLift) {
                airControlStreak = 0;
                data.decrementBuffer("Fly", 0.9);
                data.decrementBuffer("GlideHack", 0.9);
            }
            if (deepAir) {
                // Near-motionless air is not scored, and it takes 2 off the streak.
                boolean microIdle = Math.abs(eDy) <= 0.02 && eDh < 0.12;
                if (microIdle) {
                    airControlStreak = Math.max(0, airControlStreak - 2);
                    data.decrementBuffer("Fly", 0.55);
                    data.decrementBuffer("GlideHack", 0.55);
                }

                // Deep in the air: holding altitude or slowly lifting while moving sideways.
                boolean holdAltitude = Math.abs(eDy) <= 0.06 && eDh >= 0.12;
                // A slow climb counts only after 12 air ticks and outside a jump that started 1–14
                // ticks ago.
                boolean softLift = eDy > 0.0 && eDy <= 0.35
                        && air >= 12 && eDh >= 0.08 && (data.getJumpTicks() <= 0 || data.getJumpTicks() > 14);
                if (!microIdle && (holdAltitude || softLift)) {
                    airControlStreak++;
                    // Example: holding altitude at 32 air ticks with dy 0.01 and dh 0.2 adds 0.85
                    // + 0.25 + 0.25 = 1.35 to Fly and 1.08 to GlideHack.
                    double add = holdAltitude ? 0.85 : 0.65;
                    if (air >= 30) add += 0.25;
                    // Micro forward wiggle while holding altitude is stronger evidence.
                    if (Math.abs(eDy) <= 0.015 && eDh >= 0.18) add += 0.25;
                    data.incrementBuffer("Fly", add);
                    data.incrementBuffer("GlideHack", add * 0.8);
                    // An alert needs a streak of 12, 24 air ticks and dh ≥ 0.14, plus either a
                    // buffer of 7 or a streak of 18. The streak is cut by only 4 and kept at least
                    // 2, so continued hovering alerts again sooner.
                    if (airControlStreak >= 12 && air >= 24 && eDh >= 0.14
                            && (data.getBuffer("Fly") >= 7.0 || data.getBuffer("GlideHack") >= 7.0
                                    || airControlStreak >= 18)) {
                        plugin().sendAlert(player, "Fly", String.format(
                                "air-control (y=%.3f h=%.3f air=%d streak=%d) [lb-hover]",
                                eDy, eDh, air, airControlStreak), null);
                        data.setBuffer("Fly", 0.8);
                        data.setBuffer("GlideHack", 0.8);
                        airControlStreak = Math.max(2, airControlStreak - 4);
                    }
                } else if (eDy < -0.2) {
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

            // Unlike deepAir, this hover test ignores lag and RecentClimb but excludes the jump
            // arc.
            boolean airborneHover = !solidBelow && air >= 8 && !jumpArc && !onSoul && !potionLift;
            // The streak grows while dh stays within 0.06 of the previous tick, and from a streak
            // of 3 each call adds 1.8. With no other contributions, the fourth matching tick
            // reaches 3.6 and alerts.
            if (airborneHover && Math.abs(eDy) <= 0.035 && eDh >= 0.08 && eDh <= 0.55) {
                if (!Double.isNaN(lastHoverDh) && Math.abs(eDh - lastHoverDh) <= 0.06) {
                    stableHoverStreak++;
                } else {
                    stableHoverStreak = 1;
                }
                lastHoverDh = eDh;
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
                // A tick that misses the hover band without a jump arc, a dy over 0.12 or support
                // keeps the streak and last dh, so one off tick does not end a run.
                stableHoverStreak = 0;
                lastHoverDh = Double.NaN;
            }
        }

        // Checked again outside the air block so it also covers web air and missing context. This
        // check returns and clears every anchor.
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

        // While RecentClimb is positive, a call with dy ≤ 0.08 is forgiven and clears the anchors,
        // and missing context counts as dy 0. A rise above 0.08 falls through to scoring.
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

        if (player.hasPotionEffect(PotionEffectType.LEVITATION) || player.hasPotionEffect(PotionEffectType.SLOW_FALLING)) {
            data.decrementBuffer("Fly", 0.6);
            return;
        }

        // Lag: decay only.
        if (data.isLagSpiking()) {
            data.decrementBuffer("Fly", 0.5);
            return;
        }
        // Recent velocity under an exemption returns without decaying the buffer.
        if (data.isVelocityExempt() && data.getTicksSinceVelocity() < 4)
            return;
        if (data.isInGracePeriod(500)) {
            // Grace period: decay only.
            data.decrementBuffer("Fly", 0.4);
            return;
        }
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
            // This whole branch runs only away from solid surfaces. ticksSinceWeb is measured from
            // lastGroundY, which holds a tick count. Scoring therefore starts only 200 ticks after
            // the last call spent beside a solid surface.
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
                // The slime and wind charge windows are in ticks. The firework, damage and
                // block-place windows below are in milliseconds.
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
                // A block placed within 400 ms drops the freefall anchor but does not return, so
                // the other checks still score this tick.
                if (System.currentTimeMillis() - data.getLastBlockPlace() < 400L) {
                    ballisticPrevVelY = Double.NaN;
                    ballisticDriftSum = 0.0;
                }
            } catch (Throwable ignored) {
            }

            try {
                long nowMs = System.currentTimeMillis();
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

            boolean elytraTransition = false;
            try {
                long nowMs = System.currentTimeMillis();
                // Long.MAX_VALUE when no landing was recorded, which keeps the transition flag
                // off.
                long landingAge = data.getElytraLandingTime() > 0
                        ? (nowMs - data.getElytraLandingTime())
                        : Long.MAX_VALUE;
                elytraTransition = landingAge < 2_500L && !player.isGliding();
            } catch (Throwable ignored) {
            }

            // Spans below 0 or above 1.5 ticks are not judged against one-tick physics; they only
            // decay.
            double spanTicks = getTimeGap(ctx);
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
                // clientGround accepts the client's claim. verifiedGround below accepts only the
                // predicted state or the server.
                boolean clientGround = (ctx.afterRef() != null && ctx.afterRef().onGround) || data.isClientOnGround()
                        || data.isServerOnGround();
                boolean firmGround = data.isServerOnGround() && data.getAirTicks() <= 0;
                boolean onSoulSurface = isNearSpecialBlock(player);
                boolean partialSupport = isNearHazard(player) || isNearSolidGround(player);
                // Soul-type or partial support counts as firm ground and clears the glide counters
                // for this tick.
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

                if (!verifiedGround && !firmGround) {
                    if (flagCount < 100_000) flagCount++;
                } else {
                    flagCount = 0;
                    bufferTicks = 0;
                }

                double gDy = ctx.clientDy();
                double gDh = Math.hypot(ctx.clientDx(), ctx.clientDz());
                // gAir is the smaller of the data air ticks and the local unverified-ground count,
                // with a minimum of 1. A verified landing therefore restarts the count even when
                // the data air ticks disagree.
                int gAir = Math.min(data.getAirTicks(), flagCount);
                gAir = Math.max(gAir, 1);

                if (!firmGround && !onSoulSurface && (gAir >= 3 || (!clientGround && Math.abs(gDy) <= 0.03 && gDh >= 0.15))) {
                    // Flat hover needs two consecutive flat ticks after 4 air ticks.
                    boolean flatHoverCandidate = gAir >= 4 && Math.abs(gDy) <= 0.04 && gDh >= 0.0 && gDh < 0.75;
                    airTicks = flatHoverCandidate ? airTicks + 1 : 0;
                    boolean flatHover = airTicks >= 2;

                    boolean stableHoverCandidate = gAir >= 8 && Math.abs(gDy) <= 0.035 && gDh >= 0.05 && gDh <= 0.55;
                    if (stableHoverCandidate) {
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

                    // Fast descent with horizontal speed in the first 18 air ticks looks like
                    // bunny-hopping and is kept out of the slow-fall patterns.
                    boolean bhopLike = !flatHover && !stableHover && gDh >= 0.18 && gAir <= 18 && gDy < -0.18;
                    boolean slowFall = !bhopLike && gAir >= 8 && gDy < -0.02 && gDy > -0.32 && gDh < 0.22;
                    boolean verySlowFall = !bhopLike && gAir >= 6 && gDy < -0.02 && gDy > -0.18 && gDh < 0.18;
                    boolean jumpOrRecentArc = (gAir > 0 && gAir <= 24) || (data.getJumpTicks() > 0 && data.getJumpTicks() <= 24);
                    // Falling more than 0.018 faster than the previous tick shows gravity acting
                    // and rules out the glide-hover pattern.
                    boolean gravityAccelerating = !Double.isNaN(baselineDelta) && gDy < baselineDelta - 0.018;
                    boolean hoverGlideCandidate = !jumpOrRecentArc && !gravityAccelerating && !bhopLike && !verifiedGround
                            && gDy <= -0.05 && gDy >= -0.105 && gDh >= 0.04 && gDh < 0.55 && gAir >= 28;
                    if (hoverGlideCandidate) {
                        // Counts ticks whose dy stays within 0.022 of the previous one. Six in a
                        // row after 28 air ticks is a glide hover.
                        if (!Double.isNaN(baselineDelta) && Math.abs(gDy - baselineDelta) <= 0.022) bufferTicks++;
                        else if (Double.isNaN(baselineDelta)) bufferTicks = 1;
                        else bufferTicks = 1;
                    } else {
                        bufferTicks = 0;
                    }
                    boolean hoverGlide = bufferTicks >= 6;
                    boolean vulcanDyWindow = gDy <= -0.09 && gDy >= -0.165;
                    boolean jumpArcFall = gAir > 0 && gAir <= 16 && data.getJumpTicks() > 0 && data.getJumpTicks() < 18;
                    boolean clampRange = !jumpArcFall && gAir >= 6 && gDy <= -0.03 && gDy > -0.30 && gDh >= 0.02
                            && gDh <= 0.75;
                    boolean clampFlat = false;
                    boolean vulcanAlt = false;
                    // groundTicks counts sinking ticks in the -0.165..-0.09 band that repeat the
                    // previous dy within 0.028, or that alternate between about -0.100 and -0.155.
                    // Four in a row sets clampFlat. Other in-range ticks take one off instead of
                    // resetting.
                    if (clampRange && spanTicks <= 1.35) {
                        if (!Double.isNaN(baselineDelta)) {
                            double dDiff = Math.abs(gDy - baselineDelta);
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
                    // Stored on every tick in this branch, so the comparisons above always see the
                    // previous tick's dy.
                    baselineDelta = gDy;
                    boolean vulcanHover = !jumpArcFall && gAir >= 8 && vulcanDyWindow && gDh >= 0.02 && gDh <= 0.55
                            && (groundTicks >= 4 || (vulcanAlt && groundTicks >= 3));

                    boolean blatantHorizontalFly = gDh > 0.92 && gAir >= 6;
                    // Only the chestplate item is checked. An elytra worn with no ground claim, 8
                    // air ticks and dy below 0.15 is treated as gliding and exempt from the
                    // horizontal test.
                    boolean wearingElytra = false;
                    try {
                        ItemStack chest = player.getInventory().getChestplate();
                        wearingElytra = chest != null && chest.getType() == Material.ELYTRA;
                    } catch (Throwable ignored) {}
                    boolean likelyElytraFlight = wearingElytra && !clientGround && gAir >= 8 && gDy < 0.15;
                    long sincePlaceFly = System.currentTimeMillis() - data.getLastBlockPlace();
                    boolean recentVelOrPlace = data.wasRecentlyDamagedWithVelocity() || sincePlaceFly < 500L
                            || data.isVelocityExempt();
                    // From an empty buffer this takes two ticks: 1.6, then 3.2 reaches the alert.
                    if (blatantHorizontalFly && !likelyElytraFlight && !recentVelOrPlace
                            && !partialSupport && Math.abs(gDy) < 0.55) {
                        data.incrementBuffer("Fly", 1.6);
                        if (data.getBuffer("Fly") >= 3.0) {
                            plugin().sendAlert(player, "Fly", String.format("blatant-horizontal (h=%.3f y=%.3f air=%d)",
                                    gDh, gDy, gAir), null);
                            data.setBuffer("Fly", 0.4);
                            groundTicks = 0;
                            return;
                        }
                    }

                    if (flatHover || stableHover || slowFall || verySlowFall || hoverGlide || vulcanHover || clampFlat) {
                        // Stronger patterns add more and need less. Example: a stable hover adds
                        // 2.6 to GlideHack and 1.82 to Fly and alerts once GlideHack reaches 2.8
                        // or Fly reaches 2.5, which takes two ticks from empty.
                        double add = stableHover ? 2.6 : flatHover ? 2.2 : vulcanHover ? 1.15 : hoverGlide ? 1.05
                                : verySlowFall ? 1.0 : clampFlat ? 1.15 : 0.9;
                        data.incrementBuffer("GlideHack", add);
                        data.incrementBuffer("Fly", add * 0.7);
                        double need = stableHover ? 2.8 : flatHover ? 3.2 : vulcanHover ? 6.0 : hoverGlide ? 8.0
                                : verySlowFall ? 7.0 : clampFlat ? 6.5 : 8.0;
                        if (data.getBuffer("GlideHack") >= need
                                || data.getBuffer("Fly") >= (stableHover ? 2.5 : 4.0)) {
                            String tag = stableHover ? "stable-hover"
                                    : flatHover ? "flat-hover"
                                            : hoverGlide ? "glide-hover"
                                                    : vulcanHover ? "pattern-hover"
                                                            : verySlowFall ? "slow-fall"
                                                                    : clampFlat ? "glide-clamp" : "glide-fall";
                            plugin().sendAlert(player, "Fly", String.format("%s (y=%.3f h=%.3f air=%d)", tag, gDy, gDh, gAir),
                                    null);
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

            if (isNearHazard(player)) {
                data.decrementBuffer("Fly", 0.7);
                return;
            }

            // Cached per tick
            int tickNow = data.getTickCount();
            boolean nearSupport;
            // hasGroundWithin runs once per tick count, and repeated calls in the same tick reuse
            // the stored result.
            if (tickNow == lastTick) {
                nearSupport = checkedThisTick;
            } else {
                nearSupport = hasGroundWithin(player, 0.55);
                lastTick = tickNow;
                checkedThisTick = nearSupport;
            }
            int air = data.getAirTicks();
            data.noteAirPhase(air, player.isOnGround() || nearSupport, tickNow);
            boolean clientGroundNow = ctx != null && ctx.afterRef() != null && ctx.afterRef().onGround;
            int jumpTicksNow = 0;
            try {
                jumpTicksNow = data.getJumpTicks();
            } catch (Throwable ignored) {}
            // A jump up to 28 ticks old resets the anchor, so the jump impulse is not read as
            // drift.
            boolean jumpArcBallistic = air > 0 && air <= 28 && jumpTicksNow > 0 && jumpTicksNow < 28;
            double serverFall = 0.0;
            try {
                serverFall = Math.max(data.getServerFallDistance(), player.getFallDistance());
            } catch (Throwable ignored) {}
            // Falls under 4.5 blocks with fewer than 36 air ticks are never judged by the freefall
            // model.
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
            boolean recentWebPhase = (data.getTickCount() - lastWebTick) >= 0 && (data.getTickCount() - lastWebTick) <= 120
                    || (data.getTickCount() - lastGroundY) >= 0 && (data.getTickCount() - lastGroundY) <= 120;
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
                    // Gravity model: subtract 0.08, then apply 0.98 drag. Example: anchor 0.0
                    // predicts -0.0784, so a client dy of 0.0 gives a drift of 0.0784, above
                    // 0.055.
                    double predictedVelY = (ballisticPrevVelY - 0.08) * 0.98;
                    // The drift is then divided by the span, at least 1. Example: a drift of 0.09
                    // over 1.4 ticks becomes about 0.064, still above 0.055.
                    double drift = clientDyNow - predictedVelY;

                    // Normalise the drift by the number of ticks the movement spans
                    drift /= Math.max(1.0, spanTicks);

                    // Rising above the predicted freefall velocity
                    if (drift > 0.055) {
                        // On a rising tick the anchor advances along the prediction, not the
                        // client value. A sustained hover therefore drifts further from freefall
                        // each tick, and the sum keeps growing.
                        ballisticPrevVelY = predictedVelY;
                        ballisticDriftSum += drift;
                        // Nothing is added until the sum reaches 3.8, and each add is capped at
                        // 1.6. An alert also needs 36 air ticks and a 6-block fall. The buffer
                        // threshold is 3.8 for falls over 100 ticks or 12 blocks, and 4.5
                        // otherwise. Afterwards the sum is cut to 35%.
                        if (ballisticDriftSum >= 3.8) {
                            data.incrementBuffer("Fly", Math.min(1.6, ballisticDriftSum * 1.8));
                            boolean longFall = air > 100 || serverFall >= 12.0;
                            double threshold = longFall ? 3.8 : 4.5;
                            boolean deepFall = air >= 36 && serverFall >= 6.0;
                            if (deepFall && data.getBuffer("Fly") >= threshold && !nearSupport && !shortFall) {
                                plugin().sendAlert(player, "Fly",
                                        String.format("ballistic-freefall (drift=%.3f air=%d)", ballisticDriftSum, air),
                                        null);
                                data.setBuffer("Fly", 0.45);
                            }
                            ballisticDriftSum = Math.max(0.0, ballisticDriftSum * 0.35);
                        }
                    } else {
                        // Ticks that match freefall re-anchor to the client dy and bleed 0.22 from
                        // the sum.
                        ballisticPrevVelY = clientDyNow;
                        ballisticDriftSum = Math.max(0.0, ballisticDriftSum - 0.22);
                    }
                }
            } else {
                ballisticPrevVelY = Double.NaN;
                ballisticDriftSum = Math.max(0.0, ballisticDriftSum - 0.4);
            }

            // Simulated support: air-walk, hover and slow fall against the predicted movement.
            if (ctx != null && ctx.worldKnown()
                    && ctx.unprotectedDomain() == ProtectedDomain.NONE
                    && !elytraTransition
                    && !isNearSpecialBlock(player)) {

                double dyNow = ctx.clientDy();
                double dhNow = Math.hypot(ctx.clientDx(), ctx.clientDz());
                double predDy = ctx.predictedDy();
                double residualV = Math.abs(dyNow - predDy);

                // Falls back to the stored client ground flag when the input carries none.
                boolean packetGround = ctx.input() != null && ctx.input().onGround();
                if (!packetGround)
                    packetGround = data.isClientOnGround();

                boolean predGround = ctx.afterRef() != null && ctx.afterRef().onGround;
                WorldCache cw = data.getWorldCache();
                boolean simSupport = false;
                if (cw != null && ctx.input() != null) {
                    simSupport = BlockSupport.hasSupportBelow(cw,
                            ctx.input().x(), ctx.input().y(), ctx.input().z());
                }
                boolean noSimSupport = !simSupport && !predGround;

                long sincePlaceFly = System.currentTimeMillis() - data.getLastBlockPlace();
                // The client claims ground where neither the simulation nor the support lookup
                // finds any. Example: dh 0.1 and residual 0.12 add 1.25 + 0.35 + 0.45 = 2.05, so
                // two ticks pass the Fly threshold of 3.5.
                if (packetGround && noSimSupport && air >= 6 && Math.abs(dyNow) <= 0.28
                        && residualV >= 0.06 && sincePlaceFly >= 700L) {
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
                    double add = 0.85;
                    if (dhNow >= 0.18 && dhNow <= 0.40 && Math.abs(dyNow) <= 0.02)
                        add += 0.55; // stable-glide signature
                    if (residualV >= 0.14)
                        add += 0.35;
                    if (simHoverStreak >= 4)
                        add += 0.50;
                    data.incrementBuffer("Fly", add);
                    // Needs a streak of five and Fly at 4.0. The streak resets after an alert
                    // while Fly stays at 1.0.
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
                    // Uses the same -0.165..-0.09 band as the glide-clamp window and excludes
                    // jumps 1–17 ticks old.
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
                    data.decrementBuffer("SimAirWalk", 0.35);
                    simHoverStreak = Math.max(0, simHoverStreak - 1);
                }
            }

            if (elytraTransition) {
                data.decrementBuffer("SimAirWalk", 0.35);
                data.decrementBuffer("Fly", 0.30);
            }

            // Per-movement simulation residual against the best matching candidate.
            if (ctx != null && ctx.worldKnown() && ctx.unprotectedDomain() == ProtectedDomain.NONE) {
                // A teleport exemption returns without decay.
                if (data.isTeleportExempt())
                    return;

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
                double jumpBase = getJumpBoostMotion(player);

                // Deviation starts from the context prediction, and candidates can only lower it.
                double bestDevH = Math.hypot(clientDx - ctx.predictedDx(), clientDz - ctx.predictedDz());
                double bestDevV = Math.abs(clientDy - ctx.predictedDy());
                PhysicsMode physics = getPhysicsMode(player, data);

                SearchContext searchCtx = new SearchContext();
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
                // The limit is set on every call because the search object is static and shared.
                List<PlayerState> candidates = candidateSearch.search(searchCtx, seed);
                for (PlayerState c : candidates) {
                    if (c == null)
                        continue;
                    double vx = c.velX;
                    double vy = c.velY;
                    double vz = c.velZ;
                    // A jumping candidate takes the jump-boost motion as its vertical velocity,
                    // and a sprint-jump adds 0.2 along the yaw. Example: yaw 0 adds 0.2 to vz, and
                    // yaw 90 subtracts 0.2 from vx.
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
                    if (devH < bestDevH)
                        bestDevH = devH;
                    if (devV < bestDevV)
                        bestDevV = devV;
                }

                // Each axis allowance is the largest of 0.003, the SimUncertainty buffer, the data
                // uncertainty and the context tolerance.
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
                    // Example: a span of 1.3 gives spanOver 0.3, adding 0.18 vertically and 0.105
                    // horizontally. spanOver is capped at 0.5.
                    double spanOver = Math.min(0.50, spanTicks - 1);
                    uncV += spanOver * 0.60;
                    uncH += spanOver * 0.35;
                }

                if (air <= 12 && clientDy <= 0) {
                    uncV += 0.01;
                }
                if (clientDy < -0.20 && dh < 0.45) {
                    // A fast, nearly straight descent widens the vertical allowance. Example: dy
                    // -1.0 at 20 air ticks adds min(0.8, 0.5) = 0.5, then min(0.4, 0.2) = 0.2.
                    uncV += Math.min(0.80, 0.20 + Math.abs(clientDy) * 0.30);
                    if (air > 12)
                        uncV += Math.min(0.40, (air - 12) * 0.025);
                }
                if (elytraTransition) {
                    uncV += 0.45;
                    uncH += 0.25;
                }
                boolean hoverLike = air >= 3 && Math.abs(clientDy) <= 0.04 && dh >= 0.10;
                boolean stableHorizontalHover = air >= 4 && Math.abs(clientDy) <= 0.020 && dh >= 0.18
                        && dh <= 0.42 && !player.isOnGround();
                if (stableHorizontalHover) {
                    hoverLike = true;
                }
                // A glide, or an elytra landing less than 3 s ago, cancels hover scoring.
                if (player.isGliding()
                        || (data.getElytraLandingTime() > 0
                                && System.currentTimeMillis() - data.getElytraLandingTime() < 3000L)) {
                    hoverLike = false;
                    stableHorizontalHover = false;
                }
                boolean sustainedLift = air >= 2 && clientDy > 0.02 && !matchesJumpTrajectory(clientDy, air, jumpBase);
                if (nearSupport && !hoverLike && !sustainedLift && clientDy <= 0.0) {
                    uncV += 0.03;
                }

                double verticalExcess = clientDy - ctx.predictedDy();
                // Example: uncV 0.2 gives a threshold of 0.1. Any uncV under 0.12 leaves it at
                // 0.06.
                double verticalPredictionThreshold = Math.max(0.060, uncV * 0.50);
                boolean vanillaJumpBallistic = matchesJumpTrajectory(clientDy, air, jumpBase);
                // Pure-vertical fly: a rise above the prediction beyond a small threshold,
                // outside the vanilla jump envelope and with little horizontal motion.
                boolean pureVerticalFly = air >= 2
                        && !vanillaJumpBallistic
                        && verticalExcess > verticalPredictionThreshold
                        && dh < 0.25 && clientDy > 0.20;
                boolean blatantVerticalFly = air >= 2 && !vanillaJumpBallistic
                        && clientDy >= 0.42
                        && verticalExcess > Math.max(0.050, verticalPredictionThreshold)
                        && dh < 0.40;
                // From an empty buffer both variants alert on the first tick: 2.5 ≥ 0.70 and 1.7 ≥
                // 1.0.
                if (pureVerticalFly || blatantVerticalFly) {
                    double hardAdd = blatantVerticalFly ? 2.5 : 1.7;
                    data.incrementBuffer("Fly", hardAdd);
                    double thr = blatantVerticalFly ? 0.70 : 1.0;
                    if (data.getBuffer("Fly") >= thr) {
                        handleViolation(player, ctx, clientDy, dh, air,
                                Math.max(bestDevV, verticalExcess),
                                blatantVerticalFly ? "blatant-vertical" : "vertical-fly");
                        return;
                    }
                }

                double excessH = Math.max(0.0, bestDevH - uncH);
                double excessV = Math.max(0.0, bestDevV - uncV);

                // Committed freefall: strong descent with little lateral motion.
                boolean committedFreeFall = air >= 8 && clientDy < -0.55 && dh < 0.45
                        && !onClimbableNow && data.getBuffer("RecentClimb") <= 0.0;
                // Deep freefall: very large drop after a long fall with little horizontal motion.
                boolean deepFreeFall = air >= 40 && clientDy < -1.2 && dh < 0.55 && !onClimbableNow;
                // Freefall passes with larger excess. Committed freefall allows up to 0.85
                // vertical and 0.40 horizontal; deep freefall allows up to 1.6 and 0.55.
                boolean localInsideLegalSpace = excessH <= 0.0 && excessV <= 0.0;
                // Both freefall cases get a wider forgiveness gate.
                if (committedFreeFall && excessV < 0.85 && excessH < 0.40) {
                    localInsideLegalSpace = true;
                }
                if (deepFreeFall && excessV < 1.6 && excessH < 0.55) {
                    localInsideLegalSpace = true;
                }

                // Facade shadow: replay the residual evaluation through the shared validator.
                MovementUncertainty facadeUncertainty = new MovementUncertainty();
                // This is a shadow run. Both verdicts are recorded for comparison. The risk engine
                // acts only when it flags and the local verdict also places the movement outside
                // the legal space.
                facadeUncertainty.addHorizontal(uncH, "fly-local");
                facadeUncertainty.addVertical(uncV, "fly-local");
                MovementState observedResidual = new MovementState(tickNow, 0L, System.nanoTime(), 0,
                        clientDx, clientDy, clientDz, 0.0f, 0.0f, 0.0, 0.0, 0.0, clientGroundNow,
                        searchCtx.sprinting, searchCtx.sneaking, false, data.getPing(), 0, 0L,
                        false, false);
                MovementState simulatedResidual = new MovementState(tickNow, 0L, System.nanoTime(), 0,
                        clientDx - bestDevH, ctx.predictedDy(), clientDz, 0.0f, 0.0f,
                        0.0, 0.0, 0.0, clientGroundNow, searchCtx.sprinting, searchCtx.sneaking,
                        false, data.getPing(), 0, 0L, false, false);
                MovementValidator.ValidationResult facadeResult =
                        MovementValidator.evaluate(observedResidual, simulatedResidual,
                                facadeUncertainty, 0.0, "fly");
                DeviationRecorder.recordFacadeShadow(name(), localInsideLegalSpace, facadeResult.insideLegalSpace);
                if (facadeResult.evidence != null) {
                    RiskEngine.RiskAction riskAction = RiskEngine.instance().decide(
                            player.getUniqueId().toString(), facadeResult.evidence);
                    boolean riskFlagged = riskAction != RiskEngine.RiskAction.NONE
                            && riskAction != RiskEngine.RiskAction.LOG;
                    DeviationRecorder.recordFacadeShadow("risk." + name(), localInsideLegalSpace, !riskFlagged);
                    if (riskFlagged && !localInsideLegalSpace) {
                        RiskEngine.instance().apply(riskAction, player, data, player.getLocation());
                    }
                }
                // The facade result decides only when configured as authoritative.
                boolean facadeAuthoritative = plugin().getConfig()
                        .getBoolean("simulation-authority.fly.authoritative", false);
                // With the config default of false, the local verdict decides.
                boolean insideLegalSpace = facadeAuthoritative ? facadeResult.insideLegalSpace : localInsideLegalSpace;

                if (insideLegalSpace) {
                    data.decrementBuffer("Fly", 0.50);
                    return;
                }

                // Vanilla jump ballistic: forgive while still matching jump envelope.
                if (vanillaJumpBallistic) {
                    data.decrementBuffer("Fly", 0.50);
                    return;
                }

                double excess = excessH + excessV;
                // Hover-like excess is amplified. Example: an excess of 0.04 in a stable
                // horizontal hover becomes 0.084, crossing the 0.08 step.
                if (sustainedLift || hoverLike) {
                    excess *= stableHorizontalHover ? 2.10 : 1.55;
                }
                // A stable horizontal hover always carries a minimum excess.
                if (stableHorizontalHover && excess < 0.08) {
                    excess = Math.max(excess, 0.10);
                }
                if (pureVerticalFly) {
                    excess *= 1.40;
                }
                // Example: excess 0.05 adds 0.75 + 0.5 + 1.0 = 2.25. Excess 0.1 adds 0.75 + 1.0 +
                // 1.0 + 1.5 = 4.25.
                double add = 0.75 + Math.min(2.0, excess * 10.0);
                if (excess >= 0.03)
                    add += 1.0;
                if (excess >= 0.08)
                    add += 1.5;
                if (clientDy > 0.10 && dh < 0.25 && air >= 3 && !vanillaJumpBallistic)
                    add += 0.85;
                // Faster falls need more excess. Example: dy -1.5 at 30 air ticks gives a gate of
                // 1.2 + 0.25 = 1.45. Below the gate the tick is forgiven; above it the add is cut
                // to 20%.
                if (clientDy < -0.85) {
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
                // Rises under 0.5 within the first 10 air ticks, with excess under 0.15, are
                // forgiven.
                if (air <= 10 && clientDy > 0 && clientDy < 0.50 && dh < 0.45 && excess < 0.15) {
                    data.decrementBuffer("Fly", 0.50);
                    return;
                }
                handleAirMovement(player, data, clientDy, dh, air);

                data.incrementBuffer("Fly", add);
                handleViolation(player, ctx, clientDy, dh, air, excess, "unexplained");
            } else {
                data.decrementBuffer("Fly", 0.2);
            }
        } else {
            // Beside a solid surface: remember the tick and forgive.
            lastGroundY = data.getTickCount();
            // The tick recorded just above opens the 200-tick forgiveness window once the player
            // leaves the surface.
            data.decrementBuffer("Fly", 1.0);
            data.decrementBuffer("GlideHack", 1.0);
            ballisticPrevVelY = Double.NaN;
            ballisticDriftSum = 0.0;
            groundTicks = 0;
            airTicks = 0;
        }
    }
}
