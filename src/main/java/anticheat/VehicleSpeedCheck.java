package anticheat;

import java.util.Locale;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Boat;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Strider;
import org.bukkit.entity.minecart.RideableMinecart;

/**
 * Vehicle speed over liquid: a mount that is not a boat sinks or bobs in water (and only a strider
 * walks on lava), so riding it across a liquid surface at speed with the height held flat, or with
 * the height shifted by tiny steps, or while claiming ground over the liquid, is a vehicle that
 * walks on water. The surface-motion rules are VehicleSpeedChecks'.
 */
public final class VehicleSpeedCheck extends Check {

    private static final String NAME = "VehicleSpeed";
    private static final String CATEGORY = "movement";
    private static final double ALERT_BUFFER = 10.0;

    public VehicleSpeedCheck(PlayerData data) {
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
        Entity vehicle = PlayerStates.vehicle(player);
        if (vehicle == null || vehicle instanceof Boat || vehicle instanceof RideableMinecart) {
            data.decrementBuffer(NAME, 0.5);
            return;
        }
        if (data.isVelocityExempt() || data.isTeleportExempt() || data.isLagSpiking()
                || data.getTimeSinceTeleport() < 1000L) {
            data.decrementBuffer(NAME, 0.5);
            return;
        }
        Location at = vehicle.getLocation();
        World world = at.getWorld();
        if (world == null) return;
        Block below = world.getBlockAt(at.getBlockX(), (int) Math.floor(at.getY() - 0.1), at.getBlockZ());
        Block feet = world.getBlockAt(at.getBlockX(), at.getBlockY(), at.getBlockZ());
        boolean overLiquid = below.isLiquid() && !feet.getType().isSolid();
        // A strider is made to walk on lava.
        boolean striderOnLava = vehicle instanceof Strider && below.getType().name().contains("LAVA");
        if (!overLiquid || striderOnLava) {
            data.decrementBuffer(NAME, 1.0);
            return;
        }
        double dy = ctx.clientDy();
        double speed = Math.hypot(ctx.clientDx(), ctx.clientDz());
        boolean surface = VehicleSpeedChecks.surfaceMotion(dy, speed);
        boolean micro = VehicleSpeedChecks.microShift(dy, speed);
        boolean groundSpoof = ctx.input() != null && ctx.input().onGround() && speed > 0.05;
        if (!surface && !micro && !groundSpoof) {
            data.decrementBuffer(NAME, 1.0);
            return;
        }
        data.incrementBuffer(NAME, VehicleSpeedChecks.jesusBufferAdd(groundSpoof, micro));
        if (data.getBuffer(NAME) >= ALERT_BUFFER) {
            plugin().sendAlert(player, NAME, String.format(Locale.ROOT,
                    "%s over %s dy=%.4f h=%.4f%s", vehicle.getType().name().toLowerCase(Locale.ROOT),
                    below.getType().name().toLowerCase(Locale.ROOT), dy, speed, groundSpoof ? " ground" : ""), null);
            data.setBuffer(NAME, 3.0);
        }
    }
}
