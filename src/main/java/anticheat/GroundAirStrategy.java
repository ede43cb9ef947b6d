package anticheat;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Covers the GROUND_AIR domain.
 *
 * accepts() rejects players that are riptiding, gliding or in a vehicle,
 * checked both on the live Player and on the given state.
 *
 * Delegates to DeviationReporter.predict() for the actual simulation.
 */
public final class GroundAirStrategy implements Predictor {

    public GroundAirStrategy() {
    }

    public GroundAirStrategy(ExpansionCalculator simulationEngine) {
        // The simulation engine is not used
    }

    @Override
    public MovementDomain domain() { return MovementDomain.GROUND_AIR; }

    @Override
    public boolean accepts(Player player, PlayerData data, PlayerInput input, PlayerState2 state) {
        return StateGate.canPredict(player, state);
    }

    @Override
    public MoveCheckResult predict(Player player, PlayerData data,
                                    Location from, Location to, PlayerState2 before) {
        return DeviationReporter.predict(player, data, from, to, before);
    }

    private static final class StateGate {
        private static boolean canPredict(Player player, PlayerState2 state) {
            if (player != null) {
                if (player.isRiptiding() || PlayerStates.inVehicle(player)) return false;
                if (player.isGliding()) return false;
            }
            if (state != null) {
                if (state.riptiding || state.inVehicle) return false;
                if (state.gliding) return false;
            }
            return true;
        }
    }
}
