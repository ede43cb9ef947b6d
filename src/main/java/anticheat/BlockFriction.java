package anticheat;

import com.alpha.ghostac.Main;

import java.nio.charset.StandardCharsets;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.configuration.file.FileConfiguration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.Slab;
import org.bukkit.block.data.type.Stairs;
import org.bukkit.util.BoundingBox;
import org.bukkit.Bukkit;
import java.util.Base64;

public class BlockFriction {
    private static double tuningFactor;
    private static double tuningBias;
    private static double tuningLimit;
    private static double tuningScale;
    private static double tuningOffset;
    public static volatile double stepUpMargin;
    /**
     * Read fresh on every call so tolerance changes from another thread apply at once; they widen
     * the horizontal box and the top-face tolerance.
     */
    /**
     * Both tolerances widen the searched region and the ground-contact check; volatile makes
     * updates visible to every thread.
     */
    public static volatile double horizontalEpsilon;
    public static volatile double verticalEpsilon;
    public static volatile boolean strictResolution;
    // STRICT Ground Detection Toggle
    // When true, ONLY detects ground if actually colliding with block (vertical collision + moving down)
    // When false (default), also accepts the ground probe at the final position
    public static volatile boolean strictGround;
    public static volatile boolean multiOrderResolution;
    private static double reserveZ;
    // Per-material cache indexed by ordinal: 0 = not computed, 1 = not blocking, 2 = blocking.
    // One entry per Material constant.
    private static final byte[] materialFlags;
    private static final String[] configKeys = {new String(xorDecode(""),
            StandardCharsets.UTF_8),
            new String(xorDecode(""), StandardCharsets.UTF_8),
            new String(xorDecode(""), StandardCharsets.UTF_8),
            new String(xorDecode(""), StandardCharsets.UTF_8),
            new String(xorDecode(""), StandardCharsets.UTF_8),
            new String(xorDecode(""), StandardCharsets.UTF_8),
            new String(xorDecode(""), StandardCharsets.UTF_8), new String(xorDecode(""), StandardCharsets.UTF_8),
            new String(xorDecode(""), StandardCharsets.UTF_8), new String(xorDecode(""), StandardCharsets.UTF_8),
            new String(xorDecode(""), StandardCharsets.UTF_8), new String(xorDecode(""), StandardCharsets.UTF_8),
            new String(xorDecode(""), StandardCharsets.UTF_8), new String(xorDecode(""), StandardCharsets.UTF_8),
            new String(xorDecode(""), StandardCharsets.UTF_8), new String(xorDecode(""), StandardCharsets.UTF_8),
            new String(xorDecode(""), StandardCharsets.UTF_8)};

    static {
        stepUpMargin = Double.longBitsToDouble(0xd92c317f239f8892L ^ 0xe6cf024c10acbba1L);
        horizontalEpsilon = Double.longBitsToDouble(0xaec12ff8edb7ed7aL ^ 0x915f97a90632f3c2L);
        verticalEpsilon = Double.longBitsToDouble(0x348c8e7d8bbc03c1L ^ 0xb12362c60391d79L);
        strictResolution = false;
        strictGround = false;
        multiOrderResolution = false;
        materialFlags = new byte[Material.values().length];
    }

    /**
     * Outcome of a movement resolution: the final position, the collision flags and the
     * clipped movement per axis.
     */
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
        public final double clippedX, clippedY, clippedZ;

