/*
 * Replays a recorded sequence of positions, rotations and timestamps through the movement
 * predictor and the default checks, and sums up the run as a Stats value. Each pair of consecutive
 * samples makes one tick. The fixture overload unwraps a MotionCapture and tags the result with
 * its name, and the six-array overload passes no ground flags. The seven-array overload does the
 * work: it carries each tick's predicted after-state into the next tick and collects absolute yaw
 * and pitch deltas, which are scored together at the end.
 */
package anticheat;

import java.util.ArrayList;
import java.util.List;

public final class ReplayAnalyzer2 {
    private ReplayAnalyzer2() {
    }

    public static final class Stats {
        public int ticks;
        public int records;
        public double maxHorizontalOffset;
        public double maxVerticalOffset;
        public double aimScore;
        public String fixtureName;
    }

    /**
     * A null fixture gives an all-zero Stats with no name. Fewer than two samples gives zero
     * counts but keeps the name, because no delta can be formed from a single sample.
     */
    public static Stats run(MotionCapture fixture) {
        Stats s = new Stats();
        if (fixture == null) {
            return s;
        }
        int count = fixture.length();
        if (count < 2) {
            s.fixtureName = fixture.name;
            return s;
        }
        s = run(fixture.x, fixture.y, fixture.z, fixture.yaw, fixture.pitch, fixture.time, fixture.onGround);
        s.fixtureName = fixture.name;
        return s;
    }

    public static Stats run(double[] x, double[] y, double[] z, float[] yaw, float[] pitch, long[] time) {
        return run(x, y, z, yaw, pitch, time, null);
    }

    public static Stats run(double[] x, double[] y, double[] z, float[] yaw, float[] pitch, long[] time, boolean[] onGround) {
        Stats s = new Stats();
        if (x == null || y == null || z == null || yaw == null || pitch == null || time == null) {
            return s;
        }

        // Only the prefix common to all arrays is replayed; for example, lengths 10, 10, 8, 10,
        // 10, 10 give count 8 and therefore 7 ticks.
        int count = Math.min(x.length, Math.min(y.length, Math.min(z.length, Math.min(yaw.length, Math.min(pitch.length, time.length)))));
        if (onGround != null) {
            count = Math.min(count, onGround.length);
        }
        if (count < 2) {
            return s;
        }

        // The first tick is predicted from a fresh default PlayerState2, not from a state built
        // out of sample 0.
        PlayerState2 before = new PlayerState2();
        // A new manager with the default checks is built on every call.
        CheckManager mgr = new CheckManager(null);
        mgr.registerDefaults();
        List<Float> yawDeltas = new ArrayList<>();
        List<Float> pitchDeltas = new ArrayList<>();

        for (int i = 1; i < count; i++) {
            // Without a ground array, every tick is replayed as airborne.
            boolean ground = onGround != null && onGround[i];
            PlayerInput input = new PlayerInput(
                    x[i],
                    y[i],
                    z[i],
                    yaw[i],
                    pitch[i],
                    ground,
                    true,
                    true,
                    time[i],
                    0,
                    0,
                    false
            );

            double clientDX = x[i] - x[i - 1];
            double clientDY = y[i] - y[i - 1];
            double clientDZ = z[i] - z[i - 1];

            PredictionResult ctx = MovementPredictor.assemble(input, before, clientDX, clientDY, clientDZ, MoveCheckResult.unknownWorld(), false, false, false, null);

            mgr.dispatchPostPrediction(ctx);
            mgr.dispatchRotation(ctx);

            // The report's result is discarded, and ticks and records are always incremented
            // together, so both end at count minus one.
            PredictionReport.from(ctx);
            s.ticks++;
            s.records++;
            // Horizontal offset is the Euclidean length of the X/Z offset. Vertical uses the
            // signed offsetY, so negative offsets never lift the maximum above its starting 0.
            s.maxHorizontalOffset = Math.max(s.maxHorizontalOffset, Math.hypot(ctx.offsetX(), ctx.offsetZ()));
            s.maxVerticalOffset = Math.max(s.maxVerticalOffset, ctx.offsetY());
            // Yaw is wrapped, so going from 179 to -179 counts as 2 degrees rather than 358; pitch
            // is not wrapped.
            yawDeltas.add((float) Math.abs(wrapDelta(yaw[i] - yaw[i - 1])));
            pitchDeltas.add(Math.abs(pitch[i] - pitch[i - 1]));

            before = ctx.after();
        }

        s.aimScore = AimSoftCheck.scoreReplay(yawDeltas, pitchDeltas);
        return s;
    }

    // Wraps an angle difference into [-180, 180)
    private static double wrapDelta(double v) {
        // Java's % keeps the sign of v. For example, -190 stays -190 and then gains 360 to become
        // 170, while 540 becomes 180 and is then pulled down to -180.
        double d = v % (double)(float)(360L);
        if (d >= (double)(float)(180L)) {
            d -= (double)(float)(360L);
        }
        if (d < (double)(float)(-180L)) {
            d += (double)(float)(360L);
        }
        return d;
    }
}
