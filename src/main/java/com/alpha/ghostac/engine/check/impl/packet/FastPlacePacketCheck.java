/*
 * Flags block placements that arrive faster than survival play allows. Each placement packet first
 * passes exemption gates, which decay a per-player buffer instead of scoring. Packets that pass
 * join a 1.2 s window of at most 12 timestamps kept per instance, and the window's recent gaps and
 * counts decide whether the buffer grows by a severity score. When the buffer reaches 6, an alert
 * is sent at most once per 3.5 s, the buffer drops to 2 and the window is cleared. Label and
 * message strings are decoded once at class load by decodeString.
 */
package com.alpha.ghostac.engine.check.impl.packet;

import anticheat.CheckTier;
import anticheat.EvidenceLevel;
import anticheat.Check;
import anticheat.PacketKind;
import anticheat.PredictionResult;
import anticheat.PlayerData;
import anticheat.PlayerStates;

import com.alpha.ghostac.Main;
import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Base64;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public final class FastPlacePacketCheck extends Check {

    // state - sliding window of place timestamps (ms)
    private final ArrayDeque<Long> placeTimestamps = new ArrayDeque<>();
    /**
     * Time of the last alert sent, on the same clock as now; it limits alerts to one per 3.5 s.
     */
    private long lastAlertTime = 0;

    private static final String[] strings;

    static {
        // Filled once at class load. Index 0 and 1 serve as name and category and in the enable
        // lookup, 2 as the buffer key, 3 as the alert label, and 4 as the format for six alert
        // values.
        strings = new String[] {
            new String(decodeString("k2SeQgkLekMc"), StandardCharsets.UTF_8),
            new String(decodeString("l2mCVRI="), StandardCharsets.UTF_8),
            new String(decodeString("s2SeQikLekMcf7aT0coN"), StandardCharsets.UTF_8),
            new String(decodeString("s2SeQikLekMc"), StandardCharsets.UTF_8),
            new String(decodeString("hWSOXRwTNlIYW7LQ29ke39Ar3FAUFDtSGF++lIeKHc3QYc1BSFcrEEQKs9DNmknSyCCJFgkOdUdECrM="), StandardCharsets.UTF_8)
        };
    }

    public FastPlacePacketCheck(PlayerData data) { super(data); }

    @Override public String name()         { return strings[0]; }
    @Override public String category()     { return strings[1]; }
    @Override public EvidenceLevel evidence() { return EvidenceLevel.HARD; }
    @Override public CheckTier tier()      { return CheckTier.SIMULATION; }

    @Override
    public void onPacket(PredictionResult r, PacketKind kind, Object event) {
        if (data == null || plugin() == null) {
            return;
        }

        if (kind != PacketKind.PLACE) {
            return;
        }

        if (!(event instanceof PacketReceiveEvent)) {
            return;
        }
        PacketReceiveEvent pe = (PacketReceiveEvent) event;
        if (!pe.getPacketType().equals(PacketType.Play.Client.PLAYER_BLOCK_PLACEMENT)) {
            return;
        }

        Main main = plugin();
        if (!main.isCheckEnabled(strings[1], strings[0])) {
            return;
        }

        Player p = player();
        if (p == null || !p.isOnline()) {
            return;
        }

        if (PlayerStates.isCreativeOrSpectator(p)) {
            // Each exemption below decays the buffer by 0.6, so earlier evidence fades while the
            // player cannot be judged.
            data.decrementBuffer(strings[2], 0.6);
            return;
        }

        if (PlayerStates.inVehicle(p)) { data.decrementBuffer(strings[2], 0.6); return; }

        if (data.isMovementExempt() || data.isTeleportExempt() || data.isLagSpiking()) {
            data.decrementBuffer(strings[2], 0.6);
            return;
        }

        if (!PlayerStates.isSurvival(p) && p.getGameMode() != GameMode.ADVENTURE) {
            data.decrementBuffer(strings[2], 0.6);
            return;
        }

        if (!isHoldingBlock(p)) { data.decrementBuffer(strings[2], 0.6); return; }

        try {
            // A missing monitor counts as a full 20 TPS. Below 17 TPS, timing is not judged, and
            // an exception here is swallowed so the check goes on.
            double tps = plugin().getTpsMonitor() != null ? plugin().getTpsMonitor().getTPS() : 20.0;
            if (tps < 17.0) {
                data.decrementBuffer(strings[2], 0.6);
                return;
            }
        } catch (Throwable ignored) {}

        long PLACE_WINDOW_MS = 1200;       // 1.2 s scan horizon
        // Prefers the packet's own timestamp; a non-positive one falls back to the wall clock.
        long now = pe.getTimestamp() > 0
            ? pe.getTimestamp()
            : System.currentTimeMillis();

        // near-duplicate packets only decay the buffer
        if (!placeTimestamps.isEmpty()) {
            long last = placeTimestamps.peekLast();
            long delta = now - last;
            // Gaps under 25 ms are not recorded, so bursts of near-duplicate packets cannot fill
            // the window.
            if (delta < 25) { data.decrementBuffer(strings[2], 0.15); return; }
        }

        // Drops entries older than 1200 ms from the front. The deque stays in arrival order, so
        // the loop can stop at the first entry young enough to keep.
        while (!placeTimestamps.isEmpty()) {
            long age = now - placeTimestamps.peekFirst();
            if (age <= PLACE_WINDOW_MS) { break; }

            placeTimestamps.removeFirst();
        }

        placeTimestamps.addLast(now);

        // Caps the window at 12 entries, which also limits within1000 and within500 to at most 12.
        while (placeTimestamps.size() > 12) {
            placeTimestamps.removeFirst();
        }

        // Fewer than five placements give fewer than four gaps, too few to score, and the buffer
        // is left unchanged.
        if (placeTimestamps.size() < 5) { return; }

        int ping = 0;
        try { ping = data.getPing(); } catch (Throwable ignored) {}
        final double RAPID_ABSOLUTE_MS      = 95.0;   // base rapid-gap limit
        final double RAPID_PING_PER_MS       = 0.05;   // ms added per ping ms above 150
        final double RAPID_PING_MAX          = 20.0;   // cap on ping relaxation
        // Example: ping 200 gives (200-150)*0.05 = 2.5, so rapidLimit is 97.5 ms. Ping 600 gives
        // 22.5, capped to 20, for 115 ms. Ping at or below 150 adds nothing.
        double pingAllow = Math.min(RAPID_PING_MAX,
                Math.max(0.0, (ping - 150) * RAPID_PING_PER_MS));
        double rapidLimit = RAPID_ABSOLUTE_MS + pingAllow;
        Long[] times = placeTimestamps.toArray(new Long[0]);
        int gaps = times.length - 1;
        // only the most recent gaps are scanned
        int runWindow = Math.min(gaps, 6);
        int rapidInRun = 0;
        int blatantCount = 0;
        double gapSum = 0;
        int gapN = 0;
        int start;
        start = times.length - runWindow;
        // Walks the last runWindow gaps, from times[start-1] to the newest entry. With 12 entries,
        // start is 6 and indices 5 to 10 yield six gaps; with 5 entries, indices 0 to 3 yield
        // four.
        for (int i = start - 1; i < times.length - 1; i++) { if (i < 0) {
                continue;
            }
            long gap = times[i + 1] - times[i];
            // A negative gap from a clock change counts as zero, which scores as fast.
            if (gap < 0) {
                gap = 0;
            }

            gapSum += gap;
            gapN++;

            if (gap < rapidLimit) {
                rapidInRun++;
            }

            if (gap < 55.0) {
                blatantCount++;
            }
        }

        // 999 is the value for no gaps; with five or more entries, gapN is at least 4.
        double avgGap = gapN > 0 ? gapSum / gapN : 999.0;

        long within1000 = 0;
        long within500  = 0;
        // The newest entry has age 0 and is always counted in both totals.
        for (long t : times) { long age = now - t;
            if (age <= 1000) { within1000++; }
            if (age <= 500)  { within500++; }
        }

        // Example: gaps 80, 90, 85 and 70 at rapidLimit 95 give rapidInRun 4 and avgGap 81.25, so
        // the run is confirmed.
        boolean rapidRunConfirmed = rapidInRun >= 4 && gapN >= 4
                                        && avgGap < rapidLimit;

        boolean fastOver1000ms = within1000 >= 9 || within500 >= 6;

        // High-ping players need stronger evidence: at least five rapid gaps or ten recent
        // placements.
        if (ping > 250 && rapidInRun < 5 && within1000 < 10L) { data.decrementBuffer(strings[2], 0.5); return; }

        float pitch = 0.0f;
        try { pitch = p.getLocation().getPitch(); } catch (Throwable ignored) {}
        // looking steeply down suggests pillaring
        boolean pillarContext = pitch > 55.0f;
        if (pillarContext && rapidInRun < 5) { if (within1000 < 10L) {
                data.decrementBuffer(strings[2], 0.5);
                return;
            }
        }

        if (!rapidRunConfirmed && !fastOver1000ms) { data.decrementBuffer(strings[2], 0.55); return; }

        // While pillaring, both the rapid run and the count signal must hold.
        if (pillarContext && (!rapidRunConfirmed || !fastOver1000ms)) { data.decrementBuffer(strings[2], 0.35); return; }

        // Severity ranges from 1.0 up to 3.6 when all four bonuses apply.
        double severity = 1.0;

        if (blatantCount >= 3) { severity += 0.8; }

        if (avgGap < 55.0) { severity += 0.7; }

        if (rapidRunConfirmed && fastOver1000ms) {
            severity += 0.5;
        }

        if (within1000 >= 11L) {
            severity += 0.6;
        }

        data.incrementBuffer(strings[2], severity);

        double buf = data.getBuffer(strings[2]);
        // Each flag adds between 1.0 and 3.6, so starting from zero, at least two flags are needed
        // to reach 6.
        if (buf >= 6.0) {
            if (now - lastAlertTime > 3500) { plugin().sendAlert(p, strings[3],
                    String.format(
                        strings[4],
                        avgGap, rapidInRun, gapN, within1000, within500, ping
                    ), null);

                lastAlertTime = now;
            }
            // Resetting to 2 rather than zero keeps some suspicion. Clearing the window means the
            // next score needs a fresh run of five placements.
            data.setBuffer(strings[2], 2.0);

            placeTimestamps.clear();
        }
    }

    /**
     * Returns true if either hand holds a non-air block item, checking the main hand first; any
     * exception also returns true, so the check still runs.
     */
    private static boolean isHoldingBlock(Player p) {
        try {
            ItemStack main = p.getInventory().getItemInMainHand();
            if (main != null && main.getType() != Material.AIR && main.getType().isBlock()) {
                return true;
            }
            ItemStack off = p.getInventory().getItemInOffHand();
            return off != null && off.getType() != Material.AIR && off.getType().isBlock();
        } catch (Throwable t) {
            return true;
        }
    }

    /**
     * Base64-decodes the input, then XORs each byte with a 16-byte key repeated cyclically. The
     * key is the top byte of each of 16 successive linear congruential steps from the fixed seed,
     * with int overflow wrapping.
     */
    private static byte[] decodeString(String encoded) {
        byte[] buf = Base64.getDecoder().decode(encoded);
        int len = buf.length;
        byte[] rkBuf = new byte[16];
        int rk = -1151044414;  // seed
        for (int i = 0; i < 16; i++) {
            rk = rk * 1103515245 + 12345;
            rkBuf[i] = (byte) (rk >>> 24);
        }
        for (int i = 0; i < len; i++) {
            buf[i] = (byte) (buf[i] ^ rkBuf[i % rkBuf.length]);
        }
        return buf;
    }
}
