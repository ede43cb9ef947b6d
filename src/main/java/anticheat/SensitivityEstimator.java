package anticheat;

import java.util.ArrayList;
import java.util.List;

/**
 * Tracks consecutive yaw/pitch deltas and estimates sensitivity step.
 */
public final class SensitivityEstimator {
    private final List<Float> yawDeltas = new ArrayList<>();
    private final List<Float> pitchDeltas = new ArrayList<>();
    private final List<Float> alignedPitches = new ArrayList<>();
    private final double[] pairSteps = new double[64]; // pairSteps[i] = stepFromDeltas(yawDeltas[i], yawDeltas[i+1])
    private double ewmaValue;
    private int sampleCount;
    private float sensitivity = 0.5F;
    private double sensitivityStep;
    private int sensitivityPercent = -1;

    public synchronized void addDeltas(float yawDelta, float pitchDelta) {
        // Only yaw deltas in (0, 360) enter the window, so the yaw list holds positive values
        // only.
        if (yawDelta > 0.0F) {
            if (yawDelta < 360.0F) {
                // Update per-pair step array BEFORE inserting the new delta.
                // pairSteps[0] currently = stepFromDeltas(yawDeltas[0], yawDeltas[1]).
                // Shift it down by one, then insert newest pair at [0].
                int sz = yawDeltas.size(); // sz = number of entries before insertion
                if (sz > 0) {
                    // New pair: (newest, previous newest)
                    double newPairStep = stepFromDeltas(yawDelta, yawDeltas.get(0));
                    // Shift old pairs to [1..]
                    if (sz > 1) {
                        // With sz stored deltas there are sz-1 pair steps; shifting them up one
                        // keeps pairSteps[i] matched to yawDeltas[i] and yawDeltas[i+1] after the
                        // insert. For example, sz=3 moves [0],[1] to [1],[2], and the new pair
                        // goes in [0].
                        System.arraycopy(pairSteps, 0, pairSteps, 1, sz - 1);
                    }
                    pairSteps[0] = newPairStep;
                }

                yawDeltas.add(0, yawDelta);
                if (yawDeltas.size() > 60) yawDeltas.remove(60);

                // Maintain aligned pitch list in lock-step with yawDeltas
                alignedPitches.add(0, Math.abs(pitchDelta));
                // This is only reached when the yaw is accepted, so index i here always pairs with
                // yawDeltas[i]. Zero pitch is still stored.
                if (alignedPitches.size() > 60) alignedPitches.remove(60);
            }
        }
        // Unlike the aligned list, this keeps only positive pitch, whatever the yaw did, and holds
        // at most 20 entries.
        if (pitchDelta > 0.0F) {
            pitchDeltas.add(0, pitchDelta);
            if (pitchDeltas.size() > 20) pitchDeltas.remove(20);
        }
    }

    /**
     * Derive a STEP estimate from a single pair of yaw deltas.
     * Returns a positive STEP candidate, or 0.0 if the pair yields no usable estimate.
     */
    private static double stepFromDeltas(float newer, float older) {
        float dNewer = Math.abs(newer);
        float dOlder = Math.abs(older);
        // Pairs with either delta below 0.01 or above 30 give 0.0, which solveYaw treats as
        // unusable.
        if (dNewer < 0.01f || dOlder < 0.01f) return 0.0;
        if (dNewer > 30.0f || dOlder > 30.0f) return 0.0;
        double gcdStep = SensitivityUtils.gcdFromDeltas(dNewer, dOlder);
        // guard against degenerate inputs
        if (gcdStep <= 1e-5) return 0.0;
        return gcdStep;
    }

    public synchronized SensitivitySolver.SensitivityResult solveYaw() {
        int n = yawDeltas.size();
        // Below 8 samples the raw deltas are solved directly, without the pair steps.
        if (n < 8) {
            return SensitivitySolver.solve(yawDeltas);
        }

        // Collect valid per-pair step estimates.
        double bestStep = 0.0;
        int validPairs = 0;
        for (int i = 0; i < n - 1; i++) {
            double ps = pairSteps[i];
            if (ps > 0.0) {
                // Keeps the smallest positive pair step. It stays 0.0 when validPairs is 0.
                bestStep = bestStep == 0.0 ? ps : Math.min(bestStep, ps);
                validPairs++;
            }
        }

        return SensitivitySolver.solveFromPairs(bestStep, validPairs, yawDeltas);
    }

    public synchronized int yawSampleCount() {
        return yawDeltas.size();
    }

    public synchronized Float previousYaw() {
        return yawDeltas.size() >= 2 ? yawDeltas.get(1) : null;
    }

    public synchronized Float previousPitch() {
        return pitchDeltas.size() >= 2 ? pitchDeltas.get(1) : null;
    }

    /** Returns the absolute yaw deltas for the most recent {@code count} samples (always ≤60 stored). */
    public synchronized List<Float> recentYaw(int count) {
        int size = yawDeltas.size();
        int end = Math.min(size, Math.max(0, count));
        return new ArrayList<>(yawDeltas.subList(0, end));
    }

    /** Returns all stored absolute yaw deltas (up to 60, newest first). */
    public synchronized List<Float> allYaw() {
        return new ArrayList<>(yawDeltas);
    }

    /** Returns absolute pitch values zip-aligned to the most recent {@code count} yaw samples. */
    public synchronized List<Float> recentAlignedPitch(int count) {
        int end = Math.min(alignedPitches.size(), Math.max(0, count));
        return new ArrayList<>(alignedPitches.subList(0, end));
    }

    public synchronized List<Float> recentPitch() {
        return new ArrayList<>(pitchDeltas);
    }

    public synchronized double pushSessionScore(double score) {
        // Non-finite scores leave the average and the count unchanged.
        if (!Double.isFinite(score)) {
            return ewmaValue;
        }
        double clamped = Math.max(0.0, Math.min(1.0, score));
        // The first score seeds the average instead of being blended with 0.
        if (sampleCount <= 0) {
            ewmaValue = clamped;
            sampleCount = 1;
            return ewmaValue;
        }
        ewmaValue = ewmaValue * Double.longBitsToDouble(0xEB0376A10784BD10L ^ 0xD4EF5E54C50BE139L)
                + clamped * Double.longBitsToDouble(0xFA9105D460BBD98DL ^ 0xC52FBD858B3EC735L);
        sampleCount += 1;
        return ewmaValue;
    }

    public synchronized double sessionEwma() {
        return ewmaValue;
    }

    public synchronized void clearSession() {
        // Resetting the count makes the next pushed score seed the average again.
        ewmaValue = 0.0;
        sampleCount = 0;
    }

    /**
     * These accessors take no lock, unlike the methods above.
     */
    public float sensitivity() {
        return sensitivity;
    }

    public void setSensitivity(float sensitivity) {
        this.sensitivity = sensitivity;
    }

    public double sensitivityStep() {
        return sensitivityStep;
    }

    public void setSensitivityStep(double sensitivityStep) {
        this.sensitivityStep = sensitivityStep;
    }

    public int sensitivityPercent() {
        return sensitivityPercent;
    }

    public void setSensitivityPercent(int sensitivityPercent) {
        this.sensitivityPercent = sensitivityPercent;
    }
}
