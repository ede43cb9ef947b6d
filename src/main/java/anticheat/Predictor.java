/*
 * Contract for a movement-check strategy: it names its domain, says whether it applies this tick,
 * and produces the check outcome.
 */
package anticheat;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public interface Predictor {
    MovementDomain domain();

    boolean accepts(Player player, PlayerData data, PlayerInput input, PlayerState2 state);

    MoveCheckResult predict(Player player, PlayerData data, Location from, Location to, PlayerState2 state);
}
