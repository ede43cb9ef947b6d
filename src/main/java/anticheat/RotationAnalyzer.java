/*
 * Absolute yaw and pitch deltas are collected into fixed ring buffers through push. evaluate then
 * estimates a rotation step from the buffered yaw values and scores the share of samples that fall
 * off that step. reset only rewinds the counters, so later pushes overwrite the stale values.
 */
package anticheat;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps a ring buffer of recent yaw/pitch deltas and scores (0..1) how many
 * yaw samples fall off the detected rotation step grid.
 */
public final class RotationAnalyzer {
    private static final int SAMPLE_COUNT = 20;
    private final float[] yaw = new float[SAMPLE_COUNT];
    private final float[] pitch = new float[SAMPLE_COUNT];
    private int head;
    private int sampleCount;

    public void push(float yawDelta, float pitchDelta) {
        // Non-finite or sub-0.01 yaw changes are dropped. Deltas above 30 degrees are skipped
        // without advancing the ring, so large snaps never reach the grid analysis.
        if (!Float.isFinite(yawDelta) || Math.abs(yawDelta) < 0.01f) return;
        if (Math.abs(yawDelta) <= 30.0f) {
            yaw[head] = Math.abs(yawDelta);
            // Pitch is stored as zero when it is non-finite or above 30; evaluate reads only yaw.
            pitch[head] = Float.isFinite(pitchDelta) && Math.abs(pitchDelta) <= 30.0f ? Math.abs(pitchDelta) : 0.0f;
            head = (head + 1) % SAMPLE_COUNT;
            if (sampleCount < SAMPLE_COUNT) sampleCount++;
        }
    }

    /**
     * Old values stay in the arrays, but zeroing the count and head hides them from evaluate.
     */
    public void reset() {
        sampleCount = 0;
        head = 0;
    }

    public double evaluate(PlayerData profile) {
        // Fewer than eight buffered samples, or a Bedrock player not using keyboard and mouse,
        // yields no score.
        if (profile == null || sampleCount < 8) return 0.0;
        if (profile.isBedrockPlayer()
                && profile.getBedrockInputMode() != InputMode.KEYBOARD_MOUSE) {
            return 0.0;
        }
        // Collect the buffered yaw samples from oldest to newest
        List<Float> yawList = new ArrayList<>(sampleCount);
        for (int i = 0; i < sampleCount; i++) {
            // Adding SAMPLE_COUNT keeps the index non-negative: with head 3 and 20 samples, i=0
            // maps to (3-20+0+20)%20=3, the oldest slot.
            yawList.add(yaw[(head - sampleCount + i + SAMPLE_COUNT) % SAMPLE_COUNT]);
        }
        SensitivitySolver.SensitivityResult solved = SensitivitySolver.solve(yawList);
        double step = solved.resolved ? solved.step : computeStep(yawList);
        // A step under 0.009, including the 0 fallback from computeStep, is treated as
        // undetermined.
        if (step < 0.009) {
            return 0.0;
        }
        int offGrid = 0;
        for (Float sample : yawList) {
            if (SensitivitySolver.offGrid(sample, step)) {
                offGrid++;
            }
        }
        double ratio = (double) offGrid / yawList.size();
        double score = 0.0;
        if (ratio >= 0.35) {
            // Example: ratio 0.6 gives 0.45 + min(0.4, 0.3) = 0.75, and any ratio of 0.35 or more
            // scores at least 0.45.
            score = 0.45 + Math.min(0.4, (ratio - 0.35) * 1.2);
        }
        // A solved grid with a poor fit raises the score to at least 0.4 plus a capped residual
        // term.
        if (solved.resolved && solved.residual > 0.35) {
            score = Math.max(score, 0.4 + Math.min(0.35, solved.residual * 0.4));
        }
        return Math.min(1.0, score);
    }

    /**
     * Fallback step estimate: smallest pairwise GCD of consecutive deltas,
     * or 0 when fewer than four usable pairs exist.
     */
    private static double computeStep(List<Float> yawList) {
        double grid = 0.0;
        int pairs = 0;
        for (int i = 1; i < yawList.size(); i++) {
            double g = SensitivityUtils.gcdFromDeltas(yawList.get(i - 1), yawList.get(i));
            // Near-zero GCDs are skipped and do not count toward the four required pairs.
            if (g <= 1.0e-5) continue;
            grid = grid == 0.0 ? g : Math.min(grid, g);
            pairs++;
        }
        return pairs >= 4 ? grid : 0.0;
    }
}
