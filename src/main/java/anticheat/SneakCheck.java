package anticheat;

import java.util.Locale;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Sneak: sneaking scales the movement keys to 0.3 (plus 0.15 per Swift Sneak level), so on the
 * ground the horizontal speed may at most keep the last tick's speed after friction plus that
 * share of the ground acceleration. A sneaking player who walks faster ignores the slowdown.
 */
public final class SneakCheck extends Check {

    private static final String NAME = "Sneak";
    private static final String CATEGORY = "movement";
    /** Movement key scale while sneaking, and its increase per Swift Sneak level. */
    private static final double SNEAK_SCALE = 0.3;
    private static final double SWIFT_SNEAK_STEP = 0.15;
    /** Diagonal keys add up to this much more on clients that do not normalize the input. */
    private static final double DIAGONAL = 1.415;
    /** Ground friction on normal blocks (0.6 * 0.91). */
    private static final double GROUND_FRICTION = 0.546;
    private static final double TOLERANCE = 0.03;
    private static final double ALERT_BUFFER = 4.0;

    /** Consecutive ticks this player has been sneaking. */
    private int sneakTicks;

    public SneakCheck(PlayerData data) {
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
        boolean sneaking = player.isSneaking() || data.isLastDeclaredSneak();
        sneakTicks = sneaking ? sneakTicks + 1 : 0;
        if (sneakTicks < 2) {
            data.decrementBuffer(NAME, 0.1);
            return;
        }
        if (PlayerStates.isCreativeOrSpectator(player) || PlayerStates.inVehicle(player) || player.isFlying()
                || player.isGliding() || player.isRiptiding() || player.isSwimming() || player.isInWater()
                || player.isClimbing() || data.isGeyserExempt()) {
            data.decrementBuffer(NAME, 0.2);
            return;
        }
        if (data.isMovementExempt() || data.isVelocityExempt() || data.isTeleportExempt() || data.isLagSpiking()
                || data.hasSetbackPending() || data.getTimeSinceTeleport() < 1000L || data.getTicksSinceVelocity() < 10
                || data.hasRecentEntityContact(System.currentTimeMillis(), 500L)) {
            data.decrementBuffer(NAME, 0.2);
            return;
        }
        // Only ground-to-ground moves on normal friction are judged.
        boolean grounded = ctx.beforeRef() != null && ctx.beforeRef().onGround && ctx.input() != null
                && ctx.input().onGround() && data.getGroundTicks() >= 2;
        if (!grounded || OmniSprintCheck.isSlipperyOrRecentCombat(player)
                || System.currentTimeMillis() - data.getLastIceTime() < 1500L) {
            data.decrementBuffer(NAME, 0.1);
            return;
        }
        FrameHistory history = data.clientDeltaHistory();
        FrameHistory.Frame current = history == null ? null : history.get(0);
        FrameHistory.Frame previous = history == null ? null : history.get(1);
        if (current == null || previous == null || current.tickIndex - previous.tickIndex != 1) return;

        double horizontal = Math.hypot(ctx.clientDx(), ctx.clientDz());
        double last = Math.hypot(previous.clientDx, previous.clientDz);
        boolean sprinting = player.isSprinting() || data.isLastDeclaredSprint();
        double speed = 0.1 * MovementPotions.movementSpeedMultiplier(player);
        double scale = (SNEAK_SCALE + SWIFT_SNEAK_STEP * swiftSneakLevel(player)) * DIAGONAL;
        double accel = Acceleration.groundAcceleration(speed, 0.6, sprinting) * Math.min(1.0, scale);
        double allowed = last * GROUND_FRICTION + accel + TOLERANCE;
        if (horizontal > allowed && horizontal > 0.1) {
            data.incrementBuffer(NAME, 1.0 + Math.min(1.0, (horizontal - allowed) * 10.0));
            if (data.getBuffer(NAME) >= ALERT_BUFFER) {
                plugin().sendAlert(player, NAME, String.format(Locale.ROOT,
                        "h=%.4f allowed=%.4f sneaking=%d", horizontal, allowed, sneakTicks), null);
                data.setBuffer(NAME, 1.0);
            }
        } else {
            data.decrementBuffer(NAME, 0.1);
        }
    }

    /** Swift Sneak level on the leggings, 0 without it or on servers that do not know it. */
    private static int swiftSneakLevel(Player player) {
        try {
            ItemStack leggings = player.getInventory().getLeggings();
            return leggings == null ? 0 : leggings.getEnchantmentLevel(Enchantment.SWIFT_SNEAK);
        } catch (NoSuchFieldError | RuntimeException e) {
            return 0;
        }
    }
}
