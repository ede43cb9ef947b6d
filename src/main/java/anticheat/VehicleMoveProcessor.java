package anticheat;

import com.alpha.ghostac.Main;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Boat;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.util.BoundingBox;

/**
 * Water walking with a ridden vehicle other than a boat. Boats float by design and the boat checks
 * judge them (VehicleMovementCheck, BoatMovementCheck); horses, pigs, camels and the like sink or
 * swim in a liquid, and a strider walks only on lava. Such a vehicle that travels along the top
 * of a liquid with almost no vertical motion, or that the client reports on the ground there, is
 * held up by the client. The move arrives twice, as the vehicle move packet and as the server's
 * VehicleMoveEvent; a move already judged is skipped.
 */
public final class VehicleMoveProcessor {

    private static final String NAME = "vehiclewaterwalk";
    private static final String CATEGORY = "movement";

    /** Buffer at which an alert is raised, the buffer left after it, and the per-tick decay. */
    private static final double ALERT_BUFFER = 8.0D;
    private static final double AFTER_ALERT_BUFFER = 3.0D;
    private static final double DECAY = 1.0D;
    /** Grace after a teleport, in milliseconds. */
    private static final long TELEPORT_GRACE_MS = 800L;

    /** Last judged destination per player; the entry goes with the player's data. */
    private static final Map<PlayerData, double[]> LAST_MOVES = Collections.synchronizedMap(new WeakHashMap<>());

    private VehicleMoveProcessor() {
    }

    /** Judges one move of the vehicle the player rides, from {@code from} to {@code to}. */
    public static void process(Player player, PlayerData data, Location from, Location to) {
        if (player == null || data == null || from == null || to == null) return;
        World world = to.getWorld();
        if (world == null || !world.equals(from.getWorld())) return;
        Main plugin = Main.getInstance();
        if (plugin == null || !plugin.isCheckEnabled(CATEGORY, NAME)) return;
        if (!firstSight(data, to)) return;

        Entity vehicle = PlayerStates.vehicle(player);
        if (vehicle == null || vehicle instanceof Boat || flies(vehicle)) {
            data.decrementBuffer(NAME, DECAY);
            return;
        }
        if (PlayerStates.isCreativeOrSpectator(player) || data.isGeyserExempt() || data.isVelocityExempt()
                || data.isTeleportExempt() || data.isLagSpiking()
                || data.getTimeSinceTeleport() < TELEPORT_GRACE_MS) {
            data.decrementBuffer(NAME, DECAY);
            return;
        }
        Material liquid = liquidUnder(data, vehicle, to);
        // A strider stands on lava as on ground.
        if (liquid == null || (liquid == Material.LAVA && isStrider(vehicle))) {
            data.decrementBuffer(NAME, DECAY);
            return;
        }

        double dy = to.getY() - from.getY();
        double speed = Math.hypot(to.getX() - from.getX(), to.getZ() - from.getZ());
        boolean surface = VehicleSpeedChecks.surfaceMotion(dy, speed);
        boolean micro = VehicleSpeedChecks.microShift(dy, speed);
        boolean groundSpoof = vehicle.isOnGround();
        if (!surface && !micro && !groundSpoof) {
            data.decrementBuffer(NAME, DECAY);
            return;
        }
        data.incrementBuffer(NAME, VehicleSpeedChecks.jesusBufferAdd(groundSpoof, micro));
        if (data.getBuffer(NAME) >= ALERT_BUFFER) {
            plugin.sendAlert(player, NAME, String.format(Locale.ROOT, "%s on %s dy=%.4f speed=%.4f ground=%s",
                    vehicle.getType().name(), liquid.name(), dy, speed, groundSpoof), null);
            data.setBuffer(NAME, AFTER_ALERT_BUFFER);
        }
    }

    /**
     * True the first time this destination is seen for the player, false when the same move
     * comes in again (the packet and then the server event).
     */
    private static boolean firstSight(PlayerData data, Location to) {
        double[] move = {to.getX(), to.getY(), to.getZ()};
        double[] last = LAST_MOVES.put(data, move);
        return last == null || Math.abs(last[0] - move[0]) > 1.0E-6 || Math.abs(last[1] - move[1]) > 1.0E-6
                || Math.abs(last[2] - move[2]) > 1.0E-6;
    }

    /**
     * The liquid the vehicle rests on at {@code to}: water or lava just under the middle of its
     * box, air where its body is, and no block under any corner or side of the box that could
     * carry it. Null when the vehicle is not on top of a liquid.
     */
    private static Material liquidUnder(PlayerData data, Entity vehicle, Location to) {
        LayeredBlockView cache = data.getWorldCache();
        World world = to.getWorld();
        double x = to.getX();
        double y = to.getY();
        double z = to.getZ();
        Material below = typeAt(cache, world, x, y - 0.1D, z);
        if (below != Material.WATER && below != Material.LAVA) return null;
        if (!isAir(typeAt(cache, world, x, y, z))) return null;
        BoundingBox box = vehicle.getBoundingBox();
        double halfX = box == null ? 0.5D : (box.getMaxX() - box.getMinX()) * 0.5D;
        double halfZ = box == null ? 0.5D : (box.getMaxZ() - box.getMinZ()) * 0.5D;
        double[] offsets = {-1.0D, 0.0D, 1.0D};
        for (double ox : offsets) {
            for (double oz : offsets) {
                double px = x + ox * halfX;
                double pz = z + oz * halfZ;
                for (double dy : new double[] {0.0D, -0.1D, -0.6D}) {
                    Material type = typeAt(cache, world, px, y + dy, pz);
                    if (type.isSolid() || type == Material.LILY_PAD) return null;
                }
            }
        }
        return below;
    }

    /** Block type from the player's view of the world when it knows the block, else the world. */
    private static Material typeAt(LayeredBlockView cache, World world, double x, double y, double z) {
        int bx = (int) Math.floor(x);
        int by = (int) Math.floor(y);
        int bz = (int) Math.floor(z);
        if (cache != null && cache.isKnown(bx, by, bz)) {
            return cache.getBlockType(bx, by, bz);
        }
        return world.getBlockAt(bx, by, bz).getType();
    }

    private static boolean isAir(Material type) {
        return type == Material.AIR || type.name().endsWith("_AIR");
    }

    private static boolean isStrider(Entity vehicle) {
        return vehicle.getType().name().contains("STRIDER");
    }

    /** Mounts that fly (a happy ghast) hover over liquids legitimately. */
    private static boolean flies(Entity vehicle) {
        return vehicle.getType().name().contains("GHAST");
    }
}
