package anticheat;

public class BlockFriction {
    // STRICT Ground Detection Toggle
    // When true, ONLY detects ground if actually colliding with block (vertical collision + moving down)
    // When false (default), also accepts the ground probe at the final position
    public static volatile boolean strictGround;

    /**
     * 移动碰撞结果
     */
    public static final class MovementResult {
        public final double x, y, z;
        public final boolean horizontalCollision;
        public final boolean verticalCollision;
        public final boolean onGround;
        public final boolean steppedUp;
        public final boolean headHit;

        // Axis movement clipping (the amount of motion that was clipped out by AABB collisions)
        // NOTE: These are signed deltas: intended motion minus collision-limited motion.
        public final double clippedX;
        public final double clippedY;
        public final double clippedZ;

        public MovementResult(double x, double y, double z, boolean hCol, boolean vCol,
                            boolean onGround, boolean steppedUp, boolean headHit,
                            double clippedX, double clippedY, double clippedZ) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.horizontalCollision = hCol;
            this.verticalCollision = vCol;
            this.onGround = onGround;
            this.steppedUp = steppedUp;
            this.headHit = headHit;
            this.clippedX = clippedX;
            this.clippedY = clippedY;
            this.clippedZ = clippedZ;
        }

    }

    // ========== Internal Helper Methods ==========

    /**
     * 计算候选位置评分
     */
    private static double scoreCandidate(MovementResult result, double startX, double startZ,
                                         double dx, double dz) {
        // A missing candidate scores -1, below any candidate with zero or positive progress.
        if (result == null) return -1.0;
        // Score is the actual displacement projected onto the intended direction, so a candidate
        // that got further along the requested motion ranks higher. For example, with dx=0.3 and
        // dz=0, moving 0.3 on X scores 0.09, or 0.14 if it stepped up.
        double horizontal = (result.x - startX) * dx + (result.z - startZ) * dz;
        if (result.steppedUp) {
            horizontal += 0.05; // 优先向上走
        }
        return horizontal;
    }

    /**
     * Predict full movement with AABB collision, resolving the axes in the given order
     * (0 = X, 1 = Y, 2 = Z) and optionally stepping up onto obstacles.
     */
    private static MovementResult simulateMovement(WorldCache world, double x, double y, double z,
                                                   double dx, double dy, double dz, double height,
                                                   boolean allowStep, int[] order, double activeStep) {
        double remainingX = dx;
        double remainingY = dy;
        double remainingZ = dz;
        boolean horizontal = false;
        boolean vertical = false;
        boolean stepped = false;
        boolean headHit = false;

        // Axis order matters because each step starts from the position the earlier axes left.
        // Whether Y comes first decides the height at which ground and step-up are checked.
        for (int axis : order) {
            // Motion under 1.0E-7 is treated as none, so that axis is skipped and its clipped
            // amount stays 0.
            if (axis == 1 && Math.abs(remainingY) > 1.0E-7) {
                double newY = moveAlongY(world, x, y, z, remainingY, height);
                if (Math.abs(newY - (y + remainingY)) > 1.0E-7) {
                    vertical = true;
                    if (remainingY > 0.0) {
                        headHit = true;
                    }
                }
                // From here on, the remaining variable holds the displacement actually applied on
                // this axis, not what is still pending.
                remainingY = newY - y;
                y = newY;
                continue;
            }
            if (axis == 0 && Math.abs(remainingX) > 1.0E-7) {
                double newX = moveAlongX(world, x, y, z, remainingX, height);
                if (Math.abs(newX - (x + remainingX)) > 1.0E-7) {
                    horizontal = true;
                    // Step-up is tried only from ground at the pre-move position, and only while
                    // upward motion is at most 0.25.
                    if (allowStep && isOnGround(world, x, y, z) && remainingY <= 0.25) {
                        double stepResult = tryStepUp(world, x, y, z, remainingX, 0.0, height, activeStep);
                        if (!Double.isNaN(stepResult)) {
                            y = stepResult;
                            newX = x + remainingX;
                            stepped = true;
                            // After a successful step the full X motion is applied, so X no longer
                            // counts as blocked.
                            horizontal = false;
                        }
                    }
                }
                remainingX = newX - x;
                x = newX;
                continue;
            }
            if (axis == 2 && Math.abs(remainingZ) > 1.0E-7) {
                double newZ = moveAlongZ(world, x, y, z, remainingZ, height);
                if (Math.abs(newZ - (z + remainingZ)) > 1.0E-7) {
                    horizontal = true;
                    // Only one step-up is allowed per simulation.
                    if (allowStep && isOnGround(world, x, y, z) && !stepped && remainingY <= 0.25) {
                        double stepResult = tryStepUp(world, x, y, z, 0.0, remainingZ, height, activeStep);
                        if (!Double.isNaN(stepResult)) {
                            y = stepResult;
                            newZ = z + remainingZ;
                            stepped = true;
                            // still blocked horizontally if X motion remains
                            horizontal = Math.abs(remainingX) > 1.0E-4;
                        }
                    }
                }
                remainingZ = newZ - z;
                z = newZ;
            }
        }

        boolean grounded;
        if (strictGround) {
            // In strict mode, ground comes only from a downward move that collided during this
            // call.
            grounded = vertical && dy < 0.0;
        } else {
            grounded = isOnGround(world, x, y, z) || (vertical && dy < 0.0);
        }

        // For example, dx=0.5 with 0.2 actually moved gives clippedX=0.3.
        double clippedX = dx - remainingX;
        double clippedY = dy - remainingY;
        double clippedZ = dz - remainingZ;
        return new MovementResult(x, y, z, horizontal, vertical, grounded, stepped, headHit,
                clippedX, clippedY, clippedZ);
    }
}
