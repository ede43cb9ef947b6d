package com.alpha.ghostac.engine.check.impl.combat;

import anticheat.Check;
import anticheat.LikelihoodRatios;
import anticheat.LikelihoodRatios.LlrAccumulator;
import anticheat.TrackedPosition;
import java.util.List;

public final class AimPhysicsCheck extends Check {

    private final LlrAccumulator lockDetector = new LlrAccumulator(6.0, 0.35);
    private final LlrAccumulator pitchBuffer = new LlrAccumulator(6.0, 0.35);
    private boolean aimLocked;
    private double halfAngle;
    private double lastError;
    private double flickRatioValue;
    private long lastAdjustTime;
    private double lastFlick;
    private boolean flickActive;
    private double lastUncertainty;

    private void processError(double error) {
        flickActive = false;
        long now = System.currentTimeMillis();

        // Reset the buffers after a long pause between samples
        if (lastAdjustTime != 0L && now - lastAdjustTime > 30000L) {
            scaleBuffers(0.0);
        }
        // Zero means there was no earlier sample, so the first call skips the pause reset.
        lastAdjustTime = now;

        double previousError = lastError;
        dumpDebugState(previousError, error, lastFlick, halfAngle);

        if (aimLocked) {
            // Lock evidence builds up only while aimLocked is set.
            double llr = LikelihoodRatios.lockLlr(lastFlick, error, halfAngle, lastUncertainty);
            if (lockDetector.push(llr)) {
                alert(encodedStrings[14],
                        String.format(encodedStrings[15], lastFlick, error, halfAngle));
            }
        }

        double dna = data.getSensitivityStep();
        double pitchLlr = LikelihoodRatios.precisionLlr(error, dna, halfAngle, flickRatioValue);
        if (pitchBuffer.push(pitchLlr)) {
            alert(encodedStrings[16],
                    String.format(encodedStrings[17], error, halfAngle));
        }

        evaluateAim();
    }

    private double computeSpeed(int entityId, long now) {
        try {
            List<TrackedPosition> history = data.getEntityPositionHistory(entityId);
            if (history == null || history.size() < 2) return 0.0;

            TrackedPosition newest = null, older = null;
            // One pass keeps the two latest timestamps whatever the list order. A sample that ties
            // the newest lands in older, which makes dt zero.
            for (TrackedPosition p : history) {
                if (p == null) continue;
                if (newest == null || p.getTimestamp() > newest.getTimestamp()) {
                    older = newest;
                    newest = p;
                } else if (older == null || p.getTimestamp() > older.getTimestamp()) {
                    older = p;
                }
            }

            // A newest sample over 150 ms old yields 0, so a stalled feed reads as no movement.
            if (newest == null || older == null || now - newest.getTimestamp() > 150L) return 0.0;

            long dt = newest.getTimestamp() - older.getTimestamp();
            if (dt <= 0L) return 0.0;

            // Only X and Z count. For example, 0.5 units between samples 50 ms apart gives 10 per
            // second.
            double dist = Math.hypot(newest.getX() - older.getX(), newest.getZ() - older.getZ());
            // Horizontal distance per millisecond, converted to per second
            return (dist / dt) * 1000.0;
        } catch (RuntimeException _ex) {
            // Any runtime failure while reading the history reads as zero speed.
            return 0.0;
        }
    }
}
