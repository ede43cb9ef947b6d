package anticheat;

import java.util.Locale;

import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;

/**
 * Simulation side of the water-walk check, run by {@link JesusCheck} on every post-prediction
 * tick. A player whose feet are above a liquid's surface, with air around the body and no block,
 * lily pad or boat to stand on, is in free fall: each tick's vertical move follows from the last
 * one as {@code (dy - 0.08) * 0.98}. A move that stays higher than that over consecutive ticks
 * on the surface is carried by nothing but the client.
 */
public final class MovementCheck extends Check {

    private static final String NAME = "liquidwalk";
    private static final String CATEGORY = "movement";

    /** Gravity and vertical drag of a player in the air. */
    private static final double GRAVITY = 0.08D;
    private static final double AIR_DRAG = 0.98D;
    /** Slack over the free-fall move; Bedrock moves arrive translated and get more. */
    private static final double TOLERANCE = 0.03D;
    private static final double BEDROCK_TOLERANCE = 0.06D;
    /** Buffer and consecutive surface ticks an alert needs; the buffer left after an alert. */
    private static final double ALERT_BUFFER = 4.0D;
    private static final int ALERT_STREAK = 3;
    private static final double AFTER_ALERT_BUFFER = 1.5D;

    /** Tick index, vertical move and surface state of the last judged tick. */
    private int lastTick = Integer.MIN_VALUE;
    private double lastDy;
    private boolean lastOnSurface;
    private int streak;

    public MovementCheck(PlayerData data) {
        super(data);
    }

    @Override
    public String name() {
        return NAME;
    }

    @Override
    public String category() {
        return CATEGORY;
    }

    @Override
    public EvidenceLevel evidence() {
        return EvidenceLevel.HARD;
    }

    @Override
    public void onPostPrediction(PredictionResult ctx) {
        if (ctx == null || this.data == null || plugin() == null) {
            return;
        }
        int tick = ctx.tickIndex();
        boolean consecutive = tick == this.lastTick + 1;
        double previousDy = this.lastDy;
        boolean previousOnSurface = this.lastOnSurface;
        double dy = ctx.clientDy();
        this.lastTick = tick;
        this.lastDy = dy;
        this.lastOnSurface = false;

        if (!plugin().isCheckEnabled(CATEGORY, NAME)) {
            return;
        }
        Player player = player();
        PlayerState2 after = ctx.afterRef();
        if (player == null || !player.isOnline() || after == null || !after.initialized) {
            this.streak = 0;
            return;
        }
        if (exempt(player, ctx)) {
            this.streak = 0;
            this.data.decrementBuffer(NAME, 0.5D);
            return;
        }
        boolean onSurface = onLiquidSurface(player, after.x, after.y, after.z);
        this.lastOnSurface = onSurface;
        // Free fall rules the tick only when it also started above the surface: a tick that
        // starts with the feet in the liquid runs the liquid's physics instead.
        if (!onSurface || !previousOnSurface || !consecutive) {
            this.streak = 0;
            this.data.decrementBuffer(NAME, 0.25D);
            return;
        }
        double expected = (previousDy - GRAVITY) * AIR_DRAG;
        double tolerance = this.data.isBedrockPlayer() || this.data.isMobile() ? BEDROCK_TOLERANCE : TOLERANCE;
        double excess = dy - expected - tolerance;
        if (excess <= 0.0D) {
            this.streak = 0;
            this.data.decrementBuffer(NAME, 0.5D);
            return;
        }
        this.streak++;
        this.data.incrementBuffer(NAME, 1.0D + Math.min(1.5D, excess * 10.0D));
        if (this.data.getBuffer(NAME) >= ALERT_BUFFER && this.streak >= ALERT_STREAK) {
            plugin().sendAlert(player, NAME, String.format(Locale.ROOT,
                    "dy=%.4f expected<=%.4f ticks=%d", dy, expected, this.streak), null);
            this.data.setBuffer(NAME, AFTER_ALERT_BUFFER);
        }
    }

    /**
     * Ticks that free fall does not describe: no trusted prediction, flight, gliding, swimming,
     * riding, climbing, gravity-changing effects, knockback and teleports.
     */
    private boolean exempt(Player player, PredictionResult ctx) {
        if (ctx.unprotectedDomain() != ProtectionDomain.NONE || !ctx.worldKnown()) return true;
        if (PlayerStates.isCreativeOrSpectator(player) || PlayerStates.inVehicle(player)) return true;
        if (player.isFlying() || player.isGliding() || player.isRiptiding() || player.isSwimming()
                || player.isClimbing()) return true;
        if (player.hasPotionEffect(PotionEffectType.LEVITATION)
                || player.hasPotionEffect(PotionEffectType.SLOW_FALLING)) return true;
        return this.data.isGeyserExempt() || this.data.isMovementExempt() || this.data.isVelocityExempt()
                || this.data.isWindChargeExempt() || this.data.isTeleportExempt() || this.data.isLagSpiking()
                || this.data.getTimeSinceTeleport() < 500L;
    }

    /**
     * True when the feet are above a water or lava block that the player's view of the world
     * knows, the feet and head blocks are air, and nothing the player could stand on is below:
     * no block within the body's width (a lily pad included) and no boat.
     */
    private boolean onLiquidSurface(Player player, double x, double y, double z) {
        LayeredBlockView world = this.data.getWorldCache();
        if (world == null || !world.hasKnownData()) return false;
        int bx = (int) Math.floor(x);
        int bz = (int) Math.floor(z);
        int feetY = (int) Math.floor(y);
        int belowY = (int) Math.floor(y - 0.05D);
        if (!world.isKnown(bx, belowY, bz) || !world.isLiquid(bx, belowY, bz)) return false;
        if (!world.isAir(bx, feetY, bz) || !world.isAir(bx, feetY + 1, bz)) return false;
        if (BlockSupport.hasSupportBelow(world, x, y, z)) return false;
        return !BoatProximity.isNearBoat(player, this.data, x, y, z);
    }
}
