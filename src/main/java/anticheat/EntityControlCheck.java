package anticheat;

import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.entity.AbstractHorse;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Steerable;
import org.bukkit.entity.Strider;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * Entity control: a rider steers a horse-like mount only when it is saddled, and a pig or strider
 * only when it is saddled and the rider holds its stick. A mount the rider cannot steer walks where
 * its own AI takes it, so one that keeps moving straight along the rider's view while the rider
 * holds forward is being steered by the client.
 */
public final class EntityControlCheck extends Check {

    private static final String NAME = "EntityControl";
    private static final String CATEGORY = "movement";
    /** Cosine between the mount's move and the rider's view that counts as steering. */
    private static final double ALIGNED = 0.95;
    private static final double MIN_SPEED = 0.1;
    private static final double ALERT_BUFFER = 8.0;

    public EntityControlCheck(PlayerData data) {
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
        if (!(vehicle instanceof LivingEntity) || canSteer(player, vehicle)) {
            data.decrementBuffer(NAME, 0.5);
            return;
        }
        if (((LivingEntity) vehicle).isLeashed() || data.isVelocityExempt() || data.isTeleportExempt()
                || data.isLagSpiking() || data.getTimeSinceTeleport() < 1000L) {
            data.decrementBuffer(NAME, 0.5);
            return;
        }
        double dx = ctx.clientDx();
        double dz = ctx.clientDz();
        double speed = Math.hypot(dx, dz);
        boolean forward = !data.hasDeclaredInput() || data.isLastDeclaredForward();
        float yaw = ctx.input() != null ? ctx.input().yaw() : player.getLocation().getYaw();
        double yawRad = Math.toRadians(yaw);
        double alignment = speed < 1.0E-6 ? 0.0 : (-Math.sin(yawRad) * dx + Math.cos(yawRad) * dz) / speed;
        if (speed < MIN_SPEED || !forward || alignment < ALIGNED) {
            data.decrementBuffer(NAME, 0.5);
            return;
        }
        data.incrementBuffer(NAME, 1.0);
        if (data.getBuffer(NAME) >= ALERT_BUFFER) {
            plugin().sendAlert(player, NAME, String.format(Locale.ROOT,
                    "steering %s h=%.4f along view %.3f", vehicle.getType().name().toLowerCase(Locale.ROOT),
                    speed, alignment), null);
            data.setBuffer(NAME, 3.0);
        }
    }

    /**
     * Whether the rider may steer the mount: horse-likes need a saddle, pigs and striders a saddle
     * and their stick in either hand. Other mounts are never steered by the rider.
     */
    private static boolean canSteer(Player player, Entity vehicle) {
        if (vehicle instanceof AbstractHorse) {
            ItemStack saddle = ((AbstractHorse) vehicle).getInventory().getSaddle();
            return saddle != null && saddle.getType() == Material.SADDLE;
        }
        if (vehicle instanceof Steerable) {
            if (!((Steerable) vehicle).hasSaddle()) return false;
            Material stick = vehicle instanceof Strider ? Material.WARPED_FUNGUS_ON_A_STICK : Material.CARROT_ON_A_STICK;
            PlayerInventory inventory = player.getInventory();
            return holds(inventory.getItemInMainHand(), stick) || holds(inventory.getItemInOffHand(), stick);
        }
        return false;
    }

    private static boolean holds(ItemStack item, Material type) {
        return item != null && item.getType() == type;
    }
}
