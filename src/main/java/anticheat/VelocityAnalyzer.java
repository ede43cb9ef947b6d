/*
 * Predicts how a velocity the player was given should have decayed by now, compares that with the
 * observed velocity, and scores the mismatch. analyze picks the source velocity from PlayerData
 * (the velocity queue's head, else a confirmed impulse), runs it through predictDecay for the
 * ticks since velocity, then computeDeviation, the two shape checks and computeConfidence, and
 * packs everything into a PredictionResult. getUncertaintyMultiplier and shouldFlagBlatant read
 * that result afterwards. isLikelyVelocityFlight is a separate check that uses only PlayerData and
 * the current vector.
 */
package anticheat;

import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

public class VelocityAnalyzer {
    private static double velocityThresholdK;
    private static double velocityThresholdL;
    private static double velocityThresholdM;
    private static double velocityThresholdN;
    private static double velocityThresholdO;

    /**
     * Holds one analysis outcome. The vectors are kept as the references passed in, so changing
     * them later changes the result.
     */
    public static class PredictionResult {
        public final Vector expectedVelocity;
        public final Vector actualVelocity;
        public final double deviation;
        public final boolean isExplosionSource;
        public final boolean isKnockbackSource;
        public final double confidence;

        public PredictionResult(Vector expected, Vector actual, double deviation, boolean isExplosion, boolean isKnockback, double confidence) {
            this.expectedVelocity = expected;
            this.actualVelocity = actual;
            this.deviation = deviation;
            this.isExplosionSource = isExplosion;
            this.isKnockbackSource = isKnockback;
            this.confidence = confidence;
        }

        /**
         * Both tests must pass, so a large deviation with low confidence does not count as an
         * anomaly.
         */
        public boolean isAnomaly() {
            return deviation > Double.longBitsToDouble(0x963ef2ac3c30b1f0L ^ 0xa9fdc19f0f0382c3L) && confidence > Double.longBitsToDouble(0x8ac807a65a1f1d24L ^ 0xb52b3495692c2e17L);
        }
        
        /**
         * Uses the same two-part test as isAnomaly but with its own pair of thresholds.
         */
        public boolean isBlatant() {
            return deviation > Double.longBitsToDouble(0x1db3f9547ef8987bL ^ 0x226a60cde76101e1L) && confidence > Double.longBitsToDouble(0x23c9fd5982dffd54L ^ 0x1c2064c01b4664ceL);
        }
    }

    /**
     * Works on a clone, so the caller's vector is left unchanged. A null input gives a zero
     * vector. With zero or negative ticks the loop never runs and an unchanged copy comes back.
     * The drag factor depends on onGround, and gravity is subtracted from Y after drag on each
     * tick.
     */
    public static Vector predictDecay(Vector initialVelocity, int ticksToSimulate, boolean onGround) {
        if (initialVelocity == null) {
            return new Vector(0, 0, 0);
        }

        Vector simulatedVel = initialVelocity.clone();
        
        double decay = onGround ? Double.longBitsToDouble(0xa6e7b6c75f39824aL ^ 0x990485f46c0ab179L) : Double.longBitsToDouble(0x23af43584ca591dbL ^ 0x1c425de01d4e14c4L);
        double gravity = Double.longBitsToDouble(0xd3dedf81a306220bL ^ 0xec6aa560e4a83670L);

        for (int i = 0; i < ticksToSimulate; i++) {
            // Apply drag to all axes, then gravity to the vertical one
            simulatedVel.multiply(decay);
            simulatedVel.setY(simulatedVel.getY() - gravity);
            
            // Once speed falls under the cutoff, the vector is zeroed and the loop stops. Without
            // the break, later ticks would keep subtracting gravity and the vector would start to
            // grow again.
            if (simulatedVel.length() < Double.longBitsToDouble(0xa65d109108461e9bL ^ 0x993583e5b42c6061L)) {
                simulatedVel.multiply(0);
                break;
            }
        }
        
        return simulatedVel;
    }

