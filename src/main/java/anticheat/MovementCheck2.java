package anticheat;

import com.alpha.ghostac.Main;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Builds the previous and current locations for a movement snapshot and
 * hands them to the MovementPredictor.
 */
public final class MovementCheck2 implements Analyzer {

    private final Main plugin;
    private final MovementPredictor engine;

    public MovementCheck2(Main plugin) {
        this.plugin = plugin;
        this.engine = new MovementPredictor(plugin);
    }

    @Override
    public PredictionResult run(PlayerData data, PlayerInput snap) {
        if (data == null || snap == null) {
            return PredictionResult.builder().build();
        }
        Player player = data.getPlayer();
        Location currentLoc = null;
        if (player != null && player.getWorld() != null) {
            currentLoc = new Location(player.getWorld(), snap.x(), snap.y(), snap.z(), snap.yaw(), snap.pitch());
        }
        // prev location from the last processed tick (eg stored in data)
        Location prevLoc = currentLoc;
        if (data.lastClient().initialized && currentLoc != null) {
            prevLoc = new Location(currentLoc.getWorld(),
                    data.lastClient().x, data.lastClient().y, data.lastClient().z,
                    data.lastClient().yaw, data.lastClient().pitch);
        }
        Exemption exemption =
                player != null ? Exemption.create(player, data, snap.timestampPacket(), false, false, false) : null;
        return run(data, snap, prevLoc, currentLoc, exemption);
    }

    @Override
    public PredictionResult run(PlayerData data, PlayerInput snap,
                                Location prevLoc, Location currentLoc,
                                Exemption exemption) {
        return engine.process(data, snap, prevLoc, currentLoc, exemption);
    }

    /**
     * build a PredictionResult from already-extracted components
     */
    public static PredictionResult assemble(PlayerInput snap,
                                            PlayerState2 pre,
                                            double clientDx, double clientDy, double clientDz,
                                            MoveCheckResult verdict,
                                            boolean sneaking, boolean sprinting,
                                            boolean swimming, MovementUncertainty velTracker) {
        return MovementPredictor.assemble(snap, pre, clientDx, clientDy, clientDz,
                verdict, sneaking, sprinting, swimming, velTracker);
    }
}
