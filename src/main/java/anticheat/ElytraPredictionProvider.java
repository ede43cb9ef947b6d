/*
 * Routes elytra-domain movement prediction for players whose data marks them as Bedrock players,
 * passing each move to GlidePredictor in GLIDE mode.
 */
package anticheat;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public final class ElytraPredictionProvider implements Predictor {
    @Override public MovementDomain domain() { return MovementDomain.ELYTRA; }

    @Override
    public boolean accepts(Player player, PlayerData data, PlayerInput snap, PlayerState2 state) {
        // Null data yields false; otherwise the result equals the Bedrock flag.
        return (data != null && data.isBedrockPlayer() ? 1 : 0) != 0;
    }

    @Override
    public MoveCheckResult predict(Player player, PlayerData data, Location from, Location to, PlayerState2 before) {
        return GlidePredictor.predict(player, data, from, to, before, GlidePredictor.GlideMode.GLIDE);
    }
}
