package anticheat;

import com.alpha.ghostac.Main;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

/**
 * Follows the height and ground flag of each position packet. A client that claims to stand on
 * the ground while the packet lifts it higher than one step since the last packet is spoofing its
 * ground state: no vanilla move rises more than a step on the ground.
 */
public final class PositionTracker {

    private static final String CATEGORY = "movement";
    private static final String CHECK = "groundspoof";
    private static final double STEP_HEIGHT = 0.6;
    private static final Map<UUID, double[]> LAST_Y = new ConcurrentHashMap<>();

    private PositionTracker() {
    }

    public static void onPositionPacket(Main main, Player player, PlayerData data, double y, boolean onGround,
                                        long now) {
        double[] last = LAST_Y.computeIfAbsent(player.getUniqueId(), id -> new double[]{y});
        double rise = y - last[0];
        last[0] = y;
        if (!onGround || rise <= STEP_HEIGHT || main == null || !main.isCheckEnabled(CATEGORY, CHECK)) {
            return;
        }
        if (data.isTeleportExempt() || data.isVelocityExempt() || player.isFlying() || player.isInsideVehicle()) {
            return;
        }
        main.sendAlert(player, CHECK, String.format("ground claimed after rising %.3f", rise), null);
    }

    public static void cleanup(UUID uuid) {
        LAST_Y.remove(uuid);
    }
}