    /**
     * Any null argument yields an all-zero result.
     */
    public static PredictionResult analyze(Player player, PlayerData data, Vector actualVelocity, boolean isActuallyOnGround) {
        if (player == null || data == null || actualVelocity == null) {
            return new PredictionResult(new Vector(0, 0, 0), new Vector(0, 0, 0), 0, false, false, 0);
        }
        
        // Find relevant velocity transaction
        Vector relevantVel = null;
        // This count is used as the simulation length whether the source comes from the queue or
        // from the impulse.
        int ticksSinceVel = data.getTicksSinceVelocity();
        
        if (!data.getVelocityQueue().isEmpty()) {
            VelocityTransaction velTx = data.getVelocityQueue().peek();
            if (velTx != null) {
                // An entry whose velocity is null leaves relevantVel null, so the impulse fallback
                // below still gets a chance.
                relevantVel = (velTx.velocity != null) ? velTx.velocity.clone() : null;
            }
        }

        // Fall back to the confirmed velocity impulse
        if (relevantVel == null && data.velocityImpulse() != null && data.velocityImpulse().hasConfirmedImpulse()) {
            relevantVel = data.velocityImpulse().expected().clone();
        }

        if (relevantVel == null) {
             // With no source velocity, deviation and confidence are both 0, and the actual vector
             // is passed through unchanged.
             return new PredictionResult(new Vector(0, 0, 0), actualVelocity, 0, false, false, 0);
        }

        Vector expected = predictDecay(relevantVel, ticksSinceVel, isActuallyOnGround);
        double deviation = computeDeviation(expected, actualVelocity);
        
        boolean isExplosionLike = isVerticalExplosion(relevantVel);
        boolean isKnockbackLike = isHorizontalKnockback(relevantVel);
        
        // The undecayed source vector, not the decayed prediction, is handed in here.
        double confidence = computeConfidence(data, relevantVel, actualVelocity);

        return new PredictionResult(expected, actualVelocity, deviation, isExplosionLike, isKnockbackLike, confidence);
    }

    /**
     * The result is a weighted sum of the relative magnitude error and one minus the cosine
     * between the vectors. Example: expected length 2 and actual length 3 in the same direction
     * give magDeviation 0.5 and dirDev 0.
     */
    private static double computeDeviation(Vector expected, Vector actual) {
        // A near-zero expected length would make the division on the magnitude line blow up, so
        // the raw actual speed is returned instead.
        if (expected.length() < Double.longBitsToDouble(0x3668c0c757539acdL ^ 0x938a28a85a23331L)) return actual.length();

        double expectedMag = expected.length();
        double actualMag = actual.length();
        double magDeviation = Math.abs(expectedMag - actualMag) / expectedMag;

        double dirDev = 0;
        // The direction term is computed only when both lengths clear a floor, so the cosine never
        // divides by a tiny product.
        if (expectedMag > Double.longBitsToDouble(0xafa44a59281f6e82L ^ 0x902030b86fb17af9L) && actualMag > Double.longBitsToDouble(0x2d6fac1dffc661f3L ^ 0x12ebd6fcb8687588L)) {
            // Cosine of the angle between both vectors
            double dot = expected.dot(actual) / (expectedMag * actualMag);
            // min(1.0) caps the cosine at 1, which keeps dirDev from going negative when rounding
            // pushes the dot product past 1.
            dirDev = 1.0 - Math.max(Double.longBitsToDouble(0x4f07164512a86350L ^ 0xf0f7164512a86350L), Math.min(1.0, dot));
        }

        return magDeviation * Double.longBitsToDouble(0x686a72e8b434f8b7L ^ 0x578c148ed2529ed1L) + dirDev * Double.longBitsToDouble(0xb3b61ee48a3e7168L ^ 0x8c652dd7b90d425bL);
    }

    /**
     * Judged on the source vector's shape: a strong vertical part with little horizontal motion.
     */
    private static boolean isVerticalExplosion(Vector vel) {
        return Math.abs(vel.getY()) > Double.longBitsToDouble(0x82a616d73a20aa51L ^ 0xc2a616d73a20aa51L) && Math.hypot(vel.getX(), vel.getZ()) < Double.longBitsToDouble(0x607ac8b0f484724dL ^ 0x2072c8b0f484724dL);
    }

