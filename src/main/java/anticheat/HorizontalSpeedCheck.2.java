package anticheat;

import com.alpha.ghostac.Main;

import java.lang.reflect.Method;
import org.bukkit.entity.Player;

// Members used here but declared in other parts of this class:
//   private static final String[] strings
//   private static boolean isStandingOnSoulSand(LayeredBlockView world, double x, double y, double z)
//   private static boolean hasSoulSpeedBoots(Player player)
//   static double potionMovementUncertainty(Player player, double moveAttr)
public final class HorizontalSpeedCheck extends Check {

    private int counter;
    private int lastTick = Integer.MIN_VALUE;

    private static final class ItemUseMethods {
        private final Method itemUseRemainingTimeMethod;
        private final Method activeItemMethod;

        private ItemUseMethods(Method itemUseRemainingTime, Method activeItem) {
            this.itemUseRemainingTimeMethod = itemUseRemainingTime;
            this.activeItemMethod = activeItem;
        }
    }

    private boolean checkPredictedMovement(Player player, PlayerData data, PredictionResult ctx,
                                           MovementProfile physics, double attribute) {
        if (ctx.input() == null || ctx.beforeRef() == null) return false;
        LayeredBlockView world = data.getWorldCache();
        if (world == null || !world.hasKnownData()) {
            data.decrementBuffer(strings[10], 0.5);
            return false;
        }

        double cdx = ctx.clientDx(), cdy = ctx.clientDy(), cdz = ctx.clientDz();
        double hClient = Math.hypot(cdx, cdz);
        if (!Double.isFinite(hClient) || !Double.isFinite(cdy)) return false;

        double dx = ctx.input().x() - cdx;
        double dy = ctx.input().y() - cdy;
        double dz = ctx.input().z() - cdz;
        if (!isStandingOnSoulSand(world, dx, dy, dz)) {
            String ssKey = strings[10];
            data.decrementBuffer(ssKey, 0.5);
            return false;
        }

        // Counts consecutive ticks that started on the ground
        int currentTick = data.getTickCount();
        // A gap in tick numbers resets the streak, so counter only counts grounded ticks seen back
        // to back. It updates before the exemption returns below, so exempt ticks still extend or
        // break it.
        if (currentTick - lastTick != 1) counter = 0;
        lastTick = currentTick;

        boolean wasGrounded = ctx.beforeRef().onGround;
        if (wasGrounded) counter++; else counter = 0;
        if (data.isTeleportExempt() || data.isTeleportSettling() || data.hasSetbackPending()
                || data.isMobile() || player.isSwimming() || player.isInWater()) {
            data.decrementBuffer(strings[10], 0.8);
            return false;
        }

        if (hasSoulSpeedBoots(player)) {
            data.decrementBuffer(strings[10], 0.8);
            return false;
        }

        if (hClient < 0.05) {
            String ssKey = strings[10];
            data.decrementBuffer(ssKey, 0.5);
            return false;
        }

        FrameHistory deltaHistory = data.clientDeltaHistory();
        if (deltaHistory == null) return false;
        FrameHistory.Frame current = deltaHistory.get(0);
        FrameHistory.Frame prev = deltaHistory.get(1);

        // prevH must be the speed of the tick just before, so the two newest frames must be one
        // tick apart.
        if (current == null || prev == null || current.tickIndex - prev.tickIndex != 1) {
            String ssKey = strings[10];
            data.decrementBuffer(ssKey, 0.3);
            return false;
        }
        double prevH = Math.hypot(prev.clientDx, prev.clientDz);
        // Very large previous speeds are skipped without touching the buffer.
        if (!Double.isFinite(prevH) || prevH > 1.5) return false;

        boolean sprintingSignal = player.isSprinting()
                || data.isLastDeclaredSprint()
                || ctx.beforeRef().sprinting
                || (ctx.afterRef() != null && ctx.afterRef().sprinting);
        // Any one of four ground signals counts, which picks the larger acceleration below.
        boolean onGround = ctx.beforeRef().onGround || ctx.input().onGround()
                || player.isOnGround() || (ctx.afterRef() != null && ctx.afterRef().onGround);

        double inputNorm = physics.modernInputNormalize() ? 0.98 : 1.0;
        double groundAccel = MovementPhysics.groundAcceleration(attribute, 0.6, sprintingSignal);
        double airAccel = MovementPhysics.airAcceleration(sprintingSignal);
        double inertiaBase = (onGround ? Math.max(groundAccel, airAccel) : airAccel) * inputNorm;
        // The jump bonus needs sprinting, a grounded start and upward motion above 0.2.
        double jumpBoostBonus = (sprintingSignal && wasGrounded && cdy > 0.2)
                ? physics.sprintJumpBoost : 0.0;
        // After two or more consecutive grounded ticks, carried momentum is cut to 0.6 of the air
        // drag.
        double effectiveAirDrag = counter >= 2
                ? 0.6 * physics.airDragXZ : physics.airDragXZ;

        // Largest horizontal speed reachable from the previous tick's carried momentum
        double expectedPredHMax = prevH * 0.4 * effectiveAirDrag
                + inertiaBase + jumpBoostBonus;

        double delta = potionMovementUncertainty(player, attribute);
        double tolerance = 0.02 + delta;
        double excess = hClient - expectedPredHMax - tolerance;
        if (excess <= 0) {
            data.decrementBuffer(strings[10], 0.5);
            return false;
        }

        // Severity runs from 0.9 to 3.0. For example, an excess of 0.05 gives 1.8, and the cap is
        // reached from an excess of about 0.117.
        double severity = 0.9 + Math.min(2.1, excess * 18.0);
        String ssKey = strings[10];
        data.incrementBuffer(ssKey, severity);
        double buffer = data.getBuffer(strings[10]);
        // Crossing 6.0 alerts once, then three buffers drop back to 1.0 rather than zero.
        if (buffer >= 6.0) {
            Main plugin = plugin();
            String checkName = strings[5];
            String alertMessage = String.format(strings[11],
                    hClient, expectedPredHMax, prevH, excess, sprintingSignal);
            plugin.sendAlert(player, checkName, alertMessage, null);
            data.setBuffer(strings[10], 1.0);
            data.setBuffer(strings[12], 1.0);
            data.setBuffer(strings[3], 1.0);
            return true;
        }
        return false;
    }

}
