package com.alpha.ghostac.engine.check.impl.combat;

import anticheat.Check;
import anticheat.TrackedPosition;
import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientInteractEntity;

/**
 * Compares the rotation deltas recorded just before an attack with the
 * tracked position of the attacked entity.
 */
public final class AimPhysicsCheck extends Check {

    private boolean trackingEnabled;
    private float lastYaw;
    private float lastPitch;

    // recent mouse delta samples
    private final float[] yawHistory = new float[6];
    private final float[] pitchHistory = new float[6];
    private final long[] sampleTimes = new long[6];
    private int sampleCount;

    // origin the target offset is measured from
    private double baseX, baseY, baseZ;
    private boolean hasLastPosition;

    // hit recorded on attack, waiting to be evaluated
    private boolean aimLocked;
    private int lastTargetId;
    private long lastHitTime2;
    private double lastError;
    private double lastFlick;
    private double halfAngle;
    private double lastUncertainty;
    private double flickRatioValue;
    private boolean flickActive;

    private int lastEntityId = -1;
    private int alertCount;
    private long lastCheckTime;

    private void onInteract(PacketReceiveEvent event) {
        final WrapperPlayClientInteractEntity wrapper;
        try {
            wrapper = new WrapperPlayClientInteractEntity(event);
        } catch (RuntimeException ex) {
            return;
        }
        if (wrapper.getAction() != WrapperPlayClientInteractEntity.InteractAction.ATTACK) return;

        // Runs before every gate below, so target switching is seen even for attacks that are
        // never scored.
        checkTarget(wrapper.getEntityId());

        if (!trackingEnabled) return;
        if (!hasLastPosition || sampleCount < 2) return;
        if (isExempt()) return;
        if (data.isLagSpiking()) return;

        long now = System.currentTimeMillis();
        // Requires at least the first sample to be within 150 ms; otherwise no recent rotation led
        // into this attack.
        if (now - sampleTimes[0] > 150L) return;

        TrackedPosition target = data.getEntityPosition(wrapper.getEntityId());
        if (target == null) return;
        long targetAge = now - target.getTimestamp();
        if (targetAge > 3_000L) return;

        boolean fresh = targetAge <= 250L;

        double sumYaw = 0;
        double sumPitch = 0;
        for (int i = 0; i < sampleCount; i++) {
            // Summing stops at the first stale sample, so only the leading run of recent samples
            // counts.
            if (now - sampleTimes[i] > 150L) break; // only recent samples
            sumYaw += yawHistory[i];
            sumPitch += pitchHistory[i];
        }
        double flick = Math.hypot(sumYaw, sumPitch);

        double tx = target.getX() - baseX;
        // Aim is measured to a point 0.9 above the tracked Y.
        double ty = target.getY() + 0.9 - baseY;
        double tz = target.getZ() - baseZ;
        double dist = Math.sqrt(tx * tx + ty * ty + tz * tz);

        // The lower bound also keeps the divisions by dist below away from near zero.
        if (dist < 0.4) return;
        if (dist > 7.0) return;

        double error = angleToTarget(lastYaw, lastPitch, tx, ty, tz, dist);
        // Worked example: at dist 3.5, atan(0.35 / 3.5) gives about 5.7 degrees.
        double halfAngle = Math.toDegrees(Math.atan(0.35 / dist));
        double speed = estimateTargetSpeed(wrapper.getEntityId(), now);
        double uncertainty = Math.toDegrees(Math.atan((0.1 + speed * 0.12) / dist));
        // For the same speed and dist this is always smaller than uncertainty, because its base
        // term is 0.01 instead of 0.1.
        double preciseUncertainty = Math.toDegrees(Math.atan((0.01 + speed * 0.12) / dist));

        // a hit still waiting for evaluation is resolved before the new one is stored
        if (aimLocked) {
            // Must run before the fields below are overwritten, or the pending hit is lost
            // unevaluated.
            evaluatePendingHit(now);
        }
        aimLocked = true;
        lastTargetId = wrapper.getEntityId();
        lastHitTime2 = now;
        lastError = error;
        lastFlick = flick;
        this.halfAngle = halfAngle;
        lastUncertainty = uncertainty;
        flickRatioValue = preciseUncertainty;
        flickActive = fresh;
    }

    private void resetTargetTracking() {
        lastEntityId = -1;
        alertCount = 0;
        lastCheckTime = 0L;
    }
}
