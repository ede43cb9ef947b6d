package com.alpha.ghostac.engine.check.impl.movement;

import anticheat.Check;
import anticheat.PlayerData;

import com.alpha.ghostac.Main;
import org.bukkit.entity.Player;

/**
 * Compares vertical movement with a prediction from the last tick's motion, using a buffer so that
 * one miss does not alert.
 */
public final class SpeedSimCheck extends Check {
    private Sample previous;
    private Sample beforePrevious;
    private double lastMotionY;

    private static final class Sample {
        double x;
        double y;
        double z;
        boolean ground;
        boolean strictGround;
        boolean touching;
        boolean air;
        boolean ceiling;
        boolean wall;
        double slip;
    }
    private long lastResetTime;
    private boolean tracking;

    private void checkVerticalMotion(Player player, Sample cur, double dy) {
        if (!cur.ceiling) {
            // Previous must already be set before this runs, and beforePrevious too once all three
            // samples are airborne.
            Sample previous = this.previous;
            if (!previous.ceiling) {
                long elapsed = System.currentTimeMillis() - this.lastResetTime;
                if (elapsed >= 3000L) {
                    // Predicted vertical motion from the last tick's motion
                    double sim = (this.lastMotionY - Double.longBitsToDouble(0x41e65555e742f6c7L ^ 0x7e522fb4a0ece2bcL))
                            * Double.longBitsToDouble(0x65be3871f2220aefL ^ 0x5a51645907e085b3L);
                    // Three airborne samples in a row are needed, so jumps and landings never
                    // reach the prediction test.
                    if (cur.air && this.previous.air && beforePrevious.air) {
                        if (!cur.wall && !this.previous.wall) {
                            double low = sim;
                            double high = sim;
                            double tol = Double.longBitsToDouble(0x7fb344000d60a8b3L ^ 0x4033264ddf91014fL);
                            // Near the apex the motion may land on either side of zero
                            if (Math.abs(sim) < Double.longBitsToDouble(0x96bff028b6a12ab5L ^ 0xa9c7635c0acb544fL)) {
                                // The window is widened to include zero, so either sign near the
                                // apex still passes.
                                low = Math.min(sim, 0.0);
                                high = Math.max(sim, 0.0);
                                tol = Double.longBitsToDouble(0xd948c78503174150L ^ 0xe6367fd4e8925fe8L);
                            }
                            if (dy >= low - tol && dy <= high + tol) {
                                PlayerData data = this.data;
                                data.decrementBuffer(strings[11],
                                        Double.longBitsToDouble(0xf7b8f3ba1025d9efL ^ 0xc86bc0892316eadcL));
                                return;
                            }
                            // Deviation is measured from the raw prediction, not from the widened
                            // window.
                            double deviation = Math.abs(dy - sim);
                            PlayerData data = this.data;
                            // The buffer grows with the size of the deviation, up to a fixed cap
                            // per tick.
                            data.incrementBuffer(strings[11],
                                    Math.min(Double.longBitsToDouble(0xa6d2d8eb8a95c039L ^ 0xe6ded8eb8a95c039L),
                                            Double.longBitsToDouble(0x8d2c2dffa32f28bdL ^ 0xb2c0e1336fe3e470L) + deviation
                                            * Double.longBitsToDouble(0xfda25180b8cf38a4L ^ 0xbd865180b8cf38a4L)));
                            double buffer = data.getBuffer(strings[11]);
                            if (buffer >= Double.longBitsToDouble(0x3f26bb0ab3ceb709L ^ 0x7f2abb0ab3ceb709L)) {
                                String label;
                                if (dy - high >= Double.longBitsToDouble(0x44ac156f56019770L ^ 0x7b6f265c6532a443L)) {
                                    label = strings[12];
                                } else {
                                    label = strings[3];
                                }
                                Main main = plugin();
                                main.sendAlert(player, label, String.format(strings[13], dy, sim), null);
                                // Resetting to 1.0 rather than clearing means the buffer must
                                // build up again before the next alert.
                                data.setBuffer(strings[11], 1.0);
                                // Only large deviations cause a setback. Smaller ones alert only.
                                if (deviation >= Double.longBitsToDouble(0x7970efba2bdb5cb9L ^ 0x46b97623b242c523L)) {
                                    setBack(player);
                                }
                            }
                            return;
                        }
                        // Wall contact only lets the buffer decay and never flags.
                        PlayerData data = this.data;
                        data.decrementBuffer(strings[11],
                                Double.longBitsToDouble(0x145b8fe0faf38123L ^ 0x2b88bcd3c9c0b210L));
                        return;
                    }
                    handleNonAirborne(player, cur, dy, sim);
                    return;
                }
            }
        }
        // A ceiling on either sample, or less than 3000 ms since the last reset, stops tracking
        // and decays the buffer.
        tracking = false;
        PlayerData data = this.data;
        data.decrementBuffer(strings[11], Double.longBitsToDouble(0x8fb8d874490cd11aL ^ 0xb06beb477a3fe229L));
    }
}
