package anticheat;

import java.util.Locale;

import org.bukkit.entity.Player;

/**
 * Blink by withholding: a moving client sends its position every tick, so movement that arrives
 * late still arrives tick by tick. A single position that lands farther than one tick can carry,
 * right after a silence of several ticks, is movement that was held back and sent as one jump.
 * (Held packets released as a burst are MovementProcessor.checkBlinkPackets' part.)
 */
public final class BlinkCheck extends Check {

    private static final String NAME = "Blink";
    private static final String CATEGORY = "movement";
    /** Buffer of this rule, apart from the packet-burst rule's. */
    private static final String BUFFER = "BlinkHeld";
    /** Silence before the move that counts as withheld movement. */
    private static final long MIN_GAP_MS = 300L;
    /** Farthest horizontal move of one tick at normal speed, sprint jumping included. */
    private static final double MAX_TICK_MOVE = 1.0;
    private static final double ALERT_BUFFER = 2.0;

    /** Receive time of the last position this check saw. */
    private long lastArrival = -1L;
    /** Lag spiking at the last position: a silence starts a spike of its own, so the move after it is judged by this. */
    private boolean lagSpikingBefore;

    public BlinkCheck(PlayerData data) {
        super(data);
    }

    @Override public String name() { return NAME; }
    @Override public String category() { return CATEGORY; }
    @Override public EvidenceLevel evidence() { return EvidenceLevel.HARD; }

    @Override
    public void onPostPrediction(PredictionResult ctx) {
        if (ctx == null || data == null || plugin() == null || ctx.input() == null) return;
        Player player = player();
        if (player == null || !player.isOnline()) return;
        long arrival = ctx.input().timestampPacket() > 0L ? ctx.input().timestampPacket() : System.currentTimeMillis();
        long gap = lastArrival < 0L ? 0L : arrival - lastArrival;
        lastArrival = arrival;
        boolean spikingBeforeGap = lagSpikingBefore;
        lagSpikingBefore = data.isLagSpiking();
        if (PlayerStates.isCreativeOrSpectator(player) || PlayerStates.inVehicle(player) || player.isFlying()
                || player.isGliding() || player.isRiptiding() || data.isGeyserExempt()) {
            data.decrementBuffer(BUFFER, 0.05);
            return;
        }
        long now = System.currentTimeMillis();
        if (data.isVelocityExempt() || data.isTeleportExempt() || data.isTeleportSettling() || data.hasSetbackPending()
                || spikingBeforeGap || data.isInPostIdleResume() || data.getTimeSinceTeleport() < 2000L
                || now - data.getLastRiptideTime() < 3000L || now - data.getLastGlideTime() < 3000L
                || now - data.getLastVehicleExitTime() < 1000L) {
            data.decrementBuffer(BUFFER, 0.05);
            return;
        }
        double horizontal = Math.hypot(ctx.clientDx(), ctx.clientDz());
        double limit = MAX_TICK_MOVE * Math.max(1.0, MovementPotions.movementSpeedMultiplier(player));
        if (gap < MIN_GAP_MS || horizontal <= limit) {
            data.decrementBuffer(BUFFER, 0.02);
            return;
        }
        data.incrementBuffer(BUFFER, 1.0);
        if (data.getBuffer(BUFFER) >= ALERT_BUFFER) {
            plugin().sendAlert(player, NAME, String.format(Locale.ROOT,
                    "silent %dms then moved %.3f in one packet (max %.3f)", gap, horizontal, limit), null);
            data.setBuffer(BUFFER, 0.5);
        }
    }
}