        public MovementResult(double x, double y, double z, boolean h, boolean v, boolean g, boolean stepped, boolean headHit,
                              double cx, double cy, double cz) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.horizontalCollision = h;
            this.verticalCollision = v;
            this.onGround = g;
            this.steppedUp = stepped;
            this.headHit = headHit;
            this.clippedX = cx;
            this.clippedY = cy;
            this.clippedZ = cz;
        }
    }

    public static void configure(Main plugin) {
        if (plugin == null) {
            return;
        }
        FileConfiguration cfg = plugin.getConfig();
        String[] keys = configKeys;

        String key = keys[0];

        stepUpMargin = cfg.getDouble(key, Double.longBitsToDouble(0xa422fa6b2d9d04bL ^ 0x35a11c9581eae378L));
        cfg = plugin.getConfig();
        keys = configKeys;
        key = keys[1];
        horizontalEpsilon = cfg.getDouble(key, Double.longBitsToDouble(0x2b82940130689057L ^ 0x141c2c50dbed8eefL));
        cfg = plugin.getConfig();
        keys = configKeys;
        key = keys[2];
        verticalEpsilon = cfg.getDouble(key, Double.longBitsToDouble(0x35dcabba194c7ccaL ^ 0xa4213ebf2c96272L));
        boolean ek = plugin.getConfig().getBoolean(configKeys[3], false);
        strictResolution = ek;
        ek = plugin.getConfig().getBoolean(configKeys[4], false);
        strictGround = ek;
        ek = plugin.getConfig().getBoolean(configKeys[5], false);
        multiOrderResolution = ek;
    }

    public static boolean isValidStepUp(double deltaY) {
        double threshold = stepUpMargin + verticalEpsilon;
        if (deltaY <= threshold) {
            return true;
        }
        return false;
    }

    // --- World Border Utilities ---
    public static boolean isOutsideWorldBorder(World world, double x, double z) {
        if (world == null) {
            return false;
        }
        WorldBorder wb = world.getWorldBorder();
        if (wb == null) {
            return false;
        }
        Location center = wb.getCenter();
        double size = wb.getSize();
        double dBorderRadius = size / Double.longBitsToDouble(0x5fa950b139a11164L ^ 0x1fa950b139a11164L);
        dBorderRadius = dBorderRadius - 0.0;
        double xMinus = center.getX() - dBorderRadius;
        if (x < xMinus) {
            return true;
        }
        double xPlus = center.getX() + dBorderRadius;
        if (x > xPlus) {
            return true;
        }
        double centerZ = center.getZ();
        if (z < centerZ - dBorderRadius) {
            return true;
        }
        centerZ = center.getZ();
        if (z > centerZ + dBorderRadius) {
            return true;
        }
        return false;
    }

    public static double[] clipToWorldBorder(World world, double fromX, double fromZ, double dx, double dz) {
        if (world == null) {
            double[] blank = new double[2];
            blank[0] = dx;
            blank[1] = dz;
            return blank;
        }
        WorldBorder wb = world.getWorldBorder();
        double[] clipped = new double[2];
        if (wb == null) {
            clipped[0] = dx;
            clipped[1] = dz;
            return clipped;
        }
        Location center = wb.getCenter();
        double half = wb.getSize() / Double.longBitsToDouble(0x6881e538c4d9fa8cL ^ 0x2881e538c4d9fa8cL);
        double minX = center.getX() - half;
        double maxX = center.getX() + half;
        double minZ = center.getZ() - half;
        double maxZ = center.getZ() + half;
        double tx = fromX + dx;
        double tz = fromZ + dz;
        double fdx = dx;
        double fdz = dz;
        if (tx < minX) {
            fdx = minX - fromX;
        } else if (tx > maxX) {
            double overshootX = maxX - fromX;
            fdx = overshootX;
        }
        if (tz < minZ) {
            fdz = minZ - fromZ;
        } else if (tz > maxZ) {
            fdz = maxZ - fromZ;
        }
        double[] result = new double[2];
        result[0] = fdx;
        result[1] = fdz;
        return result;
    }

    // Resolves using the configured step-up margin.
    public static MovementResult resolveMovement(LayeredBlockView world, double startX, double startY, double startZ,
                                                 double dx, double dy, double dz,
                                                 double height, boolean allowStepUp) {
        return resolveMovement(world, startX, startY, startZ, dx, dy, dz, height, allowStepUp, stepUpMargin);
    }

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
    public static MovementResult resolveMovement(LayeredBlockView world, double x, double y, double z,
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
    private static MovementResult moveWithCollision(LayeredBlockView world, double x, double y, double z,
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
                    if (allowStep && isOnGround(world, x, y, z) && !stepped && remainingY <= 0.25) {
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
                            // still blocked horizontally if X motion was clipped
                            horizontal = Math.abs(dx - remainingX) > 1.0E-4;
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

    // Returns the lowest raised Y at which the move fits, or NaN when no step height works.
    private static double tryStepUp(LayeredBlockView world, double x, double y, double z,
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

    /**
     * Step heights to try, lowest first: for every solid block box beside or ahead of the player
     * (the box swept by targetDx/targetDz), how far its top lies above y, when that is more than
     * zero and at most maxUpStep. Each height appears once.
     */
    private static double[] collectStepHeights(LayeredBlockView world, double x, double y, double z,
            double targetDx, double targetDz, double height, double maxUpStep) {
        double minX = x - 0.3 + Math.min(0.0, targetDx);
        double maxX = x + 0.3 + Math.max(0.0, targetDx);
        double minZ = z - 0.3 + Math.min(0.0, targetDz);
        double maxZ = z + 0.3 + Math.max(0.0, targetDz);
        int bMinX = (int) Math.floor(minX), bMaxX = (int) Math.floor(maxX);
        // One layer below the feet too, for boxes taller than their block (fences, walls).
        int bMinY = (int) Math.floor(y) - 1, bMaxY = (int) Math.floor(y + maxUpStep);
        int bMinZ = (int) Math.floor(minZ), bMaxZ = (int) Math.floor(maxZ);
        List<Double> heights = new ArrayList<>();
        for (int bx = bMinX; bx <= bMaxX; bx++) {
            for (int by = bMinY; by <= bMaxY; by++) {
                for (int bz = bMinZ; bz <= bMaxZ; bz++) {
                    // The same blocks count as in collides.
                    int stateId = world.getBlockId(bx, by, bz);
                    if (stateId <= 0 || (!isBlockingMaterial(world.getBlockType(bx, by, bz)) && !BlockShapes.hasCollision(stateId))) {
                        continue;
                    }
                    if (BlockShapes.shape(stateId) == 7
                            || BlockShapes.shape(stateId) == 12) {
                        continue;
                    }
                    for (double[] box : BlockShapes.collisionBoxes(stateId, bx, by, bz)) {
                        if (maxX <= box[0] + 1.0E-7 || minX >= box[3] - 1.0E-7
                                || maxZ <= box[2] + 1.0E-7 || minZ >= box[5] - 1.0E-7) {
                            continue;
                        }
                        double rise = box[4] - y;
                        if (rise <= 1.0E-7 || rise > maxUpStep + 1.0E-7) {
                            continue;
                        }
                        boolean known = false;
                        for (double h : heights) {
                            if (Math.abs(h - rise) <= 1.0E-7) {
                                known = true;
                                break;
                            }
                        }
                        if (!known) {
                            heights.add(rise);
                        }
                    }
                }
            }
        }
        Collections.sort(heights);
        double[] result = new double[heights.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = heights.get(i);
        }
        return result;
    }

    // Single-axis sweeps of the player box, as MovementResolver clips them against the block boxes.
    private static double moveAlongX(LayeredBlockView world, double x, double y, double z, double dx, double height) {
        return MovementResolver.moveAlongX(world, x, y, z, dx, height);
    }

    private static double moveAlongY(LayeredBlockView world, double x, double y, double z, double dy, double height) {
        return MovementResolver.moveAlongY(world, x, y, z, dy, height);
    }

    private static double moveAlongZ(LayeredBlockView world, double x, double y, double z, double dz, double height) {
        return MovementResolver.moveAlongZ(world, x, y, z, dz, height);
    }

    /**
     * Returns true as soon as the box overlaps any solid block box. Scan order does not change the
     * result.
     */
    public static boolean collides(LayeredBlockView world, double x, double y, double z, double height) {
        // The player box - 0.6 wide, 'height' tall - positioned with its feet at y.
        double minX = x - 0.3;
        double maxX = x + 0.3;
        double minY = y;
        double maxY = y + height;
        double minZ = z - 0.3;
        double maxZ = z + 0.3;

        // Math.floor, not an int cast, so negative coordinates map to the right block. For x =
        // -0.2, minX = -0.5 floors to -1, while a cast would give 0.
        int bMinX = (int) Math.floor(minX);
        int bMaxX = (int) Math.floor(maxX);
        int bMinY = (int) Math.floor(minY);
        int bMaxY = (int) Math.floor(maxY);
        int bMinZ = (int) Math.floor(minZ);
        int bMaxZ = (int) Math.floor(maxZ);

        // Only blocks that have an actual collision shape can stop a player.
        for (int bx = bMinX; bx <= bMaxX; bx++) {
            for (int by = bMinY; by <= bMaxY; by++) {
                for (int bz = bMinZ; bz <= bMaxZ; bz++) {
                    int stateId = world.getBlockId(bx, by, bz);
                    Material type;
                    // Assigning type inside the condition is what makes it definitely assigned at
                    // the boxCollides call. It runs whenever stateId > 0.
                    if (stateId <= 0 || (!isBlockingMaterial(type = world.getBlockType(bx, by, bz)) && !BlockShapes.hasCollision(stateId))) {
                        continue;
                    }
                    // Shapes 7 and 12 never block movement here.
                    if (BlockShapes.shape(stateId) == 7
                            || BlockShapes.shape(stateId) == 12) {
                        continue;
                    }

                    if (boxCollides(stateId, type, bx, by, bz, minX, minY, minZ, maxX, maxY, maxZ)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static boolean boxCollides(int stateId, Material type, int bx, int by, int bz,
                                       double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        double[][] boxes = stateId > 0
                ? BlockShapes.collisionBoxes(stateId, bx, by, bz)
                : new double[][] { collisionBoxesFor(type, bx, by, bz) };

        for (double[] box : boxes) {
            double blockMinX = box[0];
            double blockMaxX = box[3];
            // The 1.0E-7 margin makes touching faces count as no overlap. For x = 10.7, maxX =
            // 11.0 reaches block column 11, but that box starts at 11.0, so it is skipped.
            if (maxX <= blockMinX + 1.0E-7 || minX >= blockMaxX - 1.0E-7) {
                continue;
            }

            double blockMinY = box[1];
            double blockMaxY = box[4];
            if (maxY <= blockMinY + 1.0E-7 || minY >= blockMaxY - 1.0E-7) {
                continue;
            }

            double blockMinZ = box[2];
            double blockMaxZ = box[5];
            if (maxZ <= blockMinZ + 1.0E-7 || minZ >= blockMaxZ - 1.0E-7) {
                continue;
            }
            return true;
        }
        return false;
    }

    private static double[] collisionBoxesFor(Material type, int bx, int by, int bz) {
        int stateId = BlockShapes.fromStateText(type, null);
        return BlockShapes.collisionBox(stateId, bx, by, bz);
    }

    // True when a box 0.3 wide on each side of (x, z) stands within verticalEpsilon of some block's top face.
    public static boolean isOnGround(World world, double x, double y, double z) {
        // Positions outside the world border count as grounded without scanning any blocks.
        if (BlockFriction.isOutsideWorldBorder(world, x, z)) return true;
        double minX = x - 0.3 - horizontalEpsilon;
        double maxX = x + 0.3 + horizontalEpsilon;
        double minZ = z - 0.3 - horizontalEpsilon;
        double maxZ = z + 0.3 + horizontalEpsilon;
        // Math.floor, not a cast alone, so negative coordinates round down, e.g. -0.2 gives block
        // -1.
        int bMinX = (int) Math.floor(minX);
        int bMaxX = (int) Math.floor(maxX);
        // With y = 64.0 and zero epsilon this scans blocks 63 to 64: the one underfoot and partial
        // blocks at foot level.
        int bMinY = (int) Math.floor(y - 0.1 - verticalEpsilon);
        int bMaxY = (int) Math.floor(y + 0.05 + verticalEpsilon);
        int bMinZ = (int) Math.floor(minZ);
        int bMaxZ = (int) Math.floor(maxZ);
        for (int bx = bMinX; bx <= bMaxX; bx++) {
            for (int by = bMinY; by <= bMaxY; by++) {
                for (int bz = bMinZ; bz <= bMaxZ; bz++) {
                    Block block = world.getBlockAt(bx, by, bz);
                    if (!BlockFriction.hasCollision(block)) continue;
                    for (BoundingBox bb : BlockFriction.getCollisionBoxes(block)) {
                        double bbTop = bb.getMaxY();
                        // A top more than epsilon above the feet is one the player is inside or
                        // below, not standing on.
                        if (y < bbTop - verticalEpsilon) continue;
                        if (y <= bbTop + verticalEpsilon
                                && maxX >= bb.getMinX() && minX <= bb.getMaxX()
                                && maxZ >= bb.getMinZ() && minZ <= bb.getMaxZ()) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    private static List<BoundingBox> getCollisionBoxes(Block block) {
        try {
            // Copied so the caller owns the list; an empty shape falls back to approximate bounds.
            List<BoundingBox> boxes = new ArrayList<>(block.getCollisionShape().getBoundingBoxes());
            if (!boxes.isEmpty()) {
                return boxes;
            }
        }
        catch (Throwable throwable) {
            // fall back to the approximated block bounds
        }
        return Collections.singletonList(BlockFriction.getBlockBounds(block));
    }

    private static BoundingBox getBlockBounds(Block block) {
        int bx = block.getX();
        int by = block.getY();
        int bz = block.getZ();
        try {
            BlockData blockData = block.getBlockData();
            if (blockData instanceof Slab) {
                Slab slab = (Slab)blockData;
                if (slab.getType() == Slab.Type.TOP) {
                    return new BoundingBox((double)bx, (double)by + 0.5, (double)bz, (double)bx + 1.0, (double)by + 1.0, (double)bz + 1.0);
                }
                if (slab.getType() == Slab.Type.DOUBLE) {
                    return new BoundingBox((double)bx, (double)by, (double)bz, (double)bx + 1.0, (double)by + 1.0, (double)bz + 1.0);
                }
                return new BoundingBox((double)bx, (double)by, (double)bz, (double)bx + 1.0, (double)by + 0.5, (double)bz + 1.0);
            }
            // Stairs are approximated as a full cube, so their top is by + 1.
            if (blockData instanceof Stairs) {
                return new BoundingBox((double)bx, (double)by, (double)bz, (double)bx + 1.0, (double)by + 1.0, (double)bz + 1.0);
            }
        }
        catch (Throwable e) {
        }
        Material type = block.getType();
        // The six values follow BoundingBox order: minX, minY, minZ, maxX, maxY, maxZ.
        double[] box = BlockFriction.collisionBoxesFor(type, bx, by, bz);
        return new BoundingBox(box[0], box[1], box[2], box[3], box[4], box[5]);
    }

/**
 * Server-side block collision and friction helpers.
 */
    /** Slipperiness of the block the player is standing on. */
    public static double getBlockSlipperiness(Material block) {
        // A null material falls back to 0.6 instead of failing.
        if (block == null) return 0.6;
        return Acceleration.slipperinessFor(block.name());
    }

    /** Whether the player rests on a supporting surface. */
    public static boolean isOnGround(LayeredBlockView world, double x, double y, double z) {
        World liveWorld = world != null ? Bukkit.getWorld(world.getWorldUid()) : null;
        // Positions outside the world border count as grounded, so no blocks are scanned for them.
        if (isOutsideWorldBorder(liveWorld, x, z)) return true;

        double minX = x - Double.longBitsToDouble(0x340af4bdd4dfec1cL ^ 0xbd9c78ee7ecdf2fL) - horizontalEpsilon;
        double maxX = x + Double.longBitsToDouble(0x1f2b8eaabb34d528L ^ 0x20f8bd998807e61bL) + horizontalEpsilon;
        double minZ = z - Double.longBitsToDouble(0x9f794098d8abc4ceL ^ 0xa0aa73abeb98f7fdL) - horizontalEpsilon;
        double maxZ = z + Double.longBitsToDouble(0x66716c93b3e9856eL ^ 0x59a25fa080dab65dL) + horizontalEpsilon;

        // Math.floor rather than a plain cast keeps negative coordinates in the right block: -0.3
        // floors to -1, while (int) gives 0.
        int bMinX = (int) Math.floor(minX), bMaxX = (int) Math.floor(maxX);
        int bMinY = (int) Math.floor(y - Double.longBitsToDouble(0x1c4ba4be7980417L ^ 0x3e7d23d27e019d8dL) - verticalEpsilon);
        int bMaxY = (int) Math.floor(y + Double.longBitsToDouble(0xbb6763dba353fd77L ^ 0x84cefa423aca64edL) + verticalEpsilon);
        int bMinZ = (int) Math.floor(minZ), bMaxZ = (int) Math.floor(maxZ);

        for (int bx = bMinX; bx <= bMaxX; bx++) {
            for (int by = bMinY; by <= bMaxY; by++) {
                for (int bz = bMinZ; bz <= bMaxZ; bz++) {
                    int packed = world.getBlockId(bx, by, bz);
                    Material type = world.getBlockType(bx, by, bz);
                    // Blocks are skipped only when neither the material nor the packed id reports
                    // a collision.
                    if (!isBlockingMaterial(type) && !BlockShapes.hasCollision(packed)) continue;
                    if (BlockShapes.shape(packed) == 7
                            || BlockShapes.shape(packed) == 12) continue;
                    // Positive packed ids use their own shape boxes; anything else falls back to
                    // one box built from the material.
                    double[][] boxes = packed > 0
                            ? BlockShapes.collisionBoxes(packed, bx, by, bz)
                            : new double[][] { collisionBoxesFor(type, bx, by, bz) };
                    for (double[] box : boxes) {
                        // Only count boxes whose top lies at the player's feet as ground.
                        double boxTop = box[4];
                        // Box layout is min x, y, z then max x, y, z, so index 4 is the top.
                        if (y >= boxTop - verticalEpsilon && y <= boxTop + verticalEpsilon) {
                            // Bounds are inclusive, so merely touching an edge counts as support.
                            if (maxX >= box[0] && minX <= box[3] && maxZ >= box[2] && minZ <= box[5]) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    public static boolean isPathClear(World world, double startX, double startY, double startZ,
                                       double endX, double endY, double endZ, double height) {
        double dx = endX - startX, dy = endY - startY, dz = endZ - startZ;
        double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (distance < Double.longBitsToDouble(0xa3a4f7c1fa4a5a9aL ^ 0x9c1d6e5863d3c300L)) return true;

        // Adding 1 guarantees at least one interval, and the inclusive loop samples both
        // endpoints.
        int steps = (int) (distance / Double.longBitsToDouble(0xc955e33a4ca90dfaL ^ 0xf685e33a4ca90dfaL)) + 1;
        int hSteps = (int) (height / Double.longBitsToDouble(0xbed0f856ed24139bL ^ 0x810c349a21e8df56L)) + 1;

        for (int i = 0; i <= steps; i++) {
            double t = steps == 0 ? 0 : (double) i / steps;
            double px = startX + dx * t, py = startY + dy * t, pz = startZ + dz * t;
            for (int j = 0; j <= hSteps; j++) {
                double ht = hSteps == 0 ? 0 : (double) j / hSteps;
                Block block = world.getBlockAt((int) Math.floor(px),
                        (int) Math.floor(py + height * ht), (int) Math.floor(pz));
                if (hasCollision(block)) return false;
            }
        }
        return true;
    }

    public static boolean isPathClear(LayeredBlockView world, double x1, double y1, double z1, double x2, double y2, double z2, double height) {
        double dx = x2 - x1;
        double dy = y2 - y1;
        double dz = z2 - z1;
        double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);

        // Very short moves count as clear without reading any block, even when the start point is
        // inside one.
        if (distance < Double.longBitsToDouble(0x3fb999999999999aL)) return true;

        // The loop is inclusive, so both endpoints are sampled. At three spacings of distance,
        // steps is 4, giving 5 samples.
        int steps = (int) (distance / Double.longBitsToDouble(0x3fd0000000000000L)) + 1;

        int heightSteps = (int) (height / Double.longBitsToDouble(0x3fdccccccccccccdL)) + 1;

        for (int i = 0; i <= steps; i++) {
            double t = steps == 0 ? 0 : (double) i / steps;
            double px = x1 + dx * t;
            double py = y1 + dy * t;
            double pz = z1 + dz * t;

            // Samples run from feet (fraction 0) up to exactly head height (fraction 1).
            for (int h = 0; h <= heightSteps; h++) {
                double hFraction = heightSteps == 0 ? 0 : (double) h / heightSteps;
                int bx = (int) Math.floor(px);
                int by = (int) Math.floor(py + height * hFraction);
                int bz = (int) Math.floor(pz);

                Material type = world.getBlockType(bx, by, bz);
                if (isBlockingMaterial(type)) {
                    return false;
                }
            }
        }

        return true;
    }

    public static double getPlayerHeight(boolean sneaking, boolean swimming) {
        return getPlayerHeight(sneaking, swimming, false);
    }

    public static double getPlayerHeight(boolean sneaking, boolean swimming, boolean compactPose) {
        // Swimming or a compact pose wins over sneaking.
        if (swimming || compactPose) return Double.longBitsToDouble(0x3fe3333333333333L);
        if (sneaking) return Double.longBitsToDouble(0x3ff8000000000000L);
        return Double.longBitsToDouble(0x3ffccccccccccccdL);
    }

    private static boolean hasCollision(Block block) {
        try {
            return !block.getCollisionShape().getBoundingBoxes().isEmpty();
        } catch (Throwable ignored) {
            return isBlockingMaterial(block.getType());
        }
    }

    private static boolean isBlockingMaterial(Material type) {
        if (type == null) return false;
        int id = type.ordinal();
        // Unsynchronized, but every caller computes the same result for a material, so a repeated
        // write stores the same flag.
        byte flag = materialFlags[id];
        if (flag != 0) return flag == 2;
        boolean result = computeBlocking(type);
        materialFlags[id] = (byte) (result ? 2 : 1);
        return result;
    }

    private static boolean computeBlocking(Material type) {
        if (type == Material.AIR || type == Material.WATER || type == Material.LAVA) return false;
        String name = type.name();
        // A name matching configKeys[7] counts only if it lacks configKeys[8].
        return name.contains(configKeys[6])
                || (name.contains(configKeys[7]) && !name.contains(configKeys[8]))
                || name.contains(configKeys[9])
                || name.contains(configKeys[10])
                || name.contains(configKeys[11])
                || name.contains(configKeys[12])
                || name.contains(configKeys[13])
                || name.contains(configKeys[14])
                || name.contains(configKeys[15])
                || name.contains(configKeys[16])
                || type.isSolid();
    }

    public static double stepHeightFor(PhysicsMode mode) {
        return EntityDimensions.forPhysics(mode).stepHeight;
    }

    public static double widthFor(PhysicsMode mode) {
        return EntityDimensions.forPhysics(mode).width;
    }

    /**
     * The key comes from a fixed-seed generator whose int arithmetic wraps, so every call rebuilds
     * the same 16 bytes and reuses them every 16 bytes of data.
     */
    private static byte[] xorDecode(String encoded) {
        byte[] data = Base64.getDecoder().decode(encoded);
        byte[] key = new byte[16];
        int rng = 667801943;
        for (int i = 0; i < 16; i++) {
            rng = rng * 1103515245 + 12345;
            key[i] = (byte) (rng >>> 24);
        }
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (data[i] ^ key[i % 16]);
        }
        return data;
    }
}
