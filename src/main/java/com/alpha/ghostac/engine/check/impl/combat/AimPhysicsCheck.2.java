package com.alpha.ghostac.engine.check.impl.combat;

import anticheat.Check;
import anticheat.LikelihoodRatios;
import anticheat.LogWriter;
import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.world.Location;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerFlying;

import java.util.Locale;

/**
 * Analizza la fisica della rotazione e della posizione nei pacchetti di movimento.
 */
public final class AimPhysicsCheck extends Check {

    private boolean hasRotation;
    private float lastYaw;
    private float lastPitch;
    private double eyeX;
    private double eyeY;
    private double eyeZ;
    private boolean hasEyePosition;
    private boolean aimActive;
    private boolean pendingEvaluation;
    private final LikelihoodRatios.Accumulator errorLlr = new LikelihoodRatios.Accumulator(6.0, 0.35);
    private final LikelihoodRatios.Accumulator flickLlr = new LikelihoodRatios.Accumulator(6.0, 0.35);
    private final LikelihoodRatios.Accumulator angleLlr = new LikelihoodRatios.Accumulator(6.0, 0.35);
    private long lastFlyingTime;
    private double lastPacketX;
    private double lastPacketY;
    private double lastPacketZ;
    private boolean hasLastPacketPosition;
    private final LikelihoodRatios.Accumulator duplicatePositionLlr = new LikelihoodRatios.Accumulator(6.0, 0.4);
    private final LikelihoodRatios.Accumulator aimLlr = new LikelihoodRatios.Accumulator(8.0, 0.4);

    /**
     * Scrive lo stato di debug nel file di telemetria, se abilitato in configurazione.
     */
    private void dumpDebugState(double errorBefore, double error, double flick, double halfAngle) {
        if (!plugin().getConfig().getBoolean(encodedStrings[4], false)) {
            return;
        }

        LogWriter.record(plugin().getDataFolder(),
                String.format(Locale.ROOT, encodedStrings[5],
                        System.currentTimeMillis(), data.getUuid(), errorBefore, error, flick, halfAngle,
                        data.getSensitivityStep(), errorLlr.score(), flickLlr.score(),
                        angleLlr.score(), aimLlr.score()));
    }

    /**
     * Processa ogni pacchetto di movimento aggiornando posizione degli occhi, rotazione e campioni.
     */
    private void handleFlying(PacketReceiveEvent event) {
        WrapperPlayClientPlayerFlying flying;
        try {
            flying = new WrapperPlayClientPlayerFlying(event);
        } catch (RuntimeException ignored) {
            return;
        }
        boolean hasRot = flying.hasRotationChanged();
        boolean hasPos = flying.hasPositionChanged();
        Location loc = flying.getLocation();
        if (loc == null) {
            return;
        }
        long now = System.currentTimeMillis();
        float yaw = hasRot ? loc.getYaw() : this.lastYaw;
        float pitch = hasRot ? loc.getPitch() : this.lastPitch;
        // A NaN or infinite angle is dropped before it can reach the stored rotation.
        if (!Float.isFinite(yaw) || !Float.isFinite(pitch)) {
            return;
        }
        if (hasPos) {
            eyeX = loc.getX();
            // altezza degli occhi sopra la posizione del giocatore
            eyeY = loc.getY() + Double.longBitsToDouble(0xf5decf575b414ccbL ^ 0xca2724d245f91d27L);
            eyeZ = loc.getZ();
            hasEyePosition = true;
        }
        if (isExempt()) {
            setRotation(yaw, pitch);
            resetTracking();
            aimActive = false;
            // Zeroing this makes the first packet after an exemption count as an unbounded gap.
            lastFlyingTime = 0L;
            hasLastPacketPosition = false;
            return;
        }
        checkDuplicatePosition(hasPos, hasRot, loc.getX(), loc.getY(), loc.getZ(), now);

        // This is captured before lastYaw is overwritten. With no rotation stored yet it equals
        // the current yaw, so the yaw delta is zero.
        float previousYaw = hasRotation ? this.lastYaw : yaw;
        if (hasRot) {
            // The first rotation only seeds state, so no delta is measured from the zero defaults.
            if (!hasRotation) {
                setRotation(yaw, pitch);
            } else {
                handleRotation(yaw - this.lastYaw, pitch - this.lastPitch, yaw, now);
                this.lastYaw = yaw;
                this.lastPitch = pitch;
            }
        }
        if (pendingEvaluation) {
            evaluatePending(now);
        }
        if (hasPos) {
            evaluateAim(flying, loc.getX(), loc.getY(), loc.getZ(), yaw, previousYaw, now);
        } else {
            resetTracking();
        }
    }

    /**
     * Rileva pacchetti con posizione identica ravvicinati subito dopo un attacco.
     */
    private void checkDuplicatePosition(boolean hasPos, boolean hasRot, double x, double y, double z, long now) {
        // A zero lastFlyingTime, set on the first packet and after an exemption, gives an
        // unbounded gap, so that packet counts as a long gap.
        long gap = this.lastFlyingTime == 0L ? Long.MAX_VALUE : now - this.lastFlyingTime;
        // This compares against the previous packet's position, so it must be computed before the
        // stored position is overwritten below.
        boolean samePosition = hasPos && hasLastPacketPosition
                && x == lastPacketX && y == lastPacketY && z == lastPacketZ;
        // The timestamp is updated before the attack-window return, so the gap is always measured
        // from the previous packet.
        this.lastFlyingTime = now;
        if (hasPos) {
            lastPacketX = x;
            lastPacketY = y;
            lastPacketZ = z;
            hasLastPacketPosition = true;
        }
        long sinceAttack = now - data.getLastAttackPacketTime();
        // Outside 0-3000 ms after an attack, or during a lag spike, no evidence is added. A
        // negative value means the attack timestamp is ahead of this clock.
        if (sinceAttack < 0L || sinceAttack > 3000L || data.isLagSpiking()) {
            return;
        }
        // A flag needs a packet with both position and rotation that repeats the exact last
        // coordinates, under 15 ms after the previous packet and within 150 ms of an attack.
        if (hasPos && hasRot && samePosition && gap < 15L && sinceAttack <= 150L) {
            if (duplicatePositionLlr.push(Double.longBitsToDouble(0x4d307e9d1b5f2ec2L ^ 0x72ccb251d793e20fL))) {
                alert(encodedStrings[6], String.format(encodedStrings[7], gap, sinceAttack));
            }
            return;
        }
        // Gaps of 15-29 ms add nothing either way.
        if (gap >= 30L) {
            duplicatePositionLlr.push(Double.longBitsToDouble(0xf53d854bf04940eaL ^ 0x4a841cd269d0d970L));
        }
    }

}
