package anticheat;

import java.util.Locale;

import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Levitation: while the effect lasts, each airborne tick moves the vertical motion a fifth of the
 * way toward 0.05 * (level + 1) and then applies the 0.98 air drag. A client whose vertical move
 * keeps leaving that curve (holding still, falling, or rising faster) is ignoring the effect.
 */
public final class LevitationCheck extends Check {

    private static final String NAME = "Levitation";
    private static final String CATEGORY = "movement";
    /** Vertical drag applied after the levitation step. */
    private static final double DRAG = 0.98;
    /** Allowed distance between the reported and the expected vertical move. */
    private static final double TOLERANCE = 0.03;
    private static final double ALERT_BUFFER = 5.0;

    public LevitationCheck(PlayerData data) {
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
        PotionEffect effect = player.getPotionEffect(PotionEffectType.LEVITATION);
        if (effect == null) {
            data.decrementBuffer(NAME, 0.1);
            return;
        }
        data.markLevitationEffect(System.currentTimeMillis());
        int amplifier = effect.getAmplifier();
        if (amplifier < 0 || amplifier > 127) return;
        if (PlayerStates.isCreativeOrSpectator(player) || PlayerStates.inVehicle(player) || player.isFlying()
                || player.isGliding() || player.isRiptiding() || player.isSwimming() || player.isInWater()
                || player.isClimbing() || data.isGeyserExempt()) {
            data.decrementBuffer(NAME, 0.25);
            return;
        }
        if (data.isMovementExempt() || data.isVelocityExempt() || data.isTeleportExempt() || data.isLagSpiking()
                || data.hasSetbackPending() || data.getTimeSinceTeleport() < 1000L || data.getTicksSinceVelocity() < 10) {
            data.decrementBuffer(NAME, 0.25);
            return;
        }
        if (ctx.input() == null || ctx.input().onGround() || ctx.beforeRef() == null || ctx.beforeRef().onGround) {
            data.decrementBuffer(NAME, 0.1);
            return;
        }
        FrameHistory history = data.clientDeltaHistory();
        FrameHistory.Frame current = history == null ? null : history.get(0);
        FrameHistory.Frame previous = history == null ? null : history.get(1);
        // The expected move follows from the previous one, so the two frames must be consecutive.
        if (current == null || previous == null || current.tickIndex - previous.tickIndex != 1) return;

        double dy = ctx.clientDy();
        double expected = Acceleration.applyLevitation(previous.clientDy, amplifier) * DRAG;
        double deviation = dy - expected;
        if (Math.abs(deviation) <= TOLERANCE) {
            data.decrementBuffer(NAME, 0.2);
            return;
        }
        // A head against a block stops the rise; that is a collision, not a cheat.
        if (deviation < 0 && hasCeiling(player, ctx.input().x(), ctx.input().y(), ctx.input().z())) {
            data.decrementBuffer(NAME, 0.2);
            return;
        }
        data.incrementBuffer(NAME, 1.0 + Math.min(1.0, Math.abs(deviation) * 10.0));
        if (data.getBuffer(NAME) >= ALERT_BUFFER) {
            plugin().sendAlert(player, NAME, String.format(Locale.ROOT,
                    "dy=%.4f expected=%.4f level=%d", dy, expected, amplifier + 1), null);
            data.setBuffer(NAME, 2.0);
        }
    }

    /** True when a solid block lies just above the head at the given feet position. */
    private static boolean hasCeiling(Player player, double x, double y, double z) {
        World world = player.getWorld();
        if (world == null) return false;
        double top = y + player.getHeight() + 0.1;
        for (double ox = -0.3; ox <= 0.3; ox += 0.6) {
            for (double oz = -0.3; oz <= 0.3; oz += 0.6) {
                Block block = world.getBlockAt((int) Math.floor(x + ox), (int) Math.floor(top),
                        (int) Math.floor(z + oz));
                if (block.getType().isSolid()) return true;
            }
        }
        return false;
    }
}
