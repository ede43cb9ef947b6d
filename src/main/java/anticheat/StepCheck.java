package anticheat;

import java.util.Locale;

import org.bukkit.entity.Player;

/**
 * Step: a move from ground to ground may rise at most the step height (0.6 blocks) in one tick; a
 * jump leaves the ground and cannot land higher up within the same tick. A grounded move that
 * climbs further in one tick stepped up a block the client should have jumped onto.
 */
public final class StepCheck extends Check {

    private static final String NAME = "Step";
    private static final String CATEGORY = "movement";
    /** Vanilla player step height. */
    private static final double STEP_HEIGHT = 0.6;
    private static final double TOLERANCE = 0.01;
    private static final double ALERT_BUFFER = 1.5;

    public StepCheck(PlayerData data) {
        super(data);
    }

    @Override public String name() { return NAME; }
    @Override public String category() { return CATEGORY; }
    @Override public EvidenceLevel evidence() { return EvidenceLevel.HARD; }

    @Override
    public void onPostPrediction(PredictionResult ctx) {
        if (ctx == null || data == null || plugin() == null) return;
        Player player = player();
        if (player == null || !player.isOnline()) return;
        if (PlayerStates.isCreativeOrSpectator(player) || PlayerStates.inVehicle(player) || player.isFlying()
                || player.isGliding() || player.isRiptiding() || player.isSwimming() || player.isInWater()
                || player.isClimbing() || data.isGeyserExempt()) {
            data.decrementBuffer(NAME, 0.05);
            return;
        }
        if (data.isMovementExempt() || data.isVelocityExempt() || data.isTeleportExempt() || data.isLagSpiking()
                || data.isTeleportSettling() || data.hasSetbackPending() || data.getTimeSinceTeleport() < 1000L) {
            data.decrementBuffer(NAME, 0.05);
            return;
        }
        int tick = data.getTickCount();
        // A boat top or a slime bounce can lift a standing player; neither is a step.
        if (tick - data.getLastStandingOnBoatTick() < 20 || tick - data.getLastSlimeBounceTick() < 20
                || tick - data.getLastLiquidTick() < 10) {
            data.decrementBuffer(NAME, 0.05);
            return;
        }
        boolean fromGround = ctx.beforeRef() != null && ctx.beforeRef().initialized && ctx.beforeRef().onGround;
        boolean toGround = ctx.input() != null && ctx.input().onGround();
        double dy = ctx.clientDy();
        double horizontal = Math.hypot(ctx.clientDx(), ctx.clientDz());
        if (!fromGround || !toGround || horizontal < 0.03 || dy <= STEP_HEIGHT + TOLERANCE) {
            data.decrementBuffer(NAME, 0.05);
            return;
        }
        data.incrementBuffer(NAME, 1.0 + Math.min(1.0, (dy - STEP_HEIGHT) * 2.0));
        if (data.getBuffer(NAME) >= ALERT_BUFFER) {
            plugin().sendAlert(player, NAME, String.format(Locale.ROOT,
                    "rose %.4f in one grounded tick (max %.1f) h=%.4f", dy, STEP_HEIGHT, horizontal), null);
            data.setBuffer(NAME, 0.5);
        }
    }
}
