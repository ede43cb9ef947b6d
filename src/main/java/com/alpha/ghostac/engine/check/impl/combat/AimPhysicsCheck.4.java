package com.alpha.ghostac.engine.check.impl.combat;

import anticheat.Check;
import anticheat.LikelihoodRatios;
import anticheat.TrackedPosition;

public final class AimPhysicsCheck extends Check {

    private static final int SAMPLE_BUFFER = 6;
    private static final long FRESH_ATTACK_MIN_GAP_MS = 30L;
    private static final long FRESH_ATTACK_MAX_GAP_MS = 80L;
    private static final long FRESH_ATTACK_MAX_LAG_MS = 3000L;
    private static final double TARGET_EYE_HEIGHT = 0.9;
    private static final double MIN_TARGET_DISTANCE = 0.4;
    private static final double MAX_TARGET_DISTANCE = 7.0;

    private float lastYaw;
    private float lastPitch;

    private final float[] yawHistory = new float[SAMPLE_BUFFER];
    private final float[] pitchHistory = new float[SAMPLE_BUFFER];
    private final long[] sampleTimes = new long[SAMPLE_BUFFER];
    private int sampleCount;

    private double baseX;
    private double baseY;
    private double baseZ;
    private boolean hasLastPosition;

    private final LikelihoodRatios.LlrAccumulator rotationBuffer = new LikelihoodRatios.LlrAccumulator(8.0, 0.4);

    private void checkAim(float deltaYaw, float deltaPitch, float yaw, long timestamp) {
        // With fewer than two samples there is no previous delta at index 1, so accumulated
        // evidence is cleared rather than carried over.
        if (sampleCount < 2) { rotationBuffer.reset(); return; }
        if (this.data.isLagSpiking()) {
            rotationBuffer.reset();
            return;
        }

        // Index 0 must be at least 30 ms later than index 1 for the check to continue, so a
        // reversed or stalled order always exits here.
        final long attackGap = sampleTimes[0] - sampleTimes[1];
        final long sinceAttack = timestamp - this.data.getLastAttackPacketTime();
        if (attackGap < FRESH_ATTACK_MIN_GAP_MS || attackGap > FRESH_ATTACK_MAX_GAP_MS) return;
        // A negative value means the attack time is later than this rotation, which is rejected.
        if (sinceAttack < 0L || sinceAttack > FRESH_ATTACK_MAX_LAG_MS) return;

        final double magnitude = Math.hypot(deltaYaw, deltaPitch);
        // A zero rotation exits without resetting the accumulator.
        if (magnitude <= 0.0) return;

        final TrackedPosition target = this.data.getEntityPosition(this.data.getLastTargetId());
        if (target == null || timestamp - target.getTimestamp() > 1000L) return;
        if (!hasLastPosition) return;

        // Vector from the player's position to the target's upper body
        final double tx = target.getX() - baseX;
        final double ty = target.getY() + TARGET_EYE_HEIGHT - baseY;
        final double tz = target.getZ() - baseZ;
        final double distance = Math.sqrt(tx * tx + ty * ty + tz * tz);
        if (distance < MIN_TARGET_DISTANCE || distance > MAX_TARGET_DISTANCE) return;

        final double before = angleToTarget(lastYaw, lastPitch, tx, ty, tz, distance);
        final double after = angleToTarget(yaw, lastPitch + deltaPitch, tx, ty, tz, distance);
        // Only rotations that bring the view closer to the target are scored.
        if (after >= before) return;

        final float prevYaw = yawHistory[1];
        final float prevPitch = pitchHistory[1];
        // Change in per-sample delta, e.g. deltas (3, 1) after (2, 1) give 1.0.
        final double change = Math.hypot(deltaYaw - prevYaw, deltaPitch - prevPitch);
        final double llr = LikelihoodRatios.velocityLlr(change, magnitude, this.data.getSensitivityStep());
        if (rotationBuffer.push(llr)) {
            final String label = encodedStrings[12];
            final String infoFormat = encodedStrings[13];
            this.alert(label, String.format(infoFormat, magnitude, change));
        }
    }

}
