/*
 * Keeps bounded windows of recent absolute yaw and pitch deltas and scores how poorly the yaw
 * deltas fit one common rotation step. Callers push deltas as they arrive. evaluateSuspicion then
 * takes a step from SensitivitySolver, or from a pairwise GCD fallback, and counts the off-grid
 * samples. It maps the off-grid ratio and the solver residual to a score from 0 to 1, and reset
 * empties both windows.
 */
package anticheat;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

public final class AimSuspicionTracker {
    private static final int MAX_SAMPLES = 20;
    private final Deque<Float> yawSamples = new ArrayDeque<>();
    private final Deque<Float> pitchSamples = new ArrayDeque<>();

    public void push(float yawDelta, float pitchDelta) {
        // Non-finite deltas and magnitudes below 0.01 or above 30 are dropped. Kept values are
        // stored as absolute values, and the oldest are evicted once a window passes 20.
        if (!Float.isFinite(yawDelta) || Math.abs(yawDelta) < 0.01f || Math.abs(yawDelta) > 30f) {
            // skip tiny and extreme deltas
        } else {
            yawSamples.addLast(Math.abs(yawDelta));
            while (yawSamples.size() > MAX_SAMPLES) {
                yawSamples.removeFirst();
            }
        }
        if (!Float.isFinite(pitchDelta) || Math.abs(pitchDelta) < 0.01f || Math.abs(pitchDelta) > 30f) {
            // skip
        } else {
            pitchSamples.addLast(Math.abs(pitchDelta));
            while (pitchSamples.size() > MAX_SAMPLES) {
                pitchSamples.removeFirst();
            }
        }
    }

    public void reset() {
        yawSamples.clear();
        pitchSamples.clear();
    }

    public double evaluateSuspicion(PlayerData data) {
        if (data == null) {
            return 0.0D;
        }
        // Bedrock players on touch, controller or unknown input score zero before any sample is
        // examined.
        if (data.isBedrockPlayer()) {
            InputMode mode = data.getBedrockInputMode();
            if (mode == InputMode.TOUCH
                    || mode == InputMode.CONTROLLER
                    || mode == InputMode.UNKNOWN) {
                return 0.0D;
            }
        }
        if (yawSamples.size() < 8) {
            return 0.0D;
        }
        List<Float> samples = new ArrayList<>(yawSamples);
        SensitivitySolver.SensitivityResult result = SensitivitySolver.solve(samples);
        // An unresolved solve falls back to the smallest pairwise GCD, and that fallback's 0.0
        // result is caught by the 0.009 floor.
        double step = result.resolved ? result.step : estimateStepSize(samples);
        if (step < 0.009D) {
            return 0.0D;
        }
        int offGrid = 0;
        int sampleCount = 0;
        for (Float sample : samples) {
            if (sample == null) {
                continue;
            }
            sampleCount++;
            if (SensitivitySolver.offGrid(sample, step)) {
                offGrid++;
            }
        }
        if (sampleCount < 8) {
            return 0.0D;
        }
        double offRatio = offGrid / (double) sampleCount;
        // The residual of 1.0 for unresolved solves never scores, because the check below also
        // requires resolved.
        double residual = result.resolved ? result.residual : 1.0D;
        double score = 0.0D;
        if (offRatio >= 0.35D) {
            // For example, 12 off-grid samples out of 20 give a ratio of 0.6, so the score is 0.45
            // + min(0.4, 0.3) = 0.75.
            score = Math.max(score, 0.45D + Math.min(0.4D, (offRatio - 0.35D) * 1.2D));
        }
        if (residual > 0.35D && result.resolved) {
            // A residual of 0.5 gives 0.4 + min(0.35, 0.2) = 0.6, and max keeps the larger of the
            // two scores.
            score = Math.max(score, 0.4D + Math.min(0.35D, residual * 0.4D));
        }
        return Math.min(1.0D, score);
    }

    // Smallest GCD over consecutive sample pairs; needs at least four usable pairs.
    private static double estimateStepSize(List<Float> samples) {
        double best = 0.0D;
        int votes = 0;
        for (int i = 1; i < samples.size(); i++) {
            float prev = samples.get(i - 1);
            float curr = samples.get(i);
            double d = SensitivityUtils.gcdFromDeltas(prev, curr);
            // Pairs whose GCD is at most 1e-5 are ignored and get no vote.
            if (!(d <= 1.0E-5D)) {
                best = best == 0.0D ? d : Math.min(best, d);
                votes++;
            }
        }
        return votes >= 4 ? best : 0.0D;
    }
}
