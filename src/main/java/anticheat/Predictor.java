package anticheat;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * One predictor per movement domain, chosen through accepts before predict.
 */
public interface Predictor {
    MovementDomain domain();

    boolean accepts(Player player, PlayerData data, PlayerInput input, MovementState2 state);

    MoveCheckResult predict(Player player, PlayerData data, Location from, Location to, MovementState2 state);
}
