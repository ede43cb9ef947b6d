package anticheat;

import org.bukkit.Location;

/**
 * Contract every analysis command must implement.
 */
public interface Analyzer {

    /**
     * Runs the analysis on a pre-processed movement snapshot.
     *
     * @param data player state
     * @param snap pre-processed movement snapshot
     * @return prediction result
     */
    PredictionResult run(PlayerData data, PlayerInput snap);

    /**
     * Raw-coordinate overload that also receives the previous and raw target locations.
     */
    PredictionResult run(
            PlayerData     data,
            PlayerInput snap,
            Location prevTo,
            Location rawTo,
            Exemption moveState);
}
