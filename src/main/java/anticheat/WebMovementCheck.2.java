package anticheat;

import java.util.List;
import org.bukkit.Location;
import org.bukkit.entity.Player;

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
public final class WebMovementCheck extends Check {

    private static final ChainSearcher FLUID_WEB_CONTEXT;
    private static final CobwebModifier WEB;

    private VelocityTransaction lastImpulseEntry;
    private int airTicks = 0;

    @Override
    public void onPostPrediction(PredictionContext ctx) {
        if (ctx == null || data == null || plugin() == null
                || !plugin().isCheckEnabled(LABELS[1], LABELS[0])
                || !SimulationGate.simulationAllowed(plugin())) return;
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
        if (PlayerUtil.isCreativeOrSpectator(player) || PlayerUtil.inVehicle(player)) {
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
        VelocityTransaction impulseEntry = findBestVelocity();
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

        checkHorizontalMovement(player, ctx, from, to, clientH, weaving, withinImpulse);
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

        if (ctx.unprotectedDomain() == ProtectedDomain.NONE && ctx.worldKnown()) {
            PhysicsMode physics = resolvePhysics(player, data);
            SearchContext searchCtx = new SearchContext();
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
            if (webTicks >= 3 && !weaving) {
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
                double strafeAdd = strafeExcess >= 0.025 ? 1.25 : (strafeExcess >= 0.012 ? 0.55 : 0.22);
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
}
