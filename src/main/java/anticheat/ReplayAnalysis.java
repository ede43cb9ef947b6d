/*
 * Replays a recorded motion capture tick by tick, feeding inferred inputs into
 * DeviationReporter.step and comparing each predicted displacement with the recorded one. The
 * predicted velocity is carried forward between ticks, so every prediction depends on the ones
 * before it. Maximum and summed deviations build up in a Stats object. A second pass over yaw and
 * pitch changes then yields an aim score through AimSoftCheck.scoreReplay.
 */
package anticheat;

import java.util.ArrayList;

/** Runs a recorded motion capture through movement prediction and aim scoring. */
public final class ReplayAnalysis {

    /**
     * Mutable accumulator returned by run. All fields stay zero when the capture is null or has
     * fewer than two samples.
     */
    public static final class Stats {
        public int ticks;
        public double maxHorizontalDeviation;
        public double maxVerticalDeviation;
        public double sumHorizontalDeviation;
        public double sumVerticalDeviation;
        public double maxClientHorizontal;
        public double maxPredictedHorizontal;
        public double aimScore;
    }

    private ReplayAnalysis() {
    }

    public static Stats run(MotionCapture capture) {
        Stats stats = new Stats();
        if (capture == null) {
            return stats;
        }
        int n = capture.length();
        if (n < 2) {
            return stats;
        }

        // Predicted velocity starts at rest and is replaced by each step's output.
        double pvx = 0, pvy = 0, pvz = 0;

        for (int i = 1; i < n; i++) {
            double cdx = capture.x[i] - capture.x[i - 1];
            double cdy = capture.y[i] - capture.y[i - 1];
            double cdz = capture.z[i] - capture.z[i - 1];
            // Flags come from the earlier sample. With no onGround array the player counts as
            // airborne, and with no sprinting array as sprinting.
            boolean onGround = capture.onGround != null && capture.onGround[i - 1];
            boolean sprint = capture.sprinting == null || capture.sprinting[i - 1];
            float yaw = capture.yaw != null ? capture.yaw[i] : 0f;

            int moveF = 0;
            int moveS = 0;
            double horiz = Math.hypot(cdx, cdz);
            // Inputs are inferred only above 1e-4 of horizontal motion. The move is projected onto
            // the facing and its perpendicular, and a part beyond 0.02 either way becomes 1 or -1.
            // Yaw 0 gives a facing of (0, 1), so a move of (0, 0.2) is forward 0.2, giving moveF 1
            // and moveS 0.
            if (horiz > 1.0e-4) {
                double yawRad = Math.toRadians(yaw);
                double fx = -Math.sin(yawRad);
                double fz = Math.cos(yawRad);
                double forward = cdx * fx + cdz * fz;
                double strafe = cdx * fz - cdz * fx;
                if (forward > 0.02) {
                    moveF = 1;
                } else if (forward < -0.02) {
                    moveF = -1;
                }
                if (strafe > 0.02) {
                    moveS = 1;
                } else if (strafe < -0.02) {
                    moveS = -1;
                }
            }

            DeviationReporter.StepResult predicted = DeviationReporter.step(
                    pvx, pvy, pvz, moveF, moveS, yaw,
                    false, onGround, false,
                    sprint, 0.6, -1,
                    false, -1,
                    false, false, null,
                    capture.x[i - 1], capture.y[i - 1], capture.z[i - 1],
                    1.8);

            // Horizontal deviation is the x-z distance between recorded and predicted
            // displacement, and vertical deviation is their absolute y difference.
            double dh = Math.hypot(cdx - predicted.dx, cdz - predicted.dz);
            double dv = Math.abs(cdy - predicted.dy);
            stats.maxHorizontalDeviation = Math.max(stats.maxHorizontalDeviation, dh);
            stats.maxVerticalDeviation = Math.max(stats.maxVerticalDeviation, dv);
            stats.sumHorizontalDeviation += dh;
            stats.sumVerticalDeviation += dv;
            stats.maxClientHorizontal = Math.max(stats.maxClientHorizontal, horiz);
            stats.maxPredictedHorizontal = Math.max(stats.maxPredictedHorizontal, Math.hypot(predicted.dx, predicted.dz));

            pvx = predicted.velX;
            pvy = predicted.velY;
            pvz = predicted.velZ;
            // Zeroes vertical velocity when the tick starts on the ground with no upward motion,
            // so predicted falling speed does not build up across ground ticks.
            if (onGround && cdy <= 0) {
                pvy = 0;
            }
            stats.ticks++;
        }

        ArrayList<Float> yawDeltas = new ArrayList<>();
        ArrayList<Float> pitchDeltas = new ArrayList<>();
        for (int i = 1; i < capture.length(); i++) {
            float dy = Math.abs(capture.yaw[i] - capture.yaw[i - 1]);
            // Takes the shorter way round the circle, so a change from 350 to 10 counts as 20
            // degrees.
            if (dy > 180f) {
                dy = 360f - dy;
            }
            yawDeltas.add(dy);
            pitchDeltas.add(Math.abs(capture.pitch[i] - capture.pitch[i - 1]));
        }
        stats.aimScore = AimSoftCheck.scoreReplay(yawDeltas, pitchDeltas);
        return stats;
    }

    /**
     * Mean horizontal deviation per tick, or 0 for null stats or zero ticks.
     */
    public static double averageHorizontal(Stats stats) {
        if (stats == null || stats.ticks <= 0) {
            return 0;
        }
        return stats.sumHorizontalDeviation / stats.ticks;
    }
}
