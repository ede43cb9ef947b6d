package com.alpha.ghostac.engine.check.impl.combat;

import anticheat.Check;
import anticheat.LikelihoodRatios;

/**
 * Analyses rotation deltas for large yaw snaps and for aim reversals during combat.
 */
public final class AimPhysicsCheck extends Check {

    private static final int BUFFER_SAMPLES = 6;
    private static final double SNAP_YAW_MIN_DEG = 320.0;
    private static final float SNAP_PREV_YAW_MAX_DEG = 30.0F;
    private static final float SNAP_YAW_LIMIT_DEG = 360.0F;
    private static final double SNAP_SUSPICION_GAIN = 2.0;
    private static final double SNAP_SUSPICION_HIGH = 4.0;
    private static final double SNAP_SUSPICION_AFTER_FLAG = 1.5;
    private static final double SNAP_SUSPICION_DECAY = 0.02;
    private static final long CLEAN_AIM_SAMPLE_GAP_MS = 150L;

    private final float[] yawHistory = new float[BUFFER_SAMPLES];
    private final float[] pitchHistory = new float[BUFFER_SAMPLES];
    private final long[] sampleTimes = new long[BUFFER_SAMPLES];
    private int sampleCount;

    private double suspicion;

    private final LikelihoodRatios.LlrAccumulator deltaBuffer = new LikelihoodRatios.LlrAccumulator(6.0, 0.35);

    private void recordSample(float dy, float dp, float yaw, long now) {
        // Read before the shift, so these hold the previous sample; on the first call they are
        // zero.
        float prevYaw = sampleCount > 0 ? yawHistory[0] : 0.0F;
        float prevPitch = sampleCount > 0 ? pitchHistory[0] : 0.0F;
        long prevTime = sampleCount > 0 ? sampleTimes[0] : 0L;

        // shift the history one slot back, newest sample at index 0
        System.arraycopy(yawHistory, 0, yawHistory, 1, 5);
        // The copy length 5 is BUFFER_SAMPLES - 1, which drops the oldest entry.
        System.arraycopy(pitchHistory, 0, pitchHistory, 1, 5);
        System.arraycopy(sampleTimes, 0, sampleTimes, 1, 5);
        yawHistory[0] = dy;
        pitchHistory[0] = dp;
        sampleTimes[0] = now;
        if (sampleCount < BUFFER_SAMPLES) {
            sampleCount++;
        }

        // a huge yaw snap right after a calm sample raises suspicion, anything else lets it decay
        if (sampleCount >= 2
                && Math.abs(dy) > SNAP_YAW_MIN_DEG
                && Math.abs(prevYaw) < SNAP_PREV_YAW_MAX_DEG
                && Math.abs(yaw) < SNAP_YAW_LIMIT_DEG) {
            suspicion += SNAP_SUSPICION_GAIN;
            if (suspicion >= SNAP_SUSPICION_HIGH) {
                String check = encodedStrings[8];
                String[] strArr = encodedStrings;
                Object[] objArr = new Object[2];
                objArr[0] = (double) Math.abs(dy);
                objArr[1] = (double) prevYaw;
                alert(check, String.format(strArr[9], objArr));
                // Restarting at 1.5 means one more snap reaches only 3.5, so a second snap is
                // needed to flag again.
                suspicion = SNAP_SUSPICION_AFTER_FLAG;
            }
        } else {
            // Floored at zero. One snap's gain of 2 takes 100 non-snap samples to fade.
            suspicion = Math.max(0.0, suspicion - SNAP_SUSPICION_DECAY);
        }

        checkAim(dy, dp, yaw, now);

        long dt = now - data.getLastAttackPacketTime();
        // Combat is the 600 ms after the last attack packet; a negative gap doesn't count.
        boolean combat = dt >= 0L && dt <= 600L;
        if (combat && sampleCount >= 2 && now - prevTime <= CLEAN_AIM_SAMPLE_GAP_MS) {
            double reversalExcursion = Math.hypot(prevYaw, prevPitch);
            double sampleRotation = Math.hypot(dy, dp);
            if (!(reversalExcursion <= 0.0) && !(sampleRotation <= 0.0)) {
                // Opposite moves cancel here. A previous yaw of 10 and a current yaw of -9 sum to
                // 1, a near-full reversal.
                float signedYawSum = dy + prevYaw;
                // what remains of the previous movement after the current one
                double postReversal = Math.hypot(signedYawSum, dp + prevPitch);
                double llr = LikelihoodRatios.reversalLlr(reversalExcursion, postReversal,
                        data.getSensitivityStep());
                if (deltaBuffer.push(llr)) {
                    String check = encodedStrings[10];
                    String[] strArr = encodedStrings;
                    alert(check, String.format(strArr[11], Double.valueOf(reversalExcursion),
                            Double.valueOf(postReversal)));
                }
                return;
            }
            return;
        }
        // The accumulator clears only here: outside combat, on the first sample, or after a gap
        // over 150 ms. The early returns keep it.
        deltaBuffer.reset();
    }
}
