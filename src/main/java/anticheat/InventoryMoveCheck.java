package anticheat;

import java.util.Locale;

import org.bukkit.entity.Player;

/**
 * Inventory move: while an inventory screen is open the client takes no movement keys, so the
 * player only coasts, losing speed to friction every tick. Once the open screen has reached the
 * client, a horizontal speed that holds or grows instead of decaying is walking with it open.
 */
public final class InventoryMoveCheck extends Check {

    private static final String NAME = "InventoryMove";
    private static final String CATEGORY = "inventory";
    /** The largest share of its speed a coasting player keeps per tick (air; ground keeps less). */
    private static final double MAX_KEPT = 0.91;
    private static final double TOLERANCE = 0.01;
    private static final double MIN_SPEED = 0.1;
    /** Ticks after opening before the screen counts as shown, on top of the player's ping. */
    private static final int OPEN_GRACE_TICKS = 3;
    private static final double ALERT_BUFFER = 4.0;

    public InventoryMoveCheck(PlayerData data) {
        super(data);
    }

    @Override public String name() { return NAME; }
    @Override public String category() { return CATEGORY; }
    @Override public EvidenceLevel evidence() { return EvidenceLevel.SOFT; }

    @Override
    public void onPostPrediction(PredictionResult ctx) {
        if (ctx == null || data == null || plugin() == null) return;
        Player player = player();
        if (player == null || !player.isOnline()) return;
        int grace = OPEN_GRACE_TICKS + data.getPing() / 50;
        if (!InventoryStateChecker.isOpen(player, data, System.currentTimeMillis())
                || data.getTicksSinceInventoryOpen() <= grace) {
            data.decrementBuffer(NAME, 0.25);
            return;
        }
        if (PlayerStates.isCreativeOrSpectator(player) || PlayerStates.inVehicle(player) || player.isFlying()
                || player.isGliding() || player.isRiptiding() || player.isSwimming() || player.isInWater()
                || player.isClimbing() || data.isGeyserExempt()) {
            data.decrementBuffer(NAME, 0.25);
            return;
        }
        if (data.isMovementExempt() || data.isVelocityExempt() || data.isTeleportExempt() || data.isLagSpiking()
                || data.hasSetbackPending() || data.getTimeSinceTeleport() < 1000L || data.getTicksSinceVelocity() < 10
                || data.hasRecentEntityContact(System.currentTimeMillis(), 500L)) {
            data.decrementBuffer(NAME, 0.25);
            return;
        }
        FrameHistory history = data.clientDeltaHistory();
        FrameHistory.Frame current = history == null ? null : history.get(0);
        FrameHistory.Frame previous = history == null ? null : history.get(1);
        if (current == null || previous == null || current.tickIndex - previous.tickIndex != 1) return;

        double horizontal = Math.hypot(ctx.clientDx(), ctx.clientDz());
        double last = Math.hypot(previous.clientDx, previous.clientDz);
        double allowed = last * MAX_KEPT + TOLERANCE;
        if (horizontal > allowed && horizontal > MIN_SPEED) {
            data.incrementBuffer(NAME, 1.0);
            if (data.getBuffer(NAME) >= ALERT_BUFFER) {
                plugin().sendAlert(player, NAME, String.format(Locale.ROOT,
                        "h=%.4f allowed=%.4f open=%d ticks", horizontal, allowed,
                        data.getTicksSinceInventoryOpen()), null);
                data.setBuffer(NAME, 1.0);
            }
        } else {
            data.decrementBuffer(NAME, 0.25);
        }
    }
}
