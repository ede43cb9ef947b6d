package anticheat;

public class BlockFriction {

    // Returns the lowest raised Y at which the move fits, or NaN when no step height works.
    private static double findStepUpY(WorldCache world, double x, double y, double z,
            double targetDx, double targetDz, double height, double maxUpStep) {
        double[] prioritized = collectStepHeights(world, x, y, z, targetDx, targetDz, height, maxUpStep);

        // The first height that fits is returned, so the order from collectStepHeights decides
        // which height wins, not its size.
        for (double stepHeight : prioritized) {
            double candidateY = y + stepHeight;
            if (collides(world, x, candidateY, z, height))
                continue;

            double resolvedX = x + targetDx;
            double resolvedZ = z + targetDz;

            if (Math.abs(targetDx) > 1.0E-7) {
                resolvedX = moveAlongX(world, x, candidateY, z, targetDx, height);
                // If the sweep was cut short by more than 1.0E-7, the full X move does not fit at
                // this height.
                if (Math.abs(resolvedX - (x + targetDx)) > 1.0E-7)
                    continue;
            }

            if (Math.abs(targetDz) > 1.0E-7) {
                // Z is swept from the already-moved X, so X is resolved before Z.
                resolvedZ = moveAlongZ(world, resolvedX, candidateY, z, targetDz, height);
                if (Math.abs(resolvedZ - (z + targetDz)) > 1.0E-7)
                    continue;
            }

            // Checks the final combined position as well as each axis sweep.
            if (collides(world, resolvedX, candidateY, resolvedZ, height))
                continue;

            return candidateY;
        }

        // Fall back to scanning step heights in 1/16 block increments.
        for (double s = 0.0625; s <= maxUpStep + 1.0E-6; s += 0.0625) {
            // The 1.0E-6 slack keeps maxUpStep itself reachable despite rounding; 0.5 gives eight
            // tries.
            double candidateY = y + s;
            if (collides(world, x, candidateY, z, height))
                continue;

            double resolvedX = x + targetDx;
            double resolvedZ = z + targetDz;

            if (Math.abs(targetDx) > 1.0E-7) {
                resolvedX = moveAlongX(world, x, candidateY, z, targetDx, height);
                if (Math.abs(resolvedX - (x + targetDx)) > 1.0E-7)
                    continue;
            }

            if (Math.abs(targetDz) > 1.0E-7) {
                resolvedZ = moveAlongZ(world, resolvedX, candidateY, z, targetDz, height);
                if (Math.abs(resolvedZ - (z + targetDz)) > 1.0E-7)
                    continue;
            }

            if (collides(world, resolvedX, candidateY, resolvedZ, height))
                continue;

            return candidateY;
        }

        return Double.NaN;
    }

}
