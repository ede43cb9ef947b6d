package anticheat;

public class BlockFriction {

    /**
     * Outcome of a movement resolution: the final position, the collision flags and the
     * clipped movement per axis.
     */
    public static final class MovementResult {
        public final double x;
        public final double y;
        public final double z;
        public final boolean horizontalCollision;
        public final boolean verticalCollision;
        public final boolean onGround;
        public final boolean steppedUp;
        public final boolean headHit;
        public final double clippedX;
        public final double clippedY;
        public final double clippedZ;

        public MovementResult(double x, double y, double z, boolean horizontalCollision,
                              boolean verticalCollision, boolean onGround, boolean steppedUp,
                              boolean headHit, double clippedX, double clippedY, double clippedZ) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.horizontalCollision = horizontalCollision;
            this.verticalCollision = verticalCollision;
            this.onGround = onGround;
            this.steppedUp = steppedUp;
            this.headHit = headHit;
            this.clippedX = clippedX;
            this.clippedY = clippedY;
            this.clippedZ = clippedZ;
        }
    }

    public static volatile double stepUpMargin;
    public static volatile boolean strictResolution;
    public static volatile boolean multiOrderResolution;

    /**
     * Resolves a movement delta against the world's blocks.
     *
     * <p>The first pass resolves the axes in the order Y, X, Z. Unless strict resolution is
     * enabled, further axis orders are tried when the first result is ambiguous, and the best
     * scoring result is kept.
     *
     * @param world block accessor, or null to apply the movement unchanged
     * @param x previous root X
     * @param y previous root Y
     * @param z previous root Z
     * @param dx requested X movement
     * @param dy requested Y movement
     * @param dz requested Z movement
     * @param height player collision height
     * @param allowStep whether stepping up is allowed
     * @param stepMarginOverride positive override for this collision solve, or 0
     *                           to use the tunable default
     * @return resolved movement result
     */
    public static MovementResult resolveMovement(WorldCache world, double x, double y, double z,
                                                 double dx, double dy, double dz,
                                                 double height, boolean allowStep,
                                                 double stepMarginOverride) {
        if (world == null) {
            // With no world the move is applied as requested: all flags false and the clipped
            // values zero.
            return new MovementResult(x + dx, y + dy, z + dz, false, false, false, false, false, 0, 0, 0);
        }
        // A positive override wins; zero or a negative value falls back to the shared tunable,
        // which is read once here so the whole solve uses one margin.
        double activeStepUpMargin = stepMarginOverride > 0.0 ? stepMarginOverride : stepUpMargin;

        // A tiny but non-zero movement on every axis (each axis at most about 0.03).
        double pointThreeLimit = Double.longBitsToDouble(0x3f9eb858a181c567L);
        boolean pointThree = Math.abs(dx) <= pointThreeLimit
                && Math.abs(dy) <= pointThreeLimit
                && Math.abs(dz) <= pointThreeLimit
                && (Math.abs(dx) + Math.abs(dy) + Math.abs(dz)) > 1.0E-7;
        // Diagonal needs both horizontal axes non-zero, so only the X and Z order can matter; Y is
        // ignored.
        boolean diagonal = Math.abs(dx) > 1.0E-7 && Math.abs(dz) > 1.0E-7;

        // Axis orders are index triples: 0 = X, 1 = Y, 2 = Z.
        MovementResult result = moveWithCollision(world, x, y, z, dx, dy, dz, height, allowStep, new int[]{1, 0, 2}, activeStepUpMargin);
        // Strict resolution disables the extra orders even when multi-order resolution is on.
        if (!strictResolution && multiOrderResolution) {
            double bestScore = scoreCandidate(result, x, z, dx, dz);
            boolean ambiguous = result.horizontalCollision
                    || Math.abs(result.x - x - dx) > 1.0E-7
                    || Math.abs(result.z - z - dz) > 1.0E-7;
            if (diagonal && ambiguous) {
                MovementResult reversedResult = moveWithCollision(world, x, y, z, dx, dy, dz, height, allowStep, new int[]{1, 2, 0}, activeStepUpMargin);
                double reversedScore = scoreCandidate(reversedResult, x, z, dx, dz);
                // The 1.0E-9 margin means a candidate must strictly beat the kept result, so on a
                // tie the earlier order, Y-X-Z first, stays.
                if (reversedScore > bestScore + 1.0E-9) {
                    result = reversedResult;
                    bestScore = reversedScore;
                }
                // This is recomputed because the reversed order may have replaced the result,
                // which can settle the ambiguity.
                ambiguous = result.horizontalCollision
                        || Math.abs(result.x - x - dx) > 1.0E-7
                        || Math.abs(result.z - z - dz) > 1.0E-7;
            }
            if (pointThree && ambiguous) {
                // These four plus the two orders above cover all six permutations of the axes.
                // They are only tried for tiny movements.
                int[][] candidateOrders = new int[][]{
                    {0, 1, 2},
                    {0, 2, 1},
                    {2, 0, 1},
                    {2, 1, 0}
                };
                for (int[] order : candidateOrders) {
                    MovementResult candidate = moveWithCollision(world, x, y, z, dx, dy, dz, height, allowStep, order, activeStepUpMargin);
                    double score = scoreCandidate(candidate, x, z, dx, dz);
                    if (score > bestScore + 1.0E-9) {
                        result = candidate;
                        bestScore = score;
                    }
                }
            }
            return result;
        }
        return result;
    }

}