    /**
     * The mirror test: a strong horizontal part with a small vertical one.
     */
    private static boolean isHorizontalKnockback(Vector vel) {
        return Math.hypot(vel.getX(), vel.getZ()) > Double.longBitsToDouble(0xe40171b94af49385L ^ 0xdbf717df2c92f5e3L) && Math.abs(vel.getY()) < Double.longBitsToDouble(0x943d0c497515e84bL ^ 0xd43495d0ec8c71d1L);
    }

    /**
     * Example: 3 ticks since velocity, a confirmed impulse and 1 air tick apply both bonuses and
     * the penalty before the result is clamped to 1.0.
     */
    private static double computeConfidence(PlayerData data, Vector expected, Vector actual) {
        double base = Double.longBitsToDouble(0xa8107c16ede7b0d6L ^ 0x97f07c16ede7b0d6L);
        
        // A recent velocity hit raises confidence
        if (data.getTicksSinceVelocity() < 5) {
            base += Double.longBitsToDouble(0xd1cd288cef5cde09L ^ 0xee04b11576c54793L);
        }
        
        // A confirmed impulse raises confidence
        if (data.velocityImpulse() != null && data.velocityImpulse().hasConfirmedImpulse()) {
            base += Double.longBitsToDouble(0x38fc5015331c4c8fL ^ 0x735c98caa85d515L);
        }

        // Too few air or ground ticks lower confidence
        if (data.getAirTicks() < 2 || data.getGroundTicks() < 2) {
            base -= Double.longBitsToDouble(0xc2ec961c31d5839eL ^ 0xfd550f85a84c1a04L);
        }

        return Math.max(Double.longBitsToDouble(0x5a6fc7c2fb659712L ^ 0x65a65e5b62fc0e88L), Math.min(1.0, base));
    }

    /**
     * Explosion is checked before knockback, so it wins when both flags are set. In the default
     * case, a deviation of 0.4 gives 1.4.
     */
    public static double getUncertaintyMultiplier(PredictionResult result) {
        if (!result.isAnomaly()) return 1.0;
        
        if (result.isExplosionSource) {
            return 1.0 + result.deviation * Double.longBitsToDouble(0x224fdceeabd1ff5eL ^ 0x624bdceeabd1ff5eL);
        }
        
        if (result.isKnockbackSource) {
            return 1.0 + result.deviation * Double.longBitsToDouble(0xc35f9a5f70fc34baL ^ 0xfca79a5f70fc34baL);
        }
        
        return 1.0 + result.deviation * 1.0;
    }

    /**
     * Only moving more than predicted flags. Being slower than expected, vertically or
     * horizontally, never returns true.
     */
    public static boolean shouldFlagBlatant(PredictionResult result) {
        if (!result.isBlatant()) return false;
        
        if (result.actualVelocity.getY() > result.expectedVelocity.getY() + Double.longBitsToDouble(0x774f9eae0d0149e6L ^ 0x374f9eae0d0149e6L)) return true;
        
        double horizontalActual = Math.hypot(result.actualVelocity.getX(), result.actualVelocity.getZ());
        double horizontalExpected = Math.hypot(result.expectedVelocity.getX(), result.expectedVelocity.getZ());
        
        return horizontalActual > horizontalExpected + Double.longBitsToDouble(0xb9837030d2623abcL ^ 0x867b7030d2623abcL);
    }
    
    /**
     * Example: 9 ticks since velocity returns false at once. Returns true only when speed,
     * vertical speed and timing all pass and horizontal speed stays under the boost threshold.
     */
    public static boolean isLikelyVelocityFlight(PlayerData data, Vector currentVel) {
        if (data == null || currentVel == null) return false;
        if (data.getTicksSinceVelocity() > 8) return false;

        if (currentVel.length() < Double.longBitsToDouble(0x635bb65690ad4deaL ^ 0x5cb22fcf0934d470L)) return false;

        if (Math.abs(currentVel.getY()) < Double.longBitsToDouble(0x36308c9774620d2L ^ 0x3cba9150eedfb948L)) return false;

        boolean horizontalBoosted = Math.hypot(currentVel.getX(), currentVel.getZ()) > Double.longBitsToDouble(0x6dfeea5673b91328L ^ 0x5206ea5673b91328L);

        return !horizontalBoosted;
    }
}
