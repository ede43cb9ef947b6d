package anticheat;

import com.alpha.ghostac.Main;

import java.lang.reflect.Method;

import org.bukkit.Location;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public final class HorizontalSpeedCheck extends Check {

    private static final class ItemUseMethods {
        private final Method itemUseRemainingTimeMethod;
        private final Method activeItemMethod;

        private ItemUseMethods(Method remaining, Method active) {
            this.itemUseRemainingTimeMethod = remaining;
            this.activeItemMethod = active;
        }
    }

    private boolean checkMovement(Player player, PlayerData data, PredictionResult result) {
        if (player == null || data == null || result == null) {
            return false;
        }
        WorldCache world = data.getWorldCache();
        if (world == null || !world.hasKnownData()) {
            // Clearing the soul sand streak here means an unknown world never lets an old streak
            // carry into the next known tick.
            data.setBuffer(strings[31], 0.0);
            return false;
        }
        PhysicsMode physics = resolveProfilePhysics(player, data);
        TerrainEffects.Snapshot terrain = TerrainEffects.resolve(world, new Location(player.getWorld(), result.beforeRef().x, result.beforeRef().y, result.beforeRef().z), physics);
        // Only movement on soul sand is judged. Leaving it resets the streak and lets the
        // violation buffer decay.
        if (!terrain.soulSand) {
            data.setBuffer(strings[31], 0.0);
            data.decrementBuffer(strings[32], Double.longBitsToDouble(0x3fe999999999999aL));
            return false;
        }

        // Consecutive ticks spent on soul sand, capped
        double bufferAllowance = Double.longBitsToDouble(0x4010000000000000L);
        double horizontalBuffer = data.getBuffer(strings[31]);
        // The streak rises by one per soul sand tick and is held at the allowance, so it never
        // grows without bound.
        double newBuffer = Math.min(bufferAllowance, horizontalBuffer + 1.0);
        data.setBuffer(strings[31], newBuffer);
        // Until the streak reaches this threshold the tick is never judged, so the first ticks
        // after stepping onto soul sand cannot flag.
        if (newBuffer < Double.longBitsToDouble(0x4008000000000000L)) {
            data.decrementBuffer(strings[32], Double.longBitsToDouble(0x3fe8000000000000L));
            return false;
        }

        // Exempt states only decay the violation buffer. They do not clear it, so earlier
        // suspicion fades gradually.
        if (data.isVelocityExempt() || data.isMovementExempt() || data.isLagSpiking()
                || data.isTeleportExempt() || data.isMobile() || PlayerUtil.inVehicle(player)
                || player.isFlying() || player.isGliding() || player.isRiptiding() || player.isSwimming()) {
            data.decrementBuffer(strings[32], 1.0);
            return false;
        }

        // The player counts as grounded if the live state or either reference says so, which keeps
        // ticks that take off or land on the ground in scope.
        boolean grounded = player.isOnGround()
                || result.beforeRef() != null && result.beforeRef().onGround
                || result.afterRef() != null && result.afterRef().onGround;
        if (!grounded) {
            data.decrementBuffer(strings[32], Double.longBitsToDouble(0x3fe3333333333333L));
            return false;
        }

        double clientHorizontal = Math.hypot(result.clientDx(), result.clientDz());
        // A NaN from hypot fails every comparison, so the isFinite test is what keeps it from
        // passing the size check.
        if (!Double.isFinite(clientHorizontal) || clientHorizontal < Double.longBitsToDouble(0x3fb47ae147ae147bL)) {
            data.decrementBuffer(strings[32], Double.longBitsToDouble(0x3fe3333333333333L));
            return false;
        }

        // Fall back to the observed reference positions when the prediction is near zero
        double predictedHorizontal = Math.hypot(result.predictedDx(), result.predictedDz());
        // The fallback applies only when both references exist and are initialized. Otherwise the
        // near-zero prediction stays and the else branch below applies.
        if (predictedHorizontal < Double.longBitsToDouble(0x3ee4f8b588e368f1L)
                && result.beforeRef() != null && result.afterRef() != null
                && result.beforeRef().initialized && result.afterRef().initialized) {
            predictedHorizontal = Math.hypot(
                    result.afterRef().x - result.beforeRef().x,
                    result.afterRef().z - result.beforeRef().z);
        }

        double brutalTolerance = Math.max(Double.longBitsToDouble(0x3fb47ae147ae147bL), result.uncertainty().horizontal());
        // If the potion lookup throws, the tolerance keeps the value taken from the prediction.
        try {
            brutalTolerance = Math.max(brutalTolerance, MovementPotions.horizontalUncertainty(player));
        } catch (Throwable ignored) {
        }
        // A ping of 50 or less adds nothing. Above that the allowance grows linearly up to a cap.
        int ping = data.getPing();
        brutalTolerance += Math.min(Double.longBitsToDouble(0x3f9eb851eb851eb8L),
                Math.max(0.0, (ping - 50) * Double.longBitsToDouble(0x3f2a36e2eb1c432dL)));
        double strongExcessTolerance = brutalTolerance;

        if (predictedHorizontal > Double.longBitsToDouble(0x3ee4f8b588e368f1L)) {
            double predictedExcess = clientHorizontal - predictedHorizontal;
            double predictedRatio = clientHorizontal / predictedHorizontal;
            // Passing either the absolute excess test or the ratio test clears the tick. Both must
            // be exceeded to continue.
            if (predictedExcess <= Double.longBitsToDouble(0x3fb851eb851eb852L)
                    || predictedRatio <= Double.longBitsToDouble(0x3ff6b851eb851eb8L)) {
                data.decrementBuffer(strings[32], Double.longBitsToDouble(0x3fe4cccccccccccdL));
                return false;
            }
        } else if (clientHorizontal <= strongExcessTolerance + Double.longBitsToDouble(0x3fc999999999999aL)) {
            data.decrementBuffer(strings[32], Double.longBitsToDouble(0x3fe4cccccccccccdL));
            return false;
        }

        // Soul Speed boots legitimately speed up movement on soul sand
        int soulSpeedLevel = 0;
        // If reading the boots fails, the level stays 0 and the check goes on.
        try {
            ItemStack boots = player.getInventory().getBoots();
            if (boots != null) {
                soulSpeedLevel = Math.max(0, boots.getEnchantmentLevel(Enchantment.SOUL_SPEED));
            }
        } catch (Throwable ignored) {
        }
        // Any Soul Speed level skips the model below entirely.
        if (soulSpeedLevel > 0) {
            data.decrementBuffer(strings[32], Double.longBitsToDouble(0x3fe999999999999aL));
            return false;
        }

        // The second history entry serves as the previous tick's movement. When it is missing or
        // near zero, the last recorded horizontal distance is used.
        double previousPhysical = 0.0;
        try {
            var history = data.clientDeltaHistory();
            if (history != null && history.size() >= 2) {
                var previous = history.get(1);
                if (previous != null) {
                    previousPhysical = Math.hypot(previous.clientDx, previous.clientDz);
                }
            }
        } catch (Throwable ignored) {
        }
        if (previousPhysical <= Double.longBitsToDouble(0x3ee4f8b588e368f1L)) {
            previousPhysical = data.getLastHorizontalDistance();
        }

        boolean sprinting = player.isSprinting() || data.isLastDeclaredSprint();
        boolean sneaking = player.isSneaking() || data.isLastDeclaredSneak();
        MovementEffects.Modifiers effects = MovementEffects.compute(player, data, null, PhysicsMode.MODERN);
        double movementSpeed = resolveMovementSpeedAttribute(player, effects);
        // Fixed slipperiness and speed multiplier values are used here, not values looked up from
        // the block under the player.
        double slipperiness = Double.longBitsToDouble(0x3fe3333333333333L);
        double speedMultiplier = Double.longBitsToDouble(0x3fd999999999999aL);
        double friction = slipperiness * Double.longBitsToDouble(0x3fed1eb860000000L);
        double acceleration = Acceleration.groundAcceleration(movementSpeed,
                slipperiness, sprinting) * speedMultiplier;
        if (sneaking) {
            acceleration *= Double.longBitsToDouble(0x3fd3333333333333L);
        }

        // Momentum carried over from the previous tick, with the previous speed capped
        double vanillaCarry = Math.max(0.0, Math.min(previousPhysical,
                Double.longBitsToDouble(0x3fd70a3d70a3d70aL)));
        double expectedMomentum = vanillaCarry * friction;
        double vanillaReference = Math.max(Double.longBitsToDouble(0x3ee4f8b588e368f1L),
                expectedMomentum + acceleration);

        // Moves below this speed never flag, whatever the model predicts.
        if (clientHorizontal < Double.longBitsToDouble(0x3fd3333333333333L)) {
            data.decrementBuffer(strings[32], Double.longBitsToDouble(0x3fe999999999999aL));
            return false;
        }

        double pingAllowance = Math.min(Double.longBitsToDouble(0x3fb47ae147ae147bL),
                Math.max(0.0, (data.getPing() - 40) * Double.longBitsToDouble(0x3f36f0068db8bac7L)));
        double tolerance = Double.longBitsToDouble(0x3fac28f5c28f5c29L) + pingAllowance;
        // The extra tolerance scales with how far the previous speed exceeds the threshold, and it
        // is capped.
        if (previousPhysical > Double.longBitsToDouble(0x3fc999999999999aL)) {
            tolerance += Math.min(Double.longBitsToDouble(0x3fb47ae147ae147bL),
                    (previousPhysical - Double.longBitsToDouble(0x3fc999999999999aL))
                            * Double.longBitsToDouble(0x3fd6666666666666L));
        }

        // Only jump tick counts from 1 to 11 earn the jump allowance.
        if (data.getJumpTicks() > 0 && data.getJumpTicks() < 12) {
            tolerance += Double.longBitsToDouble(0x3fa47ae147ae147bL);
        }
        double vanillaMaximum = expectedMomentum + acceleration + tolerance;

        double excess = clientHorizontal - vanillaMaximum;
        double ratio = clientHorizontal / vanillaReference;
        // All three conditions must hold. A large ratio at a very low speed does not count.
        boolean brutalAbsoluteSpeedExcess = excess > Double.longBitsToDouble(0x3fbc28f5c28f5c29L)
                && ratio > Double.longBitsToDouble(0x3ffc000000000000L)
                && clientHorizontal > Math.max(Double.longBitsToDouble(0x3fd3333333333333L),
                vanillaMaximum + Double.longBitsToDouble(0x3faeb851eb851eb8L));
        boolean strongExcess = brutalAbsoluteSpeedExcess;

        if (!strongExcess) {
            data.decrementBuffer(strings[32], Double.longBitsToDouble(0x3fe8000000000000L));
            return false;
        }

        // The buffer gain grows with the excess up to a cap. Fast moves above the speed threshold
        // get a further bonus.
        double addition = Double.longBitsToDouble(0x3fe199999999999aL)
                + Math.min(Double.longBitsToDouble(0x3ff6666666666666L),
                excess * Double.longBitsToDouble(0x4012000000000000L));
        if (clientHorizontal > Double.longBitsToDouble(0x3fd70a3d70a3d70aL)) {
            addition += Double.longBitsToDouble(0x3fd999999999999aL);
        }
        data.incrementBuffer(strings[32], addition);
        double buffered = data.getBuffer(strings[32]);
        if (buffered >= Double.longBitsToDouble(0x4022000000000000L)) {
            Main plugin = plugin();
            String violation = String.format(strings[33],
                    clientHorizontal, vanillaMaximum, vanillaReference, excess, ratio, sprinting);
            plugin.sendAlert(player, strings[5], violation, null);
            // After an alert the buffer is set to a nonzero floor rather than cleared, so
            // continued violations reach the threshold again sooner.
            data.setBuffer(strings[32], Double.longBitsToDouble(0x4000000000000000L));
            data.setBuffer(strings[12], 1.0);
            return true;
        }
        return false;
    }

}
