package anticheat;

import java.lang.reflect.Method;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * Horizontal speed and motion physics detection.
 */
public final class HorizontalSpeedCheck extends Check {

    private static final class ItemUseMethods {
        private final Method itemUseRemainingTimeMethod;
        private final Method activeItemMethod;
        private ItemUseMethods(final Method itemUseRemainingTimeMethod, final Method activeItemMethod) {
            this.itemUseRemainingTimeMethod = itemUseRemainingTimeMethod;
            this.activeItemMethod = activeItemMethod;
        }
    }

    private boolean check(final Player player, final PlayerData data, final PredictionContext ctx, final Location from) {
        if (player == null || data == null || ctx == null) return false;
        if (from == null) return false;
        if (data.isVelocityExempt() || data.isMovementExempt() || data.isLagSpiking() || data.isTeleportExempt()) {
            data.decrementBuffer(strings[25], 0.8);
            return false;
        }
        if (data.isMobile() || PlayerUtil.inVehicle(player) || player.isFlying() || player.isGliding() || player.isRiptiding() || player.isSwimming()) {
            data.decrementBuffer(strings[25], 0.8);
            return false;
        }

        // Either neighbouring prediction frame being on the ground counts as grounded.
        final boolean grounded = player.isOnGround()
                || (ctx.beforeRef() != null && ctx.beforeRef().onGround)
                || (ctx.afterRef() != null && ctx.afterRef().onGround);
        if (!grounded) {
            data.decrementBuffer(strings[25], 0.5);
            return false;
        }
        final Material support = getBlockBelow(player);
        // Block under the previous position
        Material slipperySupport = null;
        try {
            slipperySupport = player.getWorld().getBlockAt(from.getBlockX(),
                    (int) java.lang.Math.floor(from.getY() - 0.5000001),
                    from.getBlockZ()).getType();
        } catch (final Throwable ignored) {
        }
        // Only movement on blocks that slow the player is judged here; elsewhere the buffer
        // decays.
        if (!isBlockSpeedFactorSlow(support) && !isBlockSpeedFactorSlow(slipperySupport)) {
            data.decrementBuffer(strings[25], 0.35);
            return false;
        }

        // Java players on soul sand are skipped; Bedrock players stay in scope.
        if (!data.isBedrockPlayer() && (isSoulSand(support) || isSoulSand(slipperySupport))) {
            data.decrementBuffer(strings[25], 0.35);
            return false;
        }

        final double clientDx = ctx.clientDx();
        final double clientDz = ctx.clientDz();
        final double clientH = java.lang.Math.hypot(clientDx, clientDz);
        // Rejects NaN, infinite and near-stationary moves.
        if (!java.lang.Double.isFinite(clientH) || clientH < 0.06) {
            data.decrementBuffer(strings[25], 0.45);
            return false;
        }

        if (hasSoulSpeedBoots(player) && (support == Material.SOUL_SAND || support == Material.SOUL_SOIL
                || slipperySupport == Material.SOUL_SAND || slipperySupport == Material.SOUL_SOIL)) {
            data.decrementBuffer(strings[25], 0.7);
            return false;
        }

        double precedingH = 0.0;
        try {
            final DeltaHistory vHist = data.clientDeltaHistory();
            if (vHist != null && vHist.size() >= 2) {
                final DeltaHistory.DeltaEntry vPrev = vHist.get(1);
                if (vPrev != null) precedingH = java.lang.Math.hypot(vPrev.clientDx, vPrev.clientDz);
            }
        } catch (final Throwable ignored) {
        }
        // Fall back to the stored distance when history has no earlier entry or it is near zero.
        if (precedingH <= 1.0E-5) precedingH = data.getLastHorizontalDistance();
        if (!java.lang.Double.isFinite(precedingH) || precedingH <= 0.04) {
            data.decrementBuffer(strings[25], 0.4);
            return false;
        }

        final boolean sprinting = player.isSprinting() || data.isLastDeclaredSprint();
        final boolean sneaking = player.isSneaking() || data.isLastDeclaredSneak();
        final MovementModifiers.ModifierSet modifiers = MovementModifiers.compute(player, data, from, PhysicsMode.MODERN);
        final double movementSpeed = resolveMovementSpeedAttribute(player, modifiers);
        final Material blockForSlipperiness = support != null ? support : slipperySupport;
        final double slipperiness = Acceleration.slipperinessFor(blockForSlipperiness.name());
        final double friction = slipperiness * 0.91F;
        final double acceleration = Acceleration.groundAcceleration(movementSpeed, slipperiness, sprinting);
        double moveSpeedWithModifiers = acceleration;
        if (sneaking) moveSpeedWithModifiers *= 0.3;

        // The vanilla limit counts only 40% of the step's acceleration, while the no-slow
        // reference counts all of it.
        double vanillaMax = precedingH * friction
                + moveSpeedWithModifiers * 0.4;
        final double noSlowReference = precedingH * friction + moveSpeedWithModifiers;
        final double pingCap = 0.04;
        final int p = data.getPing();
        // Ping tolerance grows 0.0002 per ms above 60 and stops at 0.04, e.g. 160 ms gives 0.02
        // and 260 ms or more gives 0.04.
        double pingTolerance = java.lang.Math.min(pingCap, java.lang.Math.max(0.0,
                (p - 60) * 2.0E-4));
        double tolerance = 0.025 + pingTolerance;
        // The blocks under the current and previous positions differ, so allow extra slack for the
        // transition.
        if (support != slipperySupport) tolerance += 0.08;

        final double excess = clientH - vanillaMax - tolerance;
        // A near-zero reference yields ratio 0, so the ratio condition below cannot pass.
        final double allowedRatio = noSlowReference > 1.0E-5 ? (clientH / noSlowReference) : 0.0;
        final boolean soulBlock = support == Material.SOUL_SAND || support == Material.SOUL_SOIL
                || slipperySupport == Material.SOUL_SAND || slipperySupport == Material.SOUL_SOIL;
        if (soulBlock) {
            final double soulMin = 0.3;
            // On soul blocks, speeds under 0.3 are never flagged.
            if (clientH < soulMin) { data.decrementBuffer(strings[25], 0.7); return false; }
        }
        double speedThreshold = soulBlock ? 0.14 : 0.05;
        if (support != slipperySupport && soulBlock) speedThreshold = 0.22;
        final double maxAllowedRatio = soulBlock ? 1.55 : 0.58;
        final double sneakMinClient = soulBlock ? 0.28 : 0.095;
        // Flag only when the speed clearly exceeds vanilla ground movement on a slowing block
        final boolean bypass = (excess > speedThreshold) && (allowedRatio > maxAllowedRatio)
                && clientH > java.lang.Math.max(sneakMinClient, vanillaMax + (soulBlock ? 0.08 : 0.045));
        if (!bypass) {
            data.decrementBuffer(strings[25], 0.35);
            return false;
        }
        // Excess adds six times itself, capped at 1.8, e.g. 0.2 gives 2.05 and 0.3 or more gives
        // 2.65; soul blocks then scale the total by 0.65.
        double bufferAmount = 0.85 + java.lang.Math.min(
                1.8, excess * 6.0);
        if (clientH > 0.26) bufferAmount += 0.45;
        if (sprinting && !soulBlock) bufferAmount += 0.15;
        bufferAmount = soulBlock ? (bufferAmount * 0.65) : bufferAmount;

        data.incrementBuffer(strings[25], bufferAmount);
        final double alertThresh = soulBlock ?
                6.5 : 3.5;
        if (data.getBuffer(strings[25]) >= alertThresh) {
            final String blockType = soulBlock ? strings[26] : strings[27];
            plugin().sendAlert(player, strings[5], String.format(strings[28], blockType, clientH, vanillaMax, noSlowReference, excess, allowedRatio), null);
            // After an alert these three buffers restart at 1.0, so another alert needs fresh
            // accumulation.
            data.setBuffer(strings[25], 1.0);
            data.setBuffer(strings[12], 1.0);
            data.setBuffer(strings[3], 1.0);
            return true;
        }
        return false;
    }

}
