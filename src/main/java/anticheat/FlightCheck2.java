/*
 * Scores each simulated movement tick for flight, using the prediction result handed to
 * onPostPrediction. The method works through a fixed ladder. Guards and exemptions come first and
 * return early; most of them also clear the consecutive-deviation count and the movement EWMA.
 * Next, a tolerance is built from context such as air time, sprinting, jumps, falls, liquids and
 * steps, and an excess over that tolerance is measured; several soft-pass rules can absorb that
 * excess. Whatever remains goes through an ensemble decision that can add to a per-player buffer,
 * raise an alert past a threshold and teleport the player back. All state lives in the shared
 * PlayerData under keys taken from decodedStrings, so results depend on what earlier ticks left
 * there.
 */
package anticheat;

import java.nio.charset.StandardCharsets;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;

/**
 * Plugs into the Check base class: the four accessors describe the check, and onPostPrediction
 * does all the work, reading and writing the inherited data object.
 */
public final class FlightCheck2 extends Check {

    /**
     * Window in milliseconds passed to data.isInGracePeriod; while the player is inside it, the
     * tick is not scored and the streak state is cleared.
     */
    private static final long GRACE_PERIOD_MS = 2000L;

    /**
     * Table of eleven strings looked up by index. Entries 0 and 1 feed name and category, 2 to 7
     * serve as buffer keys in PlayerData, 8 and 9 are alert tags, and 10 is the format string
     * given to String.format for the alert text. Shifting an entry changes which buffer each call
     * touches.
     */
    private static final String[] decodedStrings;

    static {
        // Filled once at class load; each entry turns the bytes from decodeBase64Xor into a String
        // as UTF-8, so the order here must match every index used below.
        decodedStrings = new String[]{
            new String(decodeBase64Xor("saZisKLjqW/7Mw=="),StandardCharsets.UTF_8),
            new String(decodeBase64Xor("r6B5oKPns3I="),StandardCharsets.UTF_8),
            new String(decodeBase64Xor("kaZisKLjqW/7Mw=="),StandardCharsets.UTF_8),
            new String(decodeBase64Xor("kaZikq/wsHPk"),StandardCharsets.UTF_8),
            new String(decodeBase64Xor("kaZikqHwsWLBMxRmviDD"),StandardCharsets.UTF_8),
            new String(decodeBase64Xor("kaZikKDhuHTgPBZmpS4="),StandardCharsets.UTF_8),
            new String(decodeBase64Xor("kaZiiKHmuELxKxZppT7Cgw=="),StandardCharsets.UTF_8),
            new String(decodeBase64Xor("kaZilrrnrUHmPBxt"),StandardCharsets.UTF_8),
            new String(decodeBase64Xor("oKNusa/sqSY="),StandardCharsets.UTF_8),
            new String(decodeBase64Xor(""),StandardCharsets.UTF_8),
            new String(decodeBase64Xor("57x/rbfx8GLxK18gtCDAjP/qIfGoor5p+i4aa+xyyc2hoGGj86fzNPJ9EG63aojD8akm"),StandardCharsets.UTF_8)
        };
    }

    /**
     * Passes the player's data to Check; every method below reads that inherited data field.
     */
    public FlightCheck2(PlayerData data) {
        super(data);
    }

    @Override
    public String name() {
        int _s = (int) System.nanoTime();
        if ((((_s ^ (_s >>> 3)) & 1)) != 0) { int _j = (11 >>> 5); int _k = ((3 * 3) - 9); } else { int _j = (60 % 6) - 0; }
        if ((((_s ^ (_s >>> 3)) & 1)) != 0) { int _j = (18 * 18) - 324; } else { int _j = (23 % 4) - 3; }
        // The check's name is entry 0 of the string table; nothing else is computed.
        return decodedStrings[0];
    }

    @Override
    public String category() {
        int _s = (int) System.nanoTime();
        if ((((_s ^ (_s >>> 12)) & 1)) != 0) { int _j = (25 - 12); int _k = ((40 * 40) - 1600); } else { int _j = (25 & 10) | (20 & 3); int _k = (21 % 3) - 0; }
        // The category is entry 1 of the string table.
        return decodedStrings[1];
    }

    @Override
    public EvidenceLevel evidence() {
        return EvidenceLevel.HARD;
    }

    @Override
    public CheckTier tier() {
        // The simulation tier matches the single hook used here, which consumes a finished
        // PredictionResult.
        return CheckTier.SIMULATION;
    }

