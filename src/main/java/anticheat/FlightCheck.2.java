package anticheat;

import org.bukkit.Location;
import org.bukkit.entity.Player;

// Runs the flight check routine, which gathers the latest movement data and hands it to the movement processor.
public final class FlightCheck extends Check {

    private void checkFlight(PredictionResult ctx) {
        if (this.plugin() == null) return;
        if (data == null) return;
        if (!plugin().isCheckEnabled(encodedStrings[1], encodedStrings[0])) return;
        Player player = player();
        MoveContext frame = data.lastMoveFrame();
        MovementProcessor2 proc = plugin().getMovementProcessor();
        if (player == null || frame == null || proc == null) return;
        // Frames marked low-TPS are never checked.
        if (frame.lowTps) return;
        if (frame.to == null) return;
        if (frame.motion == null) return;

        Location from = frame.from;
        // fallback: if no from stored, try predicted start via ctx
        if (from == null && ctx != null && ctx.before() != null && ctx.before().initialized) {
            // Only an initialized prediction start is used.
            from = new Location(player.getWorld(), ctx.before().x, ctx.before().y, ctx.before().z);
        }
        if (from == null) {
            // Last resort: rebuild the start by stepping one motion vector back from the
            // destination, e.g. to y=65 with motion y=0.5 gives from y=64.5.
            from = frame.to.clone().subtract(frame.motion.getX(), frame.motion.getY(), frame.motion.getZ());
        }
        // prediction-aware deviation: take max(sim distance, prediction deviation)
        double baseDev = frame.simDeviation;
        if (ctx != null) {
            // Keeps the larger deviation; without a prediction result the simulated deviation
            // stands alone.
            baseDev = Math.max(baseDev, ctx.deviation());
        }

        proc.handleFlyCheck(player, data, frame.motion, frame.to, from, frame.event, baseDev, frame.mobile);
    }
}
