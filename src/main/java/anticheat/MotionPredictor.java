/*
 * Projects a player's velocity forward by a number of ticks and returns the predicted motion with
 * its horizontal and vertical sizes, starting from a recorded velocity transaction or, without
 * one, a fallback vector.
 */
package anticheat;

import org.bukkit.util.Vector;

public final class MotionPredictor {
    private MotionPredictor() {}

    public static Prediction predict(VelocityTransaction entry, Vector fallback,
                                     int ticks, double friction,
                                     boolean collidedHorizontally, boolean collidedVertically) {
        Vector initial = entry != null ? entry.velocity : fallback;
        if (initial == null) return null;

        // The first tick is taken as the given velocity, so ticks 3 gives 2 steps and friction
        // 0.91 scales X and Z by 0.8281.
        int steps = Math.max(0, ticks - 1);
        double horizontalMultiplier = Math.pow(friction, steps);
        double predictedX = initial.getX() * horizontalMultiplier;
        double predictedZ = initial.getZ() * horizontalMultiplier;
        double predictedY = initial.getY();
        // Gravity then air drag per tick
        for (int i = 0; i < steps; i++) {
            // Per step, 0.42 becomes (0.42 - 0.08) * 0.98 = 0.3332.
            predictedY = (predictedY - 0.08D) * 0.98F;
        }
        if (collidedHorizontally) {
            predictedX = 0.0D;
            predictedZ = 0.0D;
        }
        if (collidedVertically) {
            // A vertical collision cancels upward motion but keeps downward motion.
            predictedY = Math.min(0.0D, predictedY);
        }

        Vector predicted = new Vector(predictedX, predictedY, predictedZ);
        // Explosion is false whenever the fallback was used.
        return new Prediction(predicted, Math.hypot(predictedX, predictedZ), predictedY, entry != null && entry.explosion);
    }

    public record Prediction(Vector motion, double horizontal, double vertical, boolean explosion) {
    }
}