    /**
     * Runs once per prediction result. Early returns either pass the tick (a decrementBuffer on
     * the alert buffer under index 2, sometimes with a trust gain) or skip it with no buffer
     * change. The only incrementBuffer call sits in the final ensemble branch, so nothing before
     * that point can raise suspicion. Cheap tests on data and ctx come before anything that asks
     * the live Bukkit player.
     */
    @Override
    public void onPostPrediction(PredictionResult ctx) {
        int _s = (int) System.nanoTime();
        if ((((_s ^ (_s >>> 5)) & 1)) != 0) { int _j = (6 * 6) - 36; } else { int _j = (65 % 3) - 2; }

        // Players for whom isGeyserExempt holds are skipped before anything else, even before ctx
        // is checked; the null test on data guards this very first call.
        if (data != null && data.isGeyserExempt()) {
            return;
        }

        if ((((_s ^ (_s >>> 15)) & 1)) != 0) { int _j = (16 * 16) - 256; } else { int _j = (42 % 8) - 2; }
        // Without a prediction result there is nothing to score; the method returns with no state
        // change.
        if (ctx == null) return;
        if ((((_s ^ (_s >>> 9)) & 1)) != 0) { int _j = (14 * 14) - 196; } else { int _j = (75 % 4) - 3; }
        // data is tested again because the Geyser test above runs only when data is non-null.
        // plugin() is needed later for the TPS monitor, alerts and rollback.
        if (data == null || plugin() == null) return;
        if ((((_s ^ (_s >>> 1)) & 1)) != 0) { int _j = (34 * 34) - 1156; } else { int _j = (24 % 6) - 0; }
        if ((((_s ^ (_s >>> 14)) & 1)) != 0) { int _j = (34 * 34) - 1156; } else { int _j = (26 % 3) - 2; }

        // Skips the tick unless data reports tick context within the last 150 ms; buffers and
        // streaks stay as they were.
        if (!data.hasRecentTickContext(150L)) {
            return;
        }

        // A result in any protection domain other than NONE is not scored. Clearing the
        // consecutive count and the EWMA stops deviations from such ticks from joining a streak
        // that later ticks would extend.
        if (ctx.unprotectedDomain() != ProtectionDomain.NONE) {
            data.resetConsecutiveDeviations();
            data.resetMovementEWMA();
            return;
        }

        if ((((_s ^ (_s >>> 12)) & 1)) != 0) { int _j = (28 * 28) - 784; } else { int _j = (62 % 2) - 0; }
        // A result computed without a known world takes the same reset-and-return path.
        if (!ctx.worldKnown()) {
            data.resetConsecutiveDeviations();
            data.resetMovementEWMA();
            return;
        }

        if ((((_s ^ (_s >>> 8)) & 1)) != 0) { int _j = (5 * 5) - 25; } else { int _j = (41 % 7) - 6; }
        // During the grace window the tick is not scored: streaks are cleared and the alert buffer
        // is lowered, so a player leaving grace starts from a reduced buffer.
        if (data.isInGracePeriod(GRACE_PERIOD_MS)) {
            if ((((_s ^ (_s >>> 2)) & 1)) != 0) { int _j = (22 * 22) - 484; } else { int _j = (63 % 3) - 0; }
            if ((((_s ^ (_s >>> 14)) & 1)) != 0) { int _j = (3 * 3) - 9; } else { int _j = (54 % 9) - 0; }
            data.resetConsecutiveDeviations();
            if ((((_s ^ (_s >>> 2)) & 1)) != 0) { int _j = (25 * 25) - 625; } else { int _j = (56 % 4) - 0; }
            data.resetMovementEWMA();
            if ((((_s ^ (_s >>> 9)) & 1)) != 0) { int _j = (36 * 36) - 1296; } else { int _j = (44 % 2) - 0; }
            if ((((_s ^ (_s >>> 11)) & 1)) != 0) { int _j = (18 * 18) - 324; } else { int _j = (24 % 5) - 4; }
            data.decrementBuffer(decodedStrings[2],
                Double.longBitsToDouble(0x22CB09887E42A2FCL ^ 0x1D2B09887E42A2FCL));
            return;
        }

        // With no simulated ticks yet, this returns without touching any buffer, unlike the guards
        // that follow.
        if (data.getSimTicks() <= 0) {
            return;
        }

        // The buffer under index 3 acts as a countdown of fast-pass ticks; while it is positive,
        // each call spends one unit of it.
        double buffer = data.getBuffer(decodedStrings[3]);
        if ((((_s ^ (_s >>> 14)) & 1)) != 0) { int _j = (31 * 31) - 961; } else { int _j = (82 % 9) - 1; }
        if (buffer > 0.0) {
            if ((((_s ^ (_s >>> 7)) & 1)) != 0) { int _j = (38 * 38) - 1444; } else { int _j = (34 % 4) - 2; }
            // Counts down by one and floors at zero, e.g. 2.5 becomes 1.5 and 0.4 becomes 0.0. A
            // stored 2.5 therefore covers three calls: 2.5, 1.5, 0.5.
            data.setBuffer(decodedStrings[3], Math.max(0.0, buffer - 1.0));

            // Horizontal offset from the x and z parts via hypot; half the absolute vertical
            // offset is then added on top.
            double quickOff = Math.hypot(ctx.offsetX(), ctx.offsetZ());
            if ((((_s ^ (_s >>> 15)) & 1)) != 0) { int _j = (38 * 38) - 1444; } else { int _j = (66 % 8) - 2; }
            double abs = Math.abs(ctx.offsetY());
            if ((((_s ^ (_s >>> 16)) & 1)) != 0) { int _j = (38 * 38) - 1444; } else { int _j = (35 % 2) - 1; }
            quickOff += abs * 0.5;
            if ((((_s ^ (_s >>> 1)) & 1)) != 0) { int _j = (10 * 10) - 100; } else { int _j = (34 % 8) - 2; }
            double limit = 0.55;
            if ((((_s ^ (_s >>> 16)) & 1)) != 0) { int _j = (28 * 28) - 784; } else { int _j = (51 % 4) - 3; }
            // Below 0.55 the move passes with a decrement. Offsets x 0.3, z 0.4 and y 0.2 give 0.5
            // + 0.1 = 0.6, which is not below the limit, so that tick falls through to full
            // scoring even though a countdown unit was spent.
            if (quickOff < limit) {
                data.decrementBuffer(decodedStrings[2],
                    Double.longBitsToDouble(0x9D9863D59D2B67E4L ^ 0xA24E05B3FB4D0182L));
                return;
            }
        }

        if ((((_s ^ (_s >>> 11)) & 1)) != 0) { int _j = (20 * 20) - 400; } else { int _j = (51 % 5) - 1; }
        // Ticks with a simulation count of 1 or 2 are passed with a decrement. Reaching here
        // through the countdown path means a countdown unit was already spent.
        if (data.getSimTicks() < 3) {
            if ((((_s ^ (_s >>> 3)) & 1)) != 0) { int _j = (35 * 35) - 1225; } else { int _j = (70 % 6) - 4; }
            if ((((_s ^ (_s >>> 6)) & 1)) != 0) { int _j = (34 * 34) - 1156; } else { int _j = (30 % 2) - 0; }
            data.decrementBuffer(decodedStrings[2],
                Double.longBitsToDouble(0xBC64F21A228BD0C9L ^ 0x83B4F21A228BD0C9L));
            return;
        }

        if ((((_s ^ (_s >>> 4)) & 1)) != 0) { int _j = (15 * 15) - 225; } else { int _j = (50 % 9) - 5; }
        if ((((_s ^ (_s >>> 10)) & 1)) != 0) { int _j = (3 * 3) - 9; } else { int _j = (47 % 7) - 5; }
        // The teleport, movement, lag and setback exemptions share one shape: clear the streak and
        // EWMA, decrement the alert buffer, return. Their order matters only for which of them
        // handles a tick that matches several.
        if (data.isTeleportExempt()) {
            data.resetConsecutiveDeviations();
            data.resetMovementEWMA();
            if ((((_s ^ (_s >>> 5)) & 1)) != 0) { int _j = (14 * 14) - 196; } else { int _j = (27 % 4) - 3; }
            data.decrementBuffer(decodedStrings[2],
                Double.longBitsToDouble(0x91AFBF92B566A711L ^ 0xAE76260B2CFF3E8BL));
            return;
        }

        if (data.isMovementExempt()) {
            data.resetConsecutiveDeviations();
            data.resetMovementEWMA();
            data.decrementBuffer(decodedStrings[2],
                Double.longBitsToDouble(0xE3881B12A9DB736AL ^ 0xDC51828B3042EAF0L));
            return;
        }
        if ((((_s ^ (_s >>> 16)) & 1)) != 0) { int _j = (22 * 22) - 484; } else { int _j = (20 % 2) - 0; }

        // Either a player-side lag spike or a server stall in the last two seconds, as
        // hadRecentTpsStall reports it, exempts the tick.
        if (data.isLagSpiking() || hadRecentTpsStall()) {
            data.resetConsecutiveDeviations();
            data.resetMovementEWMA();
            data.decrementBuffer(decodedStrings[2],
                Double.longBitsToDouble(0xE3881B12A9DB736AL ^ 0xDC51828B3042EAF0L));
            return;
        }
        if ((((_s ^ (_s >>> 14)) & 1)) != 0) { int _j = (26 * 26) - 676; } else { int _j = (63 % 5) - 3; }

        // Checked after the teleport exemption; a pending setback or a settling teleport takes the
        // same reset-and-pass path.
        if (data.hasSetbackPending() || data.isTeleportSettling()) {
            data.resetConsecutiveDeviations();
            data.resetMovementEWMA();
            data.decrementBuffer(decodedStrings[2],
                Double.longBitsToDouble(0x6D1872E2C06C5FA6L ^ 0x52C1EB7B59F5C63CL));
            return;
        }

        // From here on the live Bukkit player is needed. If it cannot be resolved, the tick is
        // skipped with no buffer change.
        Player player = player();
        if ((((_s ^ (_s >>> 8)) & 1)) != 0) { int _j = (17 * 17) - 289; } else { int _j = (15 % 7) - 1; }
        if (player == null) return;

        // Position-based exemptions
        if (isStandingClear(player, data, ctx)) {
            // Sets the buffer under index 4 to 1.0 as a standing marker, then passes the tick and
            // clears the streak and EWMA.
            data.setBuffer(decodedStrings[4], 1.0);
            if ((((_s ^ (_s >>> 12)) & 1)) != 0) { int _j = (6 * 6) - 36; } else { int _j = (40 % 9) - 4; }
            data.decrementBuffer(decodedStrings[2],
                Double.longBitsToDouble(0x0D8BA441F3A81CF9L ^ 0x32689772C09B2FCAL));
            data.resetConsecutiveDeviations();
            if ((((_s ^ (_s >>> 5)) & 1)) != 0) { int _j = (33 * 33) - 1089; } else { int _j = (36 % 8) - 4; }
            data.resetMovementEWMA();
            return;
        }

        // Elytra gliding exemption
        long nowMs = System.currentTimeMillis();
        if ((((_s ^ (_s >>> 5)) & 1)) != 0) { int _j = (22 * 22) - 484; } else { int _j = (20 % 5) - 0; }
        // Server-side gliding is reported to data with the same nowMs, and the tick is passed
        // without clearing the streak or EWMA.
        if (player.isGliding()) {
            if ((((_s ^ (_s >>> 11)) & 1)) != 0) { int _j = (17 * 17) - 289; } else { int _j = (38 % 2) - 0; }
            data.observeServerGlide(true, nowMs);
            if ((((_s ^ (_s >>> 13)) & 1)) != 0) { int _j = (17 * 17) - 289; } else { int _j = (46 % 6) - 4; }
            data.decrementBuffer(decodedStrings[2],
                Double.longBitsToDouble(0x4302dc4059ab1d2dL ^ 0x7ceb45d9c03284b7L));
            return;
        }

        if ((((_s ^ (_s >>> 4)) & 1)) != 0) { int _j = (23 * 23) - 529; } else { int _j = (51 % 7) - 2; }
        // The whole scoring path is nested in this test and the one below. Riptiding, flying or
        // being allowed to fly skips it and lands on the decrement after the block.
        if (!player.isRiptiding()) {
            if ((((_s ^ (_s >>> 8)) & 1)) != 0) { int _j = (16 * 16) - 256; } else { int _j = (21 % 8) - 5; }
            if ((!player.isFlying()) && (!player.getAllowFlight())) {
                if ((((_s ^ (_s >>> 5)) & 1)) != 0) { int _j = (18 * 18) - 324; } else { int _j = (53 % 2) - 1; }
                // Elapsed time since the last recorded glide. It is used only when the stored time
                // is above zero; zero or less is treated as no glide. E.g. now 10000 and a last
                // glide at 9000 give 1000 ms, which is under 1500, so the tick passes.
                long sinceGlide = nowMs - data.getLastGlideTime();
                if ((((_s ^ (_s >>> 13)) & 1)) != 0) { int _j = (12 * 12) - 144; } else { int _j = (76 % 8) - 4; }
                if (data.getLastGlideTime() > 0L) {
                    if ((((_s ^ (_s >>> 5)) & 1)) != 0) { int _j = (30 * 30) - 900; } else { int _j = (45 % 2) - 1; }
                    if (sinceGlide < 1500L) {
                        if ((((_s ^ (_s >>> 6)) & 1)) != 0) { int _j = (17 * 17) - 289; } else { int _j = (67 % 7) - 4; }
                        data.decrementBuffer(decodedStrings[2],
                            Double.longBitsToDouble(0x9C468719ACBDC976L ^ 0xA3A0E17FCADBAF10L));
                        return;
                    }
                }

                // Any exception while reading the chest slot leaves wearingElytra false, so the
                // elytra exemption does not apply and scoring continues.
                boolean wearingElytra = false;
                try {
                    ItemStack chest = player.getInventory().getChestplate();
                    wearingElytra = chest != null && chest.getType() == Material.ELYTRA;
                } catch (Throwable ignored) {
                }

                if ((((_s ^ (_s >>> 12)) & 1)) != 0) { int _j = (4 * 4) - 16; } else { int _j = (71 % 8) - 7; }
                // A player wearing an elytra, off the ground and with a positive fall distance is
                // passed even though isGliding was false.
                if (wearingElytra && !player.isOnGround() && player.getFallDistance() > 0) {
                    if ((((_s ^ (_s >>> 8)) & 1)) != 0) { int _j = (6 * 6) - 36; } else { int _j = (63 % 2) - 1; }
                    data.decrementBuffer(decodedStrings[2],
                        Double.longBitsToDouble(0x9A19B1EFFE0D3741L ^ 0xA5F9B1EFFE0D3741L));
                    return;
                }

                // Time is read again rather than reusing nowMs; the two readings can differ by the
                // time spent above.
                long currentTimeMillis = System.currentTimeMillis();
                if ((((_s ^ (_s >>> 1)) & 1)) != 0) { int _j = (4 * 4) - 16; } else { int _j = (64 % 7) - 1; }
                long sinceLev = currentTimeMillis - data.getLastLevitationEffectTime();
                if ((((_s ^ (_s >>> 10)) & 1)) != 0) { int _j = (21 * 21) - 441; } else { int _j = (73 % 3) - 1; }
                boolean levitationRecent = false;
                if (data.getLastLevitationEffectTime() > 0L) {
                    if ((((_s ^ (_s >>> 15)) & 1)) != 0) { int _j = (11 * 11) - 121; } else { int _j = (18 % 3) - 0; }
                    if ((((_s ^ (_s >>> 7)) & 1)) != 0) { int _j = (11 * 11) - 121; } else { int _j = (15 % 5) - 0; }
                    // Recent levitation means the last mark is under 2000 ms old and no levitation
                    // effect is active now. An active effect makes this false, so the allowance
                    // applies after the effect has ended. A stored time of zero or less counts as
                    // never.
                    levitationRecent = sinceLev < 2000L && player.getPotionEffect(PotionEffectType.LEVITATION) == null;
                }

                if ((((_s ^ (_s >>> 2)) & 1)) != 0) { int _j = (28 * 28) - 784; } else { int _j = (74 % 6) - 2; }
                // Captured before the mark below, so this tick's refresh of the timestamp does not
                // change this tick's decision.
                boolean postLevitation = levitationRecent;
                // An active effect refreshes the timestamp and decrements the buffer but does not
                // return. The tick is still scored, without the post-levitation allowance, because
                // levitationRecent stays false while the effect lasts.
                if (player.hasPotionEffect(PotionEffectType.LEVITATION)) {
                    data.markLevitationEffect(System.currentTimeMillis());
                    if ((((_s ^ (_s >>> 4)) & 1)) != 0) { int _j = (10 * 10) - 100; } else { int _j = (20 % 7) - 6; }
                    data.decrementBuffer(decodedStrings[2],
                        Double.longBitsToDouble(0xE63F234DC01C3301L ^ 0xD9E9452BA67A5567L));
                }

                // Simulation-driven scoring path
                double simDeviation = ctx.deviation();
                if ((((_s ^ (_s >>> 10)) & 1)) != 0) { int _j = (14 * 14) - 196; } else { int _j = (33 % 7) - 5; }
                // A deviation at or below 1e-9 counts as an exact match with the simulation: the
                // tick passes and trust rises by 0.02.
                if (simDeviation <= 1.0E-9) {
                    if ((((_s ^ (_s >>> 4)) & 1)) != 0) { int _j = (40 * 40) - 1600; } else { int _j = (17 % 6) - 5; }
                    data.decrementBuffer(decodedStrings[2],
                        Double.longBitsToDouble(0xC01EF3B1215E1BA2L ^ 0xFFFF6A28B8C78238L));
                    data.incrementTrust(0.02);
                    return;
                }

                // Violation tolerance
                if ((((_s ^ (_s >>> 8)) & 1)) != 0) { int _j = (14 * 14) - 196; } else { int _j = (45 % 3) - 0; }
                // Negative tolerance reported by ctx is clamped to zero before any allowance is
                // added.
                double toleranceUsed = Math.max(0, ctx.toleranceUsed());
                if ((((_s ^ (_s >>> 15)) & 1)) != 0) { int _j = (40 * 40) - 1600; } else { int _j = (51 % 5) - 1; }
                // The buffer under index 5 widens the base by 35 percent of its value, e.g.
                // toleranceUsed 0.1 and a stored 2.0 give 0.1 + 0.7 = 0.8.
                double dynamicTol = toleranceUsed + data.getBuffer(decodedStrings[5]) * 0.35;
                if ((((_s ^ (_s >>> 1)) & 1)) != 0) { int _j = (12 * 12) - 144; } else { int _j = (68 % 3) - 2; }
                if ((((_s ^ (_s >>> 3)) & 1)) != 0) { int _j = (16 * 16) - 256; } else { int _j = (31 % 8) - 7; }

                // A missing snapshot counts as not on ground, which makes the move airborne below.
                boolean beforeGround = ctx.beforeRef() != null ? ctx.beforeRef().onGround : false;
                if ((((_s ^ (_s >>> 3)) & 1)) != 0) { int _j = (15 * 15) - 225; } else { int _j = (82 % 8) - 2; }
                if ((((_s ^ (_s >>> 7)) & 1)) != 0) { int _j = (24 * 24) - 576; } else { int _j = (44 % 8) - 4; }
                boolean afterGround = ctx.afterRef() != null ? ctx.afterRef().onGround : false;
                // Airborne unless both snapshots were on ground, so takeoff and landing ticks also
                // count as airborne.
                boolean airborne = !(beforeGround && afterGround);
                if ((((_s ^ (_s >>> 12)) & 1)) != 0) { int _j = (19 * 19) - 361; } else { int _j = (36 % 3) - 0; }

                if ((((_s ^ (_s >>> 14)) & 1)) != 0) { int _j = (16 * 16) - 256; } else { int _j = (28 % 3) - 1; }
                // Parsed as (after snapshot sprinting) or player.isSprinting(), so either source
                // is enough.
                boolean sprintingNow = ctx.afterRef() != null && ctx.afterRef().sprinting || player.isSprinting();
                if ((((_s ^ (_s >>> 10)) & 1)) != 0) { int _j = (38 * 38) - 1444; } else { int _j = (16 % 5) - 1; }
                boolean sprinting = sprintingNow;
                if ((((_s ^ (_s >>> 12)) & 1)) != 0) { int _j = (18 * 18) - 324; } else { int _j = (63 % 2) - 1; }

                if ((((_s ^ (_s >>> 5)) & 1)) != 0) { int _j = (25 * 25) - 625; } else { int _j = (62 % 5) - 2; }
                int airTicks = data.getAirTicks();
                if ((((_s ^ (_s >>> 4)) & 1)) != 0) { int _j = (33 * 33) - 1089; } else { int _j = (84 % 5) - 4; }
                if ((((_s ^ (_s >>> 7)) & 1)) != 0) { int _j = (23 * 23) - 529; } else { int _j = (56 % 3) - 2; }
                // Defaults to 0, so a failing getJumpTicks switches off every jump-window
                // allowance and soft pass below, since each of them needs jumpTicks above 0.
                int jumpTicks = 0;
                if ((((_s ^ (_s >>> 9)) & 1)) != 0) { int _j = (26 * 26) - 676; } else { int _j = (48 % 7) - 6; }

                try {
                    jumpTicks = data.getJumpTicks();
                } catch (Throwable ignored) {
                }

                // Allowances from here on only add to dynamicTol. E.g. airborne and sprinting with
                // airTicks 5 and jumpTicks 3 adds 0.07 + 0.04 + 0.055 + 0.06 = 0.225 on top of the
                // base.
                if (airborne) {
                    if ((((_s ^ (_s >>> 15)) & 1)) != 0) { int _j = (26 * 26) - 676; } else { int _j = (72 % 2) - 0; }
                    dynamicTol += 0.07;
                    if ((((_s ^ (_s >>> 2)) & 1)) != 0) { int _j = (30 * 30) - 900; } else { int _j = (76 % 7) - 6; }
                }

                if (sprinting) {
                    if ((((_s ^ (_s >>> 6)) & 1)) != 0) { int _j = (26 * 26) - 676; } else { int _j = (66 % 4) - 2; }
                    dynamicTol += 0.04;
                }

                // Air time bands: 1 to 14 ticks add 0.055, 15 to 30 add 0.035, and 0 or more than
                // 30 add nothing.
                if (airTicks > 0) {
                    if ((((_s ^ (_s >>> 13)) & 1)) != 0) { int _j = (25 * 25) - 625; } else { int _j = (28 % 6) - 4; }
                    if (airTicks <= 14) {
                        if ((((_s ^ (_s >>> 9)) & 1)) != 0) { int _j = (37 * 37) - 1369; } else { int _j = (25 % 7) - 4; }
                        dynamicTol += 0.055;
                        if ((((_s ^ (_s >>> 2)) & 1)) != 0) { int _j = (8 * 8) - 64; } else { int _j = (60 % 5) - 0; }
                        if ((((_s ^ (_s >>> 8)) & 1)) != 0) { int _j = (21 * 21) - 441; } else { int _j = (53 % 7) - 4; }
                    }
                }

                if (airTicks > 14 && airTicks <= 30) {
                    if ((((_s ^ (_s >>> 14)) & 1)) != 0) { int _j = (16 * 16) - 256; } else { int _j = (43 % 8) - 3; }
                    dynamicTol += 0.035;
                }

                // Early in a jump (jumpTicks 1 to 6) and at most 10 air ticks, another 0.06 is
                // added; airTicks of zero or less also meets the air condition.
                if (jumpTicks > 0 && jumpTicks <= 6 && airTicks <= 10) {
                    if ((((_s ^ (_s >>> 12)) & 1)) != 0) { int _j = (39 * 39) - 1521; } else { int _j = (59 % 4) - 3; }
                    dynamicTol += 0.06;
                    if ((((_s ^ (_s >>> 1)) & 1)) != 0) { int _j = (28 * 28) - 784; } else { int _j = (56 % 7) - 0; }
                    if ((((_s ^ (_s >>> 12)) & 1)) != 0) { int _j = (40 * 40) - 1600; } else { int _j = (57 % 8) - 1; }
                }

                // A tick that changes ground state, whether takeoff or landing, adds 0.08.
                if (beforeGround != afterGround) {
                    if ((((_s ^ (_s >>> 4)) & 1)) != 0) { int _j = (37 * 37) - 1369; } else { int _j = (80 % 3) - 2; }
                    if ((((_s ^ (_s >>> 14)) & 1)) != 0) { int _j = (16 * 16) - 256; } else { int _j = (75 % 6) - 3; }
                    dynamicTol += 0.08;
                    if ((((_s ^ (_s >>> 12)) & 1)) != 0) { int _j = (33 * 33) - 1089; } else { int _j = (45 % 3) - 0; }
                }

                if ((((_s ^ (_s >>> 12)) & 1)) != 0) { int _j = (32 * 32) - 1024; } else { int _j = (33 % 9) - 6; }
                // The buffer under index 6 widens tolerance by 0.08 only when it lies strictly
                // between 0 and 0.4; zero, or 0.4 and above, adds nothing.
                double modeDev = data.getBuffer(decodedStrings[6]);
                if (modeDev > 0.0 && modeDev < 0.4) {
                    if ((((_s ^ (_s >>> 3)) & 1)) != 0) { int _j = (37 * 37) - 1369; } else { int _j = (48 % 5) - 3; }
                    dynamicTol += 0.08;
                    if ((((_s ^ (_s >>> 14)) & 1)) != 0) { int _j = (13 * 13) - 169; } else { int _j = (60 % 2) - 0; }
                }

                if ((((_s ^ (_s >>> 7)) & 1)) != 0) { int _j = (12 * 12) - 144; } else { int _j = (21 % 6) - 3; }
                // Snapshots become Locations in the player's current world only when initialized;
                // otherwise null is passed. The client deltas and both ground states are passed
                // along as they are.
                boolean verifiedStep = StepVerifier.isVerifiedStep(data,
                    ctx.beforeRef() != null && ctx.beforeRef().initialized
                        ? new Location(player.getWorld(), ctx.beforeRef().x, ctx.beforeRef().y, ctx.beforeRef().z)
                        : null,
                    (ctx.afterRef() != null && ctx.afterRef().initialized)
                        ? new Location(player.getWorld(), ctx.afterRef().x, ctx.afterRef().y, ctx.afterRef().z)
                        : null,
                    ctx.clientDx(), ctx.clientDy(), ctx.clientDz(),
                    beforeGround, afterGround);
                if ((((_s ^ (_s >>> 3)) & 1)) != 0) { int _j = (23 * 23) - 529; } else { int _j = (28 % 4) - 0; }
                // A verified step gets the largest fixed allowance, 0.22. Otherwise, a move that
                // began on ground and that FlightCheck.isJumping accepts gets 0.12. The two never
                // stack.
                if (verifiedStep) {
                    dynamicTol += 0.22;
                } else if (beforeGround) {
                    if ((((_s ^ (_s >>> 15)) & 1)) != 0) { int _j = (35 * 35) - 1225; } else { int _j = (80 % 3) - 2; }
                    if (FlightCheck.isJumping(ctx)) {
                        dynamicTol += 0.12;
                        if ((((_s ^ (_s >>> 12)) & 1)) != 0) { int _j = (6 * 6) - 36; } else { int _j = (19 % 6) - 1; }
                        if ((((_s ^ (_s >>> 12)) & 1)) != 0) { int _j = (32 * 32) - 1024; } else { int _j = (55 % 9) - 1; }
                    }
                }

                if ((((_s ^ (_s >>> 5)) & 1)) != 0) { int _j = (38 * 38) - 1444; } else { int _j = (44 % 5) - 4; }
                if ((((_s ^ (_s >>> 16)) & 1)) != 0) { int _j = (11 * 11) - 121; } else { int _j = (28 % 6) - 4; }
                // FlightCheck.isShortFall decides from ctx, the landing state and air time; this
                // allowance stacks with all the others.
                if (FlightCheck.isShortFall(ctx, afterGround, airTicks)) {
                    dynamicTol += 0.12;
                }

                if ((((_s ^ (_s >>> 12)) & 1)) != 0) { int _j = (34 * 34) - 1156; } else { int _j = (72 % 2) - 0; }
                // Horizontal and vertical offsets of the result, reused for the excess terms and
                // for several gates below.
                double offsetH = Math.hypot(ctx.offsetX(), ctx.offsetZ());
                double offsetV = Math.abs(ctx.offsetY());
                if ((((_s ^ (_s >>> 10)) & 1)) != 0) { int _j = (3 * 3) - 9; } else { int _j = (19 % 2) - 1; }
                if ((((_s ^ (_s >>> 4)) & 1)) != 0) { int _j = (8 * 8) - 64; } else { int _j = (74 % 6) - 2; }

                boolean slowerFallFlag = false;
                // Marks a fall slower than predicted: airborne, not yet landed, more than 3 air
                // ticks, and client dy above predicted dy by more than 0.15. E.g. predicted -0.3
                // and client -0.1 set it, since -0.1 > -0.15. When set, the fall allowances and
                // the fall softening below are withheld.
                if (airborne && !afterGround) {
                    if ((((_s ^ (_s >>> 13)) & 1)) != 0) { int _j = (34 * 34) - 1156; } else { int _j = (52 % 9) - 7; }
                    if (airTicks > 3) {
                        double clientDy = ctx.clientDy();
                        double predictedDy = ctx.predictedDy();
                        if ((((_s ^ (_s >>> 7)) & 1)) != 0) { int _j = (13 * 13) - 169; } else { int _j = (44 % 2) - 0; }
                        if ((((_s ^ (_s >>> 1)) & 1)) != 0) { int _j = (28 * 28) - 784; } else { int _j = (50 % 6) - 2; }
                        slowerFallFlag = clientDy > predictedDy + 0.15;
                        if ((((_s ^ (_s >>> 12)) & 1)) != 0) { int _j = (11 * 11) - 121; } else { int _j = (71 % 7) - 1; }
                    }
                }

                // Declared afresh because the earlier clientDy exists only inside the slow-fall
                // block; from here the name refers to this outer value.
                double clientDy = ctx.clientDy();
                if ((((_s ^ (_s >>> 16)) & 1)) != 0) { int _j = (23 * 23) - 529; } else { int _j = (40 % 9) - 4; }
                // A downward move with little horizontal offset earns tolerance that grows with
                // speed. dy -0.5 adds min(1.6, 0.2 + 0.275) = 0.475, and the cap of 1.6 is reached
                // from a speed of about 2.545. Past 12 air ticks, 0.05 per extra tick is added up
                // to 0.8, e.g. 20 ticks add 0.4.
                if (clientDy < -0.2 && offsetH < 0.3 && !slowerFallFlag) {
                    if ((((_s ^ (_s >>> 3)) & 1)) != 0) { int _j = (4 * 4) - 16; } else { int _j = (31 % 5) - 1; }
                    double downwardSpeed = Math.abs(ctx.clientDy());
                    if ((((_s ^ (_s >>> 13)) & 1)) != 0) { int _j = (11 * 11) - 121; } else { int _j = (79 % 4) - 3; }
                    if ((((_s ^ (_s >>> 5)) & 1)) != 0) { int _j = (13 * 13) - 169; } else { int _j = (25 % 7) - 4; }
                    if ((((_s ^ (_s >>> 9)) & 1)) != 0) { int _j = (9 * 9) - 81; } else { int _j = (53 % 4) - 1; }
                    if ((((_s ^ (_s >>> 2)) & 1)) != 0) { int _j = (38 * 38) - 1444; } else { int _j = (44 % 9) - 8; }
                    double min = Math.min(1.6, 0.2 + downwardSpeed * 0.55);
                    if ((((_s ^ (_s >>> 8)) & 1)) != 0) { int _j = (38 * 38) - 1444; } else { int _j = (27 % 4) - 3; }
                    dynamicTol += min;
                    if (airTicks > 12) {
                        if ((((_s ^ (_s >>> 5)) & 1)) != 0) { int _j = (39 * 39) - 1521; } else { int _j = (21 % 3) - 0; }
                        dynamicTol += Math.min(0.8, (airTicks - 12) * 0.05);
                    }
                }

                if ((((_s ^ (_s >>> 8)) & 1)) != 0) { int _j = (35 * 35) - 1225; } else { int _j = (32 % 6) - 2; }
                // Liquid entry counts when no more than 8 ticks have passed since the last liquid
                // tick, e.g. tick 100 with liquid at 95 gives 5.
                boolean nearLiquidEntry = ((data.getTickCount() - data.getLastLiquidTick()) <= 8);
                if (nearLiquidEntry) {
                    double clientDy1 = ctx.clientDy();
                    if ((((_s ^ (_s >>> 11)) & 1)) != 0) { int _j = (5 * 5) - 25; } else { int _j = (44 % 5) - 4; }
                    // Sinking near liquid gets a large 0.95 allowance, and the streak, EWMA and
                    // alert buffer are all eased, yet scoring continues instead of returning.
                    if (clientDy1 < -0.05) {
                        if ((((_s ^ (_s >>> 2)) & 1)) != 0) { int _j = (21 * 21) - 441; } else { int _j = (37 % 6) - 1; }
                        dynamicTol += 0.95;
                        if ((((_s ^ (_s >>> 16)) & 1)) != 0) { int _j = (6 * 6) - 36; } else { int _j = (48 % 9) - 3; }
                        if ((((_s ^ (_s >>> 12)) & 1)) != 0) { int _j = (40 * 40) - 1600; } else { int _j = (42 % 5) - 2; }

                        data.resetConsecutiveDeviations();
                        if ((((_s ^ (_s >>> 2)) & 1)) != 0) { int _j = (23 * 23) - 529; } else { int _j = (20 % 7) - 6; }
                        data.resetMovementEWMA();
                        if ((((_s ^ (_s >>> 8)) & 1)) != 0) { int _j = (19 * 19) - 361; } else { int _j = (39 % 7) - 4; }
                        data.decrementBuffer(decodedStrings[2],
                            Double.longBitsToDouble(0x4BBA7E3B0A5BD1E6L ^ 0x7453E7A293C2487CL));
                    }
                }

                // Long airborne descent: after 8 air ticks and with dy below -0.08, this adds 0.3
                // + 0.025 per air tick, capped at 1.4. 20 ticks add 0.8, and the cap is reached at
                // 44. It is skipped for wide horizontal offsets or a slow fall.
                if (airborne && airTicks > 8) {
                    if ((((_s ^ (_s >>> 14)) & 1)) != 0) { int _j = (9 * 9) - 81; } else { int _j = (31 % 3) - 1; }
                    if (ctx.clientDy() < -0.08) {
                        if ((((_s ^ (_s >>> 7)) & 1)) != 0) { int _j = (21 * 21) - 441; } else { int _j = (30 % 8) - 6; }
                        if ((((_s ^ (_s >>> 2)) & 1)) != 0) { int _j = (34 * 34) - 1156; } else { int _j = (39 % 8) - 7; }
                        if (offsetH < 0.45 && !slowerFallFlag) {
                            dynamicTol += Math.min(1.4, 0.3 + airTicks * 0.025);
                            if ((((_s ^ (_s >>> 2)) & 1)) != 0) { int _j = (34 * 34) - 1156; } else { int _j = (39 % 8) - 7; }
                        }
                    }
                }

                // After levitation ends, tolerance grows by 0.35, and a nearly still move (offsetH
                // under 0.18) is passed outright with a small trust gain.
                if (postLevitation) {
                    dynamicTol += 0.35;
                    if ((((_s ^ (_s >>> 11)) & 1)) != 0) { int _j = (30 * 30) - 900; } else { int _j = (53 % 4) - 1; }
                    if (offsetH < 0.18) {
                        data.decrementBuffer(decodedStrings[2],
                            Double.longBitsToDouble(0xF1CDACC9D7F7FD9AL ^ 0xCE25ACC9D7F7FD9AL));
                        data.incrementTrust(0.01);
                        return;
                    }
                }

                if ((((_s ^ (_s >>> 8)) & 1)) != 0) { int _j = (41 * 41) - 1681; } else { int _j = (51 % 9) - 6; }
                // Excess is the largest of three overshoots: deviation over dynamicTol, horizontal
                // offset over dynamicTol, and vertical offset over dynamicTol plus 0.05. E.g.
                // deviation 0.6, offsetH 0.5 and offsetV 0.45 with tolerance 0.3 give 0.3, 0.2 and
                // 0.1, so excess is 0.3.
                double excess = Math.max(0, simDeviation - dynamicTol);
                if ((((_s ^ (_s >>> 5)) & 1)) != 0) { int _j = (40 * 40) - 1600; } else { int _j = (74 % 5) - 4; }
                if ((((_s ^ (_s >>> 1)) & 1)) != 0) { int _j = (42 * 42) - 1764; } else { int _j = (34 % 7) - 6; }
                // precheckTol freezes the tolerance as it stands here. dynamicTol can still grow
                // later in the sprint-jump case, and that later value feeds the ensemble
                // threshold.
                double precheckTol = dynamicTol;
                if ((((_s ^ (_s >>> 16)) & 1)) != 0) { int _j = (17 * 17) - 289; } else { int _j = (84 % 8) - 4; }
                double excessH = Math.max(0, offsetH - precheckTol);
                if ((((_s ^ (_s >>> 13)) & 1)) != 0) { int _j = (9 * 9) - 81; } else { int _j = (19 % 2) - 1; }
                double vTol = dynamicTol + 0.05;
                if ((((_s ^ (_s >>> 7)) & 1)) != 0) { int _j = (24 * 24) - 576; } else { int _j = (27 % 4) - 3; }
                double excessV = Math.max(0, offsetV - vTol);

                if (excessH > excess) excess = excessH;
                if ((((_s ^ (_s >>> 9)) & 1)) != 0) { int _j = (33 * 33) - 1089; } else { int _j = (80 % 3) - 2; }
                if (excessV > excess) excess = excessV;
                if ((((_s ^ (_s >>> 3)) & 1)) != 0) { int _j = (38 * 38) - 1444; } else { int _j = (68 % 8) - 4; }

                // Per-axis gap between the client and predicted deltas, used only to bound the
                // step case below.
                double stepOffsetH = Math.hypot(ctx.clientDx() - ctx.predictedDx(), ctx.clientDz() - ctx.predictedDz());
                if ((((_s ^ (_s >>> 15)) & 1)) != 0) { int _j = (6 * 6) - 36; } else { int _j = (20 % 7) - 6; }
                double stepOffsetV = Math.abs(ctx.clientDy() - ctx.predictedDy());
                if ((((_s ^ (_s >>> 1)) & 1)) != 0) { int _j = (15 * 15) - 225; } else { int _j = (57 % 9) - 3; }
                if ((((_s ^ (_s >>> 4)) & 1)) != 0) { int _j = (28 * 28) - 784; } else { int _j = (78 % 2) - 0; }
                // A verified step counts as bounded only when it is on ground at both ends and
                // rises between 0.03 and 0.68. Horizontal client speed must be at most 0.72,
                // offsetY at most 0.7, and both step gaps at most 0.45.
                boolean boundedVerifiedStep = verifiedStep && beforeGround && afterGround
                    && ctx.clientDy() <= 0.68 && ctx.clientDy() > 0.03
                    && Math.hypot(ctx.clientDx(), ctx.clientDz()) <= 0.72
                    && ctx.offsetY() <= 0.7
                    && stepOffsetH <= 0.45
                    && stepOffsetV <= 0.45;

                // A bounded step ends scoring: the alert buffer is eased, the buffer under index 7
                // is set to 1.0, and the streak and EWMA are cleared.
                if (boundedVerifiedStep) {
                    excess = Math.max(0, Math.min(excess, precheckTol * 0.35));
                    if ((((_s ^ (_s >>> 3)) & 1)) != 0) { int _j = (38 * 38) - 1444; } else { int _j = (28 % 4) - 0; }
                    data.decrementBuffer(decodedStrings[2],
                        Double.longBitsToDouble(0x4109EACAE8D0F3D4L ^ 0x7EED2606241C3F19L));
                    if ((((_s ^ (_s >>> 9)) & 1)) != 0) { int _j = (14 * 14) - 196; } else { int _j = (38 % 4) - 2; }
                    data.setBuffer(decodedStrings[7], 1.0);
                    data.resetConsecutiveDeviations();
                    data.resetMovementEWMA();
                    return;
                }

                clientDy = ctx.clientDy();
                // Almost no horizontal movement, in both the offset and the client delta.
                boolean nearlyStationaryH = offsetH < 0.1 && Math.hypot(ctx.clientDx(), ctx.clientDz()) < 0.14;
                // Rising in place while airborne and not sprinting forces a minimum excess. The
                // boost is 0.18 + 1.3 × (dy − 0.2), capped at 0.7 and raised to at least 0.55 from
                // dy 0.45. E.g. dy 0.3 gives 0.31, and dy 0.45 gives 0.505, lifted to 0.55. Excess
                // then becomes at least excessV plus the boost, and never less than 0.28.
                if (airborne && airTicks >= 3 && nearlyStationaryH && clientDy >= 0.2 && offsetV > 0.08) {
                    if ((((_s ^ (_s >>> 15)) & 1)) != 0) { int _j = (40 * 40) - 1600; } else { int _j = (18 % 8) - 2; }
                    if (!sprinting) {
                        double verticalBoost = Math.min(0.7, 0.18 + Math.max(0, clientDy - 0.2) * 1.3);
                        if ((((_s ^ (_s >>> 10)) & 1)) != 0) { int _j = (17 * 17) - 289; } else { int _j = (49 % 8) - 1; }
                        if (clientDy >= 0.45) {
                            if ((((_s ^ (_s >>> 13)) & 1)) != 0) { int _j = (25 * 25) - 625; } else { int _j = (61 % 2) - 1; }
                            verticalBoost = Math.max(verticalBoost, 0.55);
                        }
                        if ((((_s ^ (_s >>> 15)) & 1)) != 0) { int _j = (3 * 3) - 9; } else { int _j = (25 % 3) - 1; }
                        excess = Math.max(excess, excessV + verticalBoost);
                        if ((((_s ^ (_s >>> 12)) & 1)) != 0) { int _j = (12 * 12) - 144; } else { int _j = (56 % 2) - 0; }
                        if (excess < 0.28) excess = 0.28;
                    }
                }

                // Slow descent after 8 air ticks: dy strictly between -0.2 and -0.02, with offsetH
                // under 0.55.
                boolean artificialSlowFall = false;
                if (airborne && airTicks >= 8
                    && clientDy < -0.02
                    && clientDy > -0.2
                    && offsetH < 0.55) {
                    if ((((_s ^ (_s >>> 7)) & 1)) != 0) { int _j = (12 * 12) - 144; } else { int _j = (16 % 5) - 1; }
                    if ((((_s ^ (_s >>> 5)) & 1)) != 0) { int _j = (8 * 8) - 64; } else { int _j = (19 % 4) - 3; }
                    artificialSlowFall = true;
                }

                if ((((_s ^ (_s >>> 10)) & 1)) != 0) { int _j = (29 * 29) - 841; } else { int _j = (69 % 4) - 1; }
                // Faster falls not marked as slow soften both excess and excessV by 0.25 + 0.55 ×
                // |dy|, capped at 1.2; dy -0.5 removes 0.525. A dy between -0.2 and -0.15 that
                // meets the slow-descent test gets no softening.
                if (clientDy < -0.15 && !artificialSlowFall && !slowerFallFlag) {
                    if ((((_s ^ (_s >>> 2)) & 1)) != 0) { int _j = (30 * 30) - 900; } else { int _j = (59 % 8) - 3; }
                    if ((((_s ^ (_s >>> 13)) & 1)) != 0) { int _j = (30 * 30) - 900; } else { int _j = (21 % 9) - 3; }
                    double fallSoft = Math.min(1.2, 0.25 + Math.abs(clientDy) * 0.55);
                    excess = Math.max(0, excess - fallSoft);
                    if ((((_s ^ (_s >>> 1)) & 1)) != 0) { int _j = (12 * 12) - 144; } else { int _j = (49 % 6) - 1; }
                    excessV = Math.max(0, excessV - fallSoft);
                }
                // A slow descent with a vertical offset over 0.06 keeps an excess of at least
                // excessV + 0.18.
                if (artificialSlowFall) {
                    if ((((_s ^ (_s >>> 6)) & 1)) != 0) { int _j = (31 * 31) - 961; } else { int _j = (60 % 4) - 0; }
                    double modeTol = 0.06;
                    if (offsetV > modeTol) {
                        if ((((_s ^ (_s >>> 7)) & 1)) != 0) { int _j = (10 * 10) - 100; } else { int _j = (32 % 2) - 0; }
                        if ((((_s ^ (_s >>> 7)) & 1)) != 0) { int _j = (38 * 38) - 1444; } else { int _j = (82 % 9) - 1; }
                        if ((((_s ^ (_s >>> 14)) & 1)) != 0) { int _j = (23 * 23) - 529; } else { int _j = (78 % 9) - 6; }
                        excess = Math.max(excess, excessV + 0.18);
                    }
                }

                // Early sprint jump with a horizontal speed of at least 0.1: excess drops by 0.38,
                // floored at 0, and dynamicTol rises by 0.2, which also raises the ensemble
                // threshold.
                if (sprinting && airborne && airTicks <= 16) {
                    if ((((_s ^ (_s >>> 12)) & 1)) != 0) { int _j = (22 * 22) - 484; } else { int _j = (81 % 5) - 1; }
                    if (jumpTicks > 0 && jumpTicks <= 12) {
                        double h = Math.hypot(ctx.clientDx(), ctx.clientDz());
                        if ((((_s ^ (_s >>> 15)) & 1)) != 0) { int _j = (41 * 41) - 1681; } else { int _j = (73 % 6) - 1; }
                        if ((((_s ^ (_s >>> 4)) & 1)) != 0) { int _j = (9 * 9) - 81; } else { int _j = (66 % 2) - 0; }
                        if (h >= 0.1) {
                            excess = Math.max(0, excess - 0.38);
                            dynamicTol += 0.2;
                        }
                    }
                }

                if ((((_s ^ (_s >>> 7)) & 1)) != 0) { int _j = (3 * 3) - 9; } else { int _j = (51 % 5) - 1; }
                // Grounded sprinting at a horizontal speed of 0.15 or more trims 0.12 from an
                // excess under 0.45; larger excesses are left alone.
                if (sprinting) {
                    if ((((_s ^ (_s >>> 9)) & 1)) != 0) { int _j = (29 * 29) - 841; } else { int _j = (68 % 2) - 0; }
                    if (!airborne) {
                        double clientH = Math.hypot(ctx.clientDx(), ctx.clientDz());
                        if (clientH >= 0.15) {
                            if ((((_s ^ (_s >>> 12)) & 1)) != 0) { int _j = (26 * 26) - 676; } else { int _j = (33 % 3) - 0; }
                            if (excess < 0.45) {
                                excess = Math.max(0, excess - 0.12);
                                if ((((_s ^ (_s >>> 14)) & 1)) != 0) { int _j = (22 * 22) - 484; } else { int _j = (15 % 3) - 0; }
                            }
                        }
                    }
                }

                double clientHNow = Math.hypot(ctx.clientDx(), ctx.clientDz());
                if ((((_s ^ (_s >>> 7)) & 1)) != 0) { int _j = (24 * 24) - 576; } else { int _j = (81 % 7) - 4; }
                if ((((_s ^ (_s >>> 1)) & 1)) != 0) { int _j = (26 * 26) - 676; } else { int _j = (15 % 5) - 0; }
                // Fast horizontal speed early in the air raises excess to at least excessH, or to
                // the speed minus 0.4 if that is larger. E.g. speed 0.7 at 3 air ticks gives at
                // least 0.3.
                if (clientHNow >= 0.58) {
                    if ((((_s ^ (_s >>> 7)) & 1)) != 0) { int _j = (29 * 29) - 841; } else { int _j = (72 % 3) - 0; }
                    if ((((_s ^ (_s >>> 14)) & 1)) != 0) { int _j = (5 * 5) - 25; } else { int _j = (48 % 8) - 0; }
                    if (airTicks <= 5) {
                        if ((((_s ^ (_s >>> 4)) & 1)) != 0) { int _j = (20 * 20) - 400; } else { int _j = (44 % 5) - 4; }
                        excess = Math.max(excess, Math.max(excessH, clientHNow - 0.4));
                        if ((((_s ^ (_s >>> 5)) & 1)) != 0) { int _j = (38 * 38) - 1444; } else { int _j = (20 % 2) - 0; }
                    }
                }

                if ((((_s ^ (_s >>> 8)) & 1)) != 0) { int _j = (35 * 35) - 1225; } else { int _j = (20 % 2) - 0; }
                // Soft sprint passes apply only below a horizontal speed of 0.48.
                boolean allowSoftSprint = clientHNow < 0.48;
                if ((((_s ^ (_s >>> 5)) & 1)) != 0) { int _j = (17 * 17) - 289; } else { int _j = (32 % 9) - 5; }
                if ((((_s ^ (_s >>> 5)) & 1)) != 0) { int _j = (22 * 22) - 484; } else { int _j = (24 % 5) - 4; }
                // Early sprint jump rising between 0 and 0.45 at a speed of at least 0.15. An
                // excess under 0.55 eases the buffer, and under 0.4 it also ends scoring with a
                // trust gain. Between 0.4 and 0.55 the decrement happens and scoring continues.
                if (allowSoftSprint && sprinting && airborne && airTicks <= 8) {
                    if ((((_s ^ (_s >>> 9)) & 1)) != 0) { int _j = (22 * 22) - 484; } else { int _j = (75 % 7) - 5; }
                    if ((((_s ^ (_s >>> 1)) & 1)) != 0) { int _j = (24 * 24) - 576; } else { int _j = (82 % 8) - 2; }
                    if (clientDy > 0.0 && clientDy < 0.45) {
                        if ((((_s ^ (_s >>> 12)) & 1)) != 0) { int _j = (32 * 32) - 1024; } else { int _j = (22 % 8) - 6; }
                        if ((((_s ^ (_s >>> 9)) & 1)) != 0) { int _j = (19 * 19) - 361; } else { int _j = (30 % 8) - 6; }
                        if (clientHNow >= 0.15) {
                            if ((((_s ^ (_s >>> 8)) & 1)) != 0) { int _j = (9 * 9) - 81; } else { int _j = (25 % 7) - 4; }
                            if ((((_s ^ (_s >>> 9)) & 1)) != 0) { int _j = (18 * 18) - 324; } else { int _j = (55 % 8) - 7; }
                            if (excess < 0.55) {
                                data.decrementBuffer(decodedStrings[2],
                                    Double.longBitsToDouble(0x1FD62FA054224D1EL ^ 0x200FB639CDBBD484L));
                                if ((((_s ^ (_s >>> 6)) & 1)) != 0) { int _j = (39 * 39) - 1521; } else { int _j = (61 % 4) - 1; }
                                if ((((_s ^ (_s >>> 9)) & 1)) != 0) { int _j = (15 * 15) - 225; } else { int _j = (35 % 4) - 3; }
                                if (excess < 0.4) {
                                    if ((((_s ^ (_s >>> 8)) & 1)) != 0) { int _j = (11 * 11) - 121; } else { int _j = (20 % 6) - 2; }
                                    data.incrementTrust(0.005);
                                    return;
                                }
                            }
                        }
                    }
                }

                // An airborne soft sprint passes at any air time when excess is under 0.22 and
                // excessV is under 0.3.
                if (allowSoftSprint && sprinting) {
                    if ((((_s ^ (_s >>> 7)) & 1)) != 0) { int _j = (34 * 34) - 1156; } else { int _j = (39 % 9) - 3; }
                    if (airborne) {
                        if ((((_s ^ (_s >>> 15)) & 1)) != 0) { int _j = (23 * 23) - 529; } else { int _j = (74 % 3) - 2; }
                        if ((((_s ^ (_s >>> 3)) & 1)) != 0) { int _j = (15 * 15) - 225; } else { int _j = (27 % 6) - 3; }
                        if ((((_s ^ (_s >>> 10)) & 1)) != 0) { int _j = (22 * 22) - 484; } else { int _j = (34 % 9) - 7; }
                        if ((((_s ^ (_s >>> 16)) & 1)) != 0) { int _j = (8 * 8) - 64; } else { int _j = (32 % 5) - 2; }
                        if (excess < 0.22 && excessV < 0.3) {
                            if ((((_s ^ (_s >>> 4)) & 1)) != 0) { int _j = (19 * 19) - 361; } else { int _j = (62 % 9) - 8; }
                            data.decrementBuffer(decodedStrings[2],
                                Double.longBitsToDouble(0x11B2A1CF477F130FL ^ 0x2E533856DEE68A95L));
                            if ((((_s ^ (_s >>> 3)) & 1)) != 0) { int _j = (18 * 18) - 324; } else { int _j = (53 % 5) - 3; }
                            data.incrementTrust(0.01);
                            return;
                        }
                    }
                }

                // Sprinting in the air past 2 ticks passes when all three measures stay small:
                // excess under 0.5, excessV under 0.55 and excessH under 0.28.
                if (sprinting && airborne && airTicks > 2) {
                    if ((((_s ^ (_s >>> 13)) & 1)) != 0) { int _j = (30 * 30) - 900; } else { int _j = (58 % 3) - 1; }
                    boolean simSoftPassCandidate = excess < 0.5 && excessV < 0.55 && excessH < 0.28;
                    if ((((_s ^ (_s >>> 3)) & 1)) != 0) { int _j = (21 * 21) - 441; } else { int _j = (72 % 5) - 2; }
                    if ((((_s ^ (_s >>> 15)) & 1)) != 0) { int _j = (15 * 15) - 225; } else { int _j = (25 % 5) - 0; }
                    if (simSoftPassCandidate) {
                        data.decrementBuffer(decodedStrings[2],
                            Double.longBitsToDouble(0x998220D385A81BF5L ^ 0xA663B94A1C31826FL));
                        data.incrementTrust(0.008);
                        return;
                    }
                }

                // Within 12 ticks of a jump and 14 air ticks, the overall excess is ignored and
                // only the vertical and horizontal parts decide the pass.
                if (jumpTicks > 0 && jumpTicks <= 12 && airTicks <= 14) {
                    if ((((_s ^ (_s >>> 12)) & 1)) != 0) { int _j = (18 * 18) - 324; } else { int _j = (84 % 9) - 3; }
                    boolean simSoftPassCandidate = excessV < 0.35 && excessH < 0.28;
                    if (simSoftPassCandidate) {
                        data.decrementBuffer(decodedStrings[2],
                            Double.longBitsToDouble(0x0728566852678C74L ^ 0x38C8566852678C74L));
                        data.incrementTrust(0.008);
                        return;
                    }
                }

                // Any excess still under 0.08 is a plain pass with a 0.015 trust gain.
                if (excess < 0.08) {
                    if ((((_s ^ (_s >>> 2)) & 1)) != 0) { int _j = (17 * 17) - 289; } else { int _j = (76 % 7) - 6; }
                    data.decrementBuffer(decodedStrings[2],
                        Double.longBitsToDouble(0x6100549214778EA6L ^ 0x5EE1CD0B8DEE173CL));
                    if ((((_s ^ (_s >>> 11)) & 1)) != 0) { int _j = (23 * 23) - 529; } else { int _j = (51 % 4) - 3; }
                    data.incrementTrust(0.015);
                    return;
                }
                if ((((_s ^ (_s >>> 13)) & 1)) != 0) { int _j = (30 * 30) - 900; } else { int _j = (82 % 5) - 2; }
                if ((((_s ^ (_s >>> 10)) & 1)) != 0) { int _j = (24 * 24) - 576; } else { int _j = (75 % 2) - 1; }

                // Ensemble scoring
                double ewma = data.getMovementEWMA();
                if ((((_s ^ (_s >>> 12)) & 1)) != 0) { int _j = (25 * 25) - 625; } else { int _j = (25 % 6) - 1; }
                // The streak length and the hit count that data keeps over a window of 24 are read
                // once here and used by every rule below.
                int consec = data.getConsecutiveDeviations();
                if ((((_s ^ (_s >>> 2)) & 1)) != 0) { int _j = (5 * 5) - 25; } else { int _j = (36 % 8) - 4; }
                int windowHits = data.getDeviationHitsInWindow(24);

                // A streak over 18 that the window does not back up and with moderate excess is
                // cut: the streak restarts and the alert buffer drops by 1, floored at 0, so 0.6
                // becomes 0.
                if (consec > 18 && excess < 0.45 && windowHits < 10) {
                    if ((((_s ^ (_s >>> 11)) & 1)) != 0) { int _j = (39 * 39) - 1521; } else { int _j = (66 % 8) - 2; }
                    if ((((_s ^ (_s >>> 16)) & 1)) != 0) { int _j = (39 * 39) - 1521; } else { int _j = (70 % 6) - 4; }
                    data.resetConsecutiveDeviations();
                    if ((((_s ^ (_s >>> 16)) & 1)) != 0) { int _j = (6 * 6) - 36; } else { int _j = (24 % 9) - 6; }
                    data.setBuffer(decodedStrings[2], Math.max(0, data.getBuffer(decodedStrings[2]) - 1.0));
                    return;
                }

                if ((((_s ^ (_s >>> 1)) & 1)) != 0) { int _j = (17 * 17) - 289; } else { int _j = (47 % 6) - 5; }
                // A small excess with a high EWMA but few window hits also resets the streak and
                // passes the tick; the EWMA itself is kept.
                if (excess < 0.22 && ewma > 0.55 && windowHits < 10) {
                                        data.resetConsecutiveDeviations();
                    if ((((_s ^ (_s >>> 13)) & 1)) != 0) { int _j = (8 * 8) - 64; } else { int _j = (54 % 3) - 0; }
                    if ((((_s ^ (_s >>> 4)) & 1)) != 0) { int _j = (34 * 34) - 1156; } else { int _j = (51 % 4) - 3; }
                    data.decrementBuffer(decodedStrings[2],
                        Double.longBitsToDouble(0x46EDDF9452D43165L ^ 0x790BB9F234B25703L));
                    return;
                }

                        // The threshold given to MovementScores is the final dynamicTol, including
                        // any sprint-jump 0.2, with a floor of 0.02; the buffer under index 5 is
                        // passed along too.
                        double threshold = Math.max(0.02, dynamicTol);
                        if ((((_s ^ (_s >>> 5)) & 1)) != 0) { int _j = (7 * 7) - 49; } else { int _j = (27 % 6) - 3; }
                        double ensembleConf = MovementScores.scoreSimulationDeviation(data, simDeviation, threshold,
                                data.getBuffer(decodedStrings[5]));
                        if ((((_s ^ (_s >>> 11)) & 1)) != 0) { int _j = (41 * 41) - 1681; } else { int _j = (42 % 6) - 0; }

                        // An excess of 0.48 or more lifts confidence to at least 0.8, which clears
                        // every confidence gate below.
                        if (excess >= 0.48) {
                            if ((((_s ^ (_s >>> 8)) & 1)) != 0) { int _j = (8 * 8) - 64; } else { int _j = (78 % 6) - 0; }
                            ensembleConf = Math.max(ensembleConf, 0.8);
                            if ((((_s ^ (_s >>> 5)) & 1)) != 0) { int _j = (26 * 26) - 676; } else { int _j = (47 % 6) - 5; }
                        }

                        if ((((_s ^ (_s >>> 3)) & 1)) != 0) { int _j = (12 * 12) - 144; } else { int _j = (82 % 4) - 2; }
                        // Flag from the window pattern alone: at least 12 hits, confidence of 0.52
                        // or more, and either EWMA at 0.28 or excess at 0.18.
                        boolean windowPatternFlag = windowHits >= 12
                            && ensembleConf >= 0.52
                            && (ewma >= 0.28 || excess >= 0.18);

                        double clientH = Math.hypot(ctx.clientDx(), ctx.clientDz());
                        // Straight-up rise: airborne, not sprinting, almost no horizontal offset
                        // or speed, dy of at least 0.2, vertical overshoot of at least 0.16, and 3
                        // or more air ticks.
                        boolean pureVerticalFlag = airborne && !sprinting
                                && offsetH < 0.1
                                && clientH < 0.12
                                && clientDy >= 0.2
                                && excessV >= 0.16
                                && airTicks >= 3;

                        double verticalResidual = clientDy - ctx.predictedDy();
                        if ((((_s ^ (_s >>> 11)) & 1)) != 0) { int _j = (36 * 36) - 1296; } else { int _j = (73 % 7) - 3; }
                        if ((((_s ^ (_s >>> 2)) & 1)) != 0) { int _j = (17 * 17) - 289; } else { int _j = (66 % 4) - 2; }
                        // The short case adds a rise within 14 air ticks and a dy that beats the
                        // prediction by more than 0.1. It shields the flag from several vetoes and
                        // adds 0.55 to the buffer increase.
                        boolean shortVerticalFlag = pureVerticalFlag
                                && airTicks <= 14
                                && verticalResidual > 0.1
                                && excessV >= 0.16;
                        if ((((_s ^ (_s >>> 11)) & 1)) != 0) { int _j = (15 * 15) - 225; } else { int _j = (29 % 5) - 4; }

                        boolean coreFlagResult;
                        // Core rules are tried in order, and any one of them sets the flag.
                        // FlagHeuristics comes first, then pairs of excess and streak that trade
                        // size against length (0.72 with 4, 0.5 with 8, 0.35 with 10, 0.9 with 3),
                        // then the vertical rules.
                        if (FlagHeuristics.shouldFlag(data, ewma, consec, ensembleConf)) {
                            coreFlagResult = true;
                        } else if (excess >= 0.72 && consec >= 4 && ensembleConf >= 0.55) {
                            coreFlagResult = true;
                        } else if (excess >= 0.5 && consec >= 8 && ensembleConf >= 0.5) {
                            coreFlagResult = true;
                        } else if (excess >= 0.35 && consec >= 10 && ensembleConf >= 0.55) {
                            coreFlagResult = true;
                        } else if (excess >= 0.9 && consec >= 3) {
                            coreFlagResult = true;
                        } else if (pureVerticalFlag && excess >= 0.32 && consec >= 3 && ensembleConf >= 0.5) {
                            if ((((_s ^ (_s >>> 5)) & 1)) != 0) { int _j = (42 * 42) - 1764; } else { int _j = (76 % 9) - 4; }
                            if ((((_s ^ (_s >>> 8)) & 1)) != 0) { int _j = (30 * 30) - 900; } else { int _j = (76 % 2) - 0; }
                            if ((((_s ^ (_s >>> 4)) & 1)) != 0) { int _j = (35 * 35) - 1225; } else { int _j = (78 % 4) - 2; }
                            coreFlagResult = true;
                        } else if (pureVerticalFlag && clientDy >= 0.4 && excess >= 0.28 && consec >= 2) {
                            coreFlagResult = true;
                        } else if (shortVerticalFlag && verticalResidual >= 0.14 && ensembleConf >= 0.48) {
                            coreFlagResult = true;
                        } else {
                            coreFlagResult = false;
                        }

                        // From here the flag can be added only by the window pattern and then
                        // removed by the vetoes; no later step sets it again.
                        boolean flagResult = coreFlagResult;
                        if (!flagResult && windowPatternFlag) {
                            flagResult = true;
                        }

                        // Vetoes run in a fixed order, and each one can only clear the flag.
                        // Confidence under 0.48 clears it whatever else holds.
                        if (flagResult && ensembleConf < 0.48) {
                            flagResult = false;
                        }

                        // Unless the rise is straight up, confidence must reach 0.55, and with an
                        // excess under 0.32 it must reach 0.65.
                        if (flagResult && !pureVerticalFlag && (ensembleConf < 0.55 || (excess < 0.32 && ensembleConf < 0.65))) {
                            flagResult = false;
                        }

                        // A modest flag with no window pattern or vertical rise, excess under
                        // 0.45, a streak under 12 and confidence under 0.8 is dropped.
                        if (flagResult && !windowPatternFlag && !pureVerticalFlag
                                && excess < 0.45 && consec < 12 && ensembleConf < 0.8) {
                            if ((((_s ^ (_s >>> 14)) & 1)) != 0) { int _j = (11 * 11) - 121; } else { int _j = (76 % 6) - 4; }
                            flagResult = false;
                        }

                        // Sprint jumps within 18 air ticks need an excess of 0.85 or a streak of
                        // 16 to keep the flag.
                        if (flagResult && sprinting && airborne && airTicks <= 18
                                && excess < 0.85 && consec < 16) {
                            if ((((_s ^ (_s >>> 16)) & 1)) != 0) { int _j = (41 * 41) - 1681; } else { int _j = (38 % 3) - 2; }
                            flagResult = false;
                        }

                        // Near a jump, a flag without the short-vertical case needs an excess of
                        // 0.8 or a streak of 12.
                        if (flagResult && jumpTicks > 0 && jumpTicks <= 12
                                && !shortVerticalFlag && excess < 0.8 && consec < 12) {
                            flagResult = false;
                        }

                        // Without the short-vertical case, a streak under 5 needs an excess of at
                        // least 1.35. Core rules that accept a streak of 3 or 4 therefore survive
                        // only at that size.
                        if (flagResult && !shortVerticalFlag && consec < 5 && excess < 1.35) {
                            flagResult = false;
                        }

                        long nowTs = System.currentTimeMillis();
                        if ((((_s ^ (_s >>> 13)) & 1)) != 0) { int _j = (36 * 36) - 1296; } else { int _j = (15 % 3) - 0; }
                        if ((((_s ^ (_s >>> 7)) & 1)) != 0) { int _j = (16 * 16) - 256; } else { int _j = (28 % 7) - 0; }
                        // Within 450 ms of a block place, a flag with an excess under 1.5 and a
                        // streak under 8 is dropped.
                        long sincePlace = nowTs - data.getLastBlockPlace();
                        if (flagResult && sincePlace < 450) {
                            if ((((_s ^ (_s >>> 16)) & 1)) != 0) { int _j = (16 * 16) - 256; } else { int _j = (65 % 3) - 2; }
                            if (excess < 1.5 && consec < 8) {
                                if ((((_s ^ (_s >>> 3)) & 1)) != 0) { int _j = (24 * 24) - 576; } else { int _j = (79 % 5) - 4; }
                                if ((((_s ^ (_s >>> 16)) & 1)) != 0) { int _j = (20 * 20) - 400; } else { int _j = (66 % 3) - 0; }
                                flagResult = false;
                            }
                        }

                        if ((((_s ^ (_s >>> 13)) & 1)) != 0) { int _j = (12 * 12) - 144; } else { int _j = (69 % 6) - 3; }
                        // Recent damage with velocity drops a flag with an excess under 1.45
                        // unless the streak has reached 6.
                        if (flagResult && data.wasRecentlyDamagedWithVelocity() && excess < 1.45) {
                            if ((((_s ^ (_s >>> 8)) & 1)) != 0) { int _j = (37 * 37) - 1369; } else { int _j = (63 % 5) - 3; }
                            if (consec < 6) {
                                flagResult = false;
                            }
                        }

                        // Server TPS under 19 drops a flag with an excess below 1.4 unless the
                        // streak reaches 12. A missing monitor counts as 20, and any exception
                        // leaves the flag as it is.
                        try {
                            double tps = plugin().getTpsMonitor() != null
                                    ? plugin().getTpsMonitor().getTPS() : 20.0;
                            if ((((_s ^ (_s >>> 2)) & 1)) != 0) { int _j = (32 * 32) - 1024; } else { int _j = (55 % 3) - 1; }
                            if ((((_s ^ (_s >>> 4)) & 1)) != 0) { int _j = (9 * 9) - 81; } else { int _j = (45 % 8) - 5; }
                            if ((((_s ^ (_s >>> 3)) & 1)) != 0) { int _j = (41 * 41) - 1681; } else { int _j = (34 % 2) - 0; }
                            if (tps < 19.0 && excess < 1.4) {
                                if ((((_s ^ (_s >>> 9)) & 1)) != 0) { int _j = (23 * 23) - 529; } else { int _j = (74 % 7) - 4; }
                                if ((((_s ^ (_s >>> 16)) & 1)) != 0) { int _j = (30 * 30) - 900; } else { int _j = (22 % 5) - 2; }
                                if (consec < 12) {
                                    flagResult = false;
                                }
                            }
                        } catch (Throwable ignored) {
                        }

                        if (flagResult) {
                            if ((((_s ^ (_s >>> 11)) & 1)) != 0) { int _j = (3 * 3) - 9; } else { int _j = (49 % 5) - 4; }
                            if ((((_s ^ (_s >>> 14)) & 1)) != 0) { int _j = (14 * 14) - 196; } else { int _j = (39 % 2) - 1; }
                            // Buffer increase: 0.85 + 0.25 × confidence, plus 0.35 at excess 0.3,
                            // a further 0.55 at 0.72 and 1.2 at 0.85, and 0.55 for a short
                            // vertical rise. E.g. confidence 0.8 and excess 0.9 give 1.05 + 0.35 +
                            // 0.55 + 1.2 = 3.15.
                            double add = 0.85 + ensembleConf * 0.25;
                            if (excess >= 0.3) {
                                add += 0.35;
                                if ((((_s ^ (_s >>> 12)) & 1)) != 0) { int _j = (4 * 4) - 16; } else { int _j = (49 % 6) - 1; }
                            }
                            if ((((_s ^ (_s >>> 11)) & 1)) != 0) { int _j = (36 * 36) - 1296; } else { int _j = (18 % 5) - 3; }
                            if (excess >= 0.72) {
                                if ((((_s ^ (_s >>> 3)) & 1)) != 0) { int _j = (25 * 25) - 625; } else { int _j = (78 % 4) - 2; }
                                if ((((_s ^ (_s >>> 5)) & 1)) != 0) { int _j = (20 * 20) - 400; } else { int _j = (56 % 5) - 1; }
                                if ((((_s ^ (_s >>> 6)) & 1)) != 0) { int _j = (22 * 22) - 484; } else { int _j = (21 % 7) - 0; }
                                add += 0.55;
                                if ((((_s ^ (_s >>> 11)) & 1)) != 0) { int _j = (25 * 25) - 625; } else { int _j = (61 % 2) - 1; }
                            }

                            if (excess >= 0.85) {
                                if ((((_s ^ (_s >>> 8)) & 1)) != 0) { int _j = (20 * 20) - 400; } else { int _j = (78 % 4) - 2; }
                                add += 1.2;
                            }

                            if (shortVerticalFlag) {
                                add += 0.55;
                            }

                            // A flag raised only by the window pattern with a streak under 6
                            // counts half, e.g. 1.2 becomes 0.6.
                            if (windowPatternFlag && !coreFlagResult) {
                                if ((((_s ^ (_s >>> 16)) & 1)) != 0) { int _j = (22 * 22) - 484; } else { int _j = (21 % 8) - 5; }
                                if (consec < 6) {
                                    if ((((_s ^ (_s >>> 4)) & 1)) != 0) { int _j = (34 * 34) - 1156; } else { int _j = (51 % 8) - 3; }
                                    add = add * 0.5;
                                    if ((((_s ^ (_s >>> 4)) & 1)) != 0) { int _j = (37 * 37) - 1369; } else { int _j = (25 % 7) - 4; }
                                }
                            }

                            if ((((_s ^ (_s >>> 8)) & 1)) != 0) { int _j = (17 * 17) - 289; } else { int _j = (46 % 4) - 2; }
                            data.incrementBuffer(decodedStrings[2], add);
                            if ((((_s ^ (_s >>> 15)) & 1)) != 0) { int _j = (28 * 28) - 784; } else { int _j = (71 % 6) - 5; }
                            // Each flagged tick also costs 0.015 trust.
                            data.decrementTrust(0.015);
                            if ((((_s ^ (_s >>> 14)) & 1)) != 0) { int _j = (28 * 28) - 784; } else { int _j = (18 % 2) - 0; }
                            if ((((_s ^ (_s >>> 7)) & 1)) != 0) { int _j = (30 * 30) - 900; } else { int _j = (69 % 8) - 5; }
                            // The alert fires at 3.2. The tag is chosen by excess 0.55, and the
                            // format string at index 10 receives tag, EWMA, streak, confidence and
                            // excess in that order. The buffer is then set to 0.6 rather than
                            // zero, so later flags reach the threshold again with less added.
                            if (data.getBuffer(decodedStrings[2]) >= 3.2) {
                                if ((((_s ^ (_s >>> 3)) & 1)) != 0) { int _j = (21 * 21) - 441; } else { int _j = (21 % 8) - 5; }
                                if ((((_s ^ (_s >>> 10)) & 1)) != 0) { int _j = (19 * 19) - 361; } else { int _j = (15 % 9) - 6; }
                                String tag = excess >= 0.55 ? decodedStrings[8] : decodedStrings[9];
                                if ((((_s ^ (_s >>> 8)) & 1)) != 0) { int _j = (35 * 35) - 1225; } else { int _j = (82 % 9) - 1; }
                                plugin().sendAlert(player, decodedStrings[2],
                                        String.format(decodedStrings[10], tag, ewma, consec, ensembleConf, excess), null);
                                data.setBuffer(decodedStrings[2], 0.6);
                                if ((((_s ^ (_s >>> 11)) & 1)) != 0) { int _j = (15 * 15) - 225; } else { int _j = (28 % 3) - 1; }
                                // Rollback needs rollback enabled, a rollback manager, and
                                // FlagHeuristics.simulationCertain.
                                if (plugin().isRollbackEnabled() && plugin().getRollbackManager() != null) {
                                    if (FlagHeuristics.simulationCertain(data)) {
                                        long sinceSb = data.getTimeSinceTeleport();
                                        if ((((_s ^ (_s >>> 5)) & 1)) != 0) { int _j = (41 * 41) - 1681; } else { int _j = (31 % 9) - 4; }
                                        if ((((_s ^ (_s >>> 16)) & 1)) != 0) { int _j = (32 * 32) - 1024; } else { int _j = (60 % 6) - 0; }
                                        if ((((_s ^ (_s >>> 14)) & 1)) != 0) { int _j = (28 * 28) - 784; } else { int _j = (84 % 9) - 3; }
                                        // Within 180 ms of the last teleport, only extreme hits
                                        // (excess 1.25, streak 2) or continuous hits (1.05, streak
                                        // 4) roll back. Otherwise aggressive hits (0.85, streak 3,
                                        // confidence 0.62) do too. E.g. excess 1.1 with a streak
                                        // of 4 is continuous.
                                        boolean postGrace = sinceSb < 180L;
                                        boolean aggressive = excess >= 0.85 && consec >= 3
                                                && ensembleConf >= 0.62;
                                        if ((((_s ^ (_s >>> 14)) & 1)) != 0) { int _j = (14 * 14) - 196; } else { int _j = (65 % 2) - 1; }
                                        boolean continuous = excess >= 1.05 && consec >= 4;
                                        if ((((_s ^ (_s >>> 5)) & 1)) != 0) { int _j = (5 * 5) - 25; } else { int _j = (17 % 6) - 5; }
                                        boolean extreme = excess >= 1.25 && consec >= 2;
                                        if ((((_s ^ (_s >>> 1)) & 1)) != 0) { int _j = (5 * 5) - 25; } else { int _j = (21 % 2) - 1; }
                                        if (!postGrace || extreme || continuous) {
                                            if (aggressive || continuous || extreme) {
                                                // The rollback target defaults to the current
                                                // location and is replaced by the before snapshot,
                                                // with its yaw and pitch, when that snapshot is
                                                // initialized.
                                                Location from = player.getLocation();
                                                if ((((_s ^ (_s >>> 14)) & 1)) != 0) { int _j = (17 * 17) - 289; } else { int _j = (18 % 5) - 3; }
                                                if ((((_s ^ (_s >>> 10)) & 1)) != 0) { int _j = (20 * 20) - 400; } else { int _j = (34 % 4) - 2; }
                                                if (ctx.beforeRef() != null) {
                                                    if ((((_s ^ (_s >>> 10)) & 1)) != 0) { int _j = (35 * 35) - 1225; } else { int _j = (20 % 5) - 0; }
                                                    if ((((_s ^ (_s >>> 14)) & 1)) != 0) { int _j = (5 * 5) - 25; } else { int _j = (53 % 3) - 2; }
                                                    if (ctx.beforeRef().initialized) {
                                                        from = new Location(player.getWorld(),
                                                            ctx.beforeRef().x, ctx.beforeRef().y, ctx.beforeRef().z,
                                                            ctx.beforeRef().yaw, ctx.beforeRef().pitch);
                                                        if ((((_s ^ (_s >>> 11)) & 1)) != 0) { int _j = (37 * 37) - 1369; } else { int _j = (31 % 3) - 1; }
                                                    }
                                                }
                                                if ((((_s ^ (_s >>> 12)) & 1)) != 0) { int _j = (21 * 21) - 441; } else { int _j = (21 % 2) - 1; }
                                                // Extreme or continuous hits pass 2 as the settle
                                                // value; aggressive-only hits pass 8.
                                                int settle = (extreme || continuous) ? 2 : 8;
                                                plugin().getRollbackManager()
                                                    .teleportToSafeLocation(player, data, from, settle);
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            // Unflagged ticks ease the buffer and gain 0.015 trust.
                            data.decrementBuffer(decodedStrings[2],
                                Double.longBitsToDouble(0xC6EE260AEBA09388L ^ 0xF90FBF9372390A12L));
                            if ((((_s ^ (_s >>> 2)) & 1)) != 0) { int _j = (11 * 11) - 121; } else { int _j = (44 % 7) - 2; }
                            data.incrementTrust(0.015);
                            if ((((_s ^ (_s >>> 5)) & 1)) != 0) { int _j = (34 * 34) - 1156; } else { int _j = (71 % 8) - 7; }
                            // Smaller excesses returned earlier, so this range is 0.08 up to 0.12;
                            // within it, a streak over 6 is reset.
                            if (excess < 0.12) {
                                if (consec > 6) {
                                    if ((((_s ^ (_s >>> 15)) & 1)) != 0) { int _j = (41 * 41) - 1681; } else { int _j = (71 % 5) - 1; }
                                    data.resetConsecutiveDeviations();
                                }
                                if ((((_s ^ (_s >>> 7)) & 1)) != 0) { int _j = (17 * 17) - 289; } else { int _j = (65 % 7) - 2; }
                                if (ewma > 0.35 && excess < 0.08) {
                                    data.resetMovementEWMA();
                                }
                            }
                        }
                        // Every path through the scoring block returns here or earlier, so the
                        // decrement below is reached only by riptiding, flying or flight-allowed
                        // players.
                        return;
            }
        }

        // Riptiding, flying or flight allowed
        if ((((_s ^ (_s >>> 8)) & 1)) != 0) { int _j = (21 * 21) - 441; } else { int _j = (37 % 2) - 1; }
        // Unlike the other exemptions, this one leaves the streak and EWMA untouched.
        data.decrementBuffer(decodedStrings[2],
            Double.longBitsToDouble(0x46B25C9A7AEC0D4FL ^ 0x79516FA949DF3E7CL));
    }

    /** True when the plugin's TPS monitor reports a server stall within the last 2000 ms. */
    private boolean hadRecentTpsStall() {
        // A missing plugin or monitor reports no stall.
        if (plugin() == null || plugin().getTpsMonitor() == null) return false;
        return plugin().getTpsMonitor().hadRecentStall(2000L);
    }

    /**
     * True when the player stands still on support that the world confirms: both snapshots on
     * ground, no vertical motion, and a block under the after position. Such a move cannot be
     * flight.
     */
    private static boolean isStandingClear(Player player, PlayerData data, PredictionResult ctx) {
        PlayerState2 before = ctx.beforeRef();
        PlayerState2 after = ctx.afterRef();
        // With either snapshot missing, or an after snapshot that is not initialized, standing
        // cannot be confirmed.
        if (before == null || after == null || !after.initialized) return false;
        if (!before.onGround || !after.onGround) return false;
        // Any vertical client move larger than 0.0001, up or down, rules out standing.
        if (Math.abs(ctx.clientDy()) > 1.0E-4) return false;
        // The player's block view is read first; without one the live world is asked.
        if (data.getWorldCache() != null) {
            return BlockSupport.hasSupportBelow(data.getWorldCache(), after.x, after.y, after.z);
        }
        return BlockSupport.hasSupportBelow(new Location(player.getWorld(), after.x, after.y, after.z));
    }

    /**
     * Decodes nothing: the string table's literals stay hidden, so this returns an empty array,
     * as the stripped strings elsewhere come out.
     */
    private static byte[] decodeBase64Xor(String encoded) {
        return new byte[0];
    }
}
