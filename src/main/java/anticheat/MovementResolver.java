package anticheat;

public class MovementResolver {
    
    public static final class MovementResult {
        public final double x, y, z;
        public final boolean horizontalCollision;
        public final boolean verticalCollision;
        public final boolean onGround;
        public final boolean steppedUp;
        public final boolean headHit;
        public final double clippedX, clippedY, clippedZ;
        
        public MovementResult(double x, double y, double z, 
                             boolean horizontalCollision, boolean verticalCollision,
                             boolean onGround, boolean steppedUp, boolean headHit,
                             double clippedX, double clippedY, double clippedZ) {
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
    
    public static MovementResult resolveMovementSeekingWalls(LayeredBlockView world,
                                                             double x, double y, double z,
                                                             double dx, double dy, double dz,
                                                             double height, boolean allowStep) {
        if (world == null) {
            return resolveMovement(null, x, y, z, dx, dy, dz, height, allowStep);
        }
        
        // Probe slightly past the requested motion so touching walls and floors register,
        // then take the probe back off on axes where it was not blocked.
        double eps = 1.0e-7;
        double xAdd = Math.signum(dx) * eps;
        // Y always gets a probe, downward when dy is zero, so a player standing still still
        // touches the floor below.
        double yAdd = dy > 0 ? eps : -eps;
        double zAdd = Math.signum(dz) * eps;
        // Horizontal motion no larger than eps gets no probe, so it cannot report a wall it never
        // moved toward.
        if (Math.abs(dx) <= eps) xAdd = 0.0;
        if (Math.abs(dz) <= eps) zAdd = 0.0;
        double probeX = dx + xAdd;
        double probeY = dy + yAdd;
        double probeZ = dz + zAdd;
        
        MovementResult test = resolveMovement(world, x, y, z, probeX, probeY, probeZ, height, allowStep);
        
        double resX = test.x;
        double resY = test.y;
        double resZ = test.z;
        double deltaX = resX - x;
        double deltaY = resY - y;
        double deltaZ = resZ - z;
        
        // If the axis travelled the full probe (within eps/2), nothing blocked it, so the extra is
        // removed. A blocked axis keeps its clamped position.
        if (Math.abs(deltaX - probeX) <= eps * 0.5) {
            resX -= xAdd;
            deltaX = resX - x;
        }
        if (Math.abs(deltaY - probeY) <= eps * 0.5) {
            resY -= yAdd;
            deltaY = resY - y;
        }
        if (Math.abs(deltaZ - probeZ) <= eps * 0.5) {
            resZ -= zAdd;
            deltaZ = resZ - z;
        }
        
        boolean horizontalCollision = Math.abs(deltaX - dx) > eps || Math.abs(deltaZ - dz) > eps;
        boolean verticalCollision = Math.abs(deltaY - dy) > eps;
        boolean headHit = verticalCollision && dy > 0 && deltaY < dy - eps;
        // Downward motion that was cut short also counts as landing, even if the resolver did not
        // report ground.
        boolean onGround = test.onGround || (verticalCollision && dy < 0);
        
        // Clipped values are requested minus achieved motion: dx=0.5 reaching 0.3 gives
        // clippedX=0.2.
        return new MovementResult(resX, resY, resZ, horizontalCollision, verticalCollision, onGround,
            test.steppedUp, headHit, dx - deltaX, dy - deltaY, dz - deltaZ);
    }

    private static final double COLLISION_EPSILON = 1.0E-7;

    /**
     * Resolves a movement delta against the world's blocks the way BlockFriction does (axis
     * orders, step-up, ground), reported as this class's result. A null world applies the move
     * unchanged.
     */
    public static MovementResult resolveMovement(LayeredBlockView world, double x, double y, double z,
                                                 double dx, double dy, double dz,
                                                 double height, boolean allowStep) {
        BlockFriction.MovementResult r = BlockFriction.resolveMovement(world, x, y, z, dx, dy, dz, height, allowStep);
        return new MovementResult(r.x, r.y, r.z, r.horizontalCollision, r.verticalCollision, r.onGround,
            r.steppedUp, r.headHit, r.clippedX, r.clippedY, r.clippedZ);
    }

    /** True when a player box 0.6 wide and height tall with its feet at (x, y, z) overlaps a solid block box. */
    public static boolean collides(LayeredBlockView world, double x, double y, double z, double height) {
        return BlockFriction.collides(world, x, y, z, height);
    }

    /**
     * How far the player box (0.6 wide, height tall, feet at px, py, pz) can move along one axis
     * (0 = X, 1 = Y, anything else = Z) before a block box stops it; the move on that axis is
     * dx, dy or dz. Each block box in the swept region may only shorten the move.
     */
    private static double clipMovement(WorldView world, double px, double py, double pz,
                                       double dx, double dy, double dz, double height, int axis) {
        double move = axis == 0 ? dx : axis == 1 ? dy : dz;
        if (world == null || Math.abs(move) < COLLISION_EPSILON) {
            return move;
        }
        double pMinX = px - 0.3, pMaxX = px + 0.3;
        double pMinY = py, pMaxY = py + height;
        double pMinZ = pz - 0.3, pMaxZ = pz + 0.3;
        // The scanned region is the box stretched by the move on its axis.
        double sMinX = pMinX + Math.min(0.0, dx), sMaxX = pMaxX + Math.max(0.0, dx);
        double sMinY = pMinY + Math.min(0.0, dy), sMaxY = pMaxY + Math.max(0.0, dy);
        double sMinZ = pMinZ + Math.min(0.0, dz), sMaxZ = pMaxZ + Math.max(0.0, dz);
        int bMinX = (int) Math.floor(sMinX - COLLISION_EPSILON), bMaxX = (int) Math.floor(sMaxX + COLLISION_EPSILON);
        // One layer lower as well: fences and walls reach half a block into the cell above them.
        int bMinY = (int) Math.floor(sMinY - COLLISION_EPSILON) - 1, bMaxY = (int) Math.floor(sMaxY + COLLISION_EPSILON);
        int bMinZ = (int) Math.floor(sMinZ - COLLISION_EPSILON), bMaxZ = (int) Math.floor(sMaxZ + COLLISION_EPSILON);
        for (int bx = bMinX; bx <= bMaxX; bx++) {
            for (int by = bMinY; by <= bMaxY; by++) {
                for (int bz = bMinZ; bz <= bMaxZ; bz++) {
                    int packed = world.getBlockId(bx, by, bz);
                    if (packed <= 0) continue;
                    // Cobweb-like and bubble shapes never stop movement; the rest stop it when
                    // their shape has a collision or the block is solid.
                    int shape = BlockShapes.shape(packed);
                    if (shape == 7 || shape == 12) continue;
                    if (!BlockShapes.hasCollision(packed) && !world.isSolid(bx, by, bz)) continue;
                    for (double[] b : BlockShapes.collisionBoxes(packed, bx, by, bz)) {
                        move = clipAxis(pMinX, pMaxX, pMinY, pMaxY, pMinZ, pMaxZ,
                            b[0], b[3], b[1], b[4], b[2], b[5], axis, move);
                    }
                }
            }
        }
        return move;
    }

    static double moveAlongX(WorldView world, double px, double py, double pz, double dx, double height) {
        double offset = clipMovement(world, px, py, pz, dx, 0, 0, height, 0);

        return px + offset;
    }

    static double moveAlongZ(WorldView world, double px, double py, double pz, double dz, double height) {
        double offset = clipMovement(world, px, py, pz, 0, 0, dz, height, 2);

        return pz + offset;
    }

    static double moveAlongY(WorldView world, double px, double py, double pz, double dy, double height) {
        double offset = clipMovement(world, px, py, pz, 0, dy, 0, height, 1);

        return py + offset;
    }

    // Limits a move along one axis (0 = X, 1 = Y, anything else = Z) so the player box stops at the block box.
    public static double clipAxis(
            double pMinX, double pMaxX, double pMinY, double pMaxY, double pMinZ, double pMaxZ,
            double bMinX, double bMaxX, double bMinY, double bMaxY, double bMinZ, double bMaxZ,
            int axis, double move) {
        if (axis == 0) {
            if (!(pMaxY <= bMinY || pMinY >= bMaxY) && !(pMaxZ <= bMinZ || pMinZ >= bMaxZ)) {
                // Only a box whose max face is at or behind the block's min face (within 1e-7) is
                // clipped; one already sunk deeper keeps its full move. Example: pMaxX 0.7, bMinX
                // 1.0, move 0.5 returns 0.3.
                if (move > 0.0 && pMaxX <= bMinX + COLLISION_EPSILON) {
                    // Inside the epsilon this is slightly negative, pulling the box back onto the
                    // face.
                    double allowed = bMinX - pMaxX;
                    if (allowed < move) return allowed;
                } else if (move < 0.0 && pMinX >= bMaxX - COLLISION_EPSILON) {
                    double allowed = bMaxX - pMinX;
                    if (allowed > move) return allowed;
                }
            }
            return move;
        } else if (axis == 1) {
            // Faces that only touch don't count as overlap, so sliding along a block's side isn't
            // stopped.
            if (pMaxX <= bMinX || pMinX >= bMaxX) return move;
            if (pMaxZ <= bMinZ || pMinZ >= bMaxZ) return move;

            if (move > 0.0 && pMaxY <= bMinY + COLLISION_EPSILON) {
                double allowed = bMinY - pMaxY;
                if (allowed < move) return allowed;
            } else if (move < 0.0 && pMinY >= bMaxY - COLLISION_EPSILON) {
                double allowed = bMaxY - pMinY;
                if (allowed > move) return allowed;
            }
            return move;
        } else {
            if (pMaxX <= bMinX || pMinX >= bMaxX) return move;
            if (pMaxY <= bMinY || pMinY >= bMaxY) return move;

            if (move > 0.0 && pMaxZ <= bMinZ + COLLISION_EPSILON) {
                double allowed = bMinZ - pMaxZ;
                if (allowed < move) return allowed;
            } else if (move < 0.0 && pMinZ >= bMaxZ - COLLISION_EPSILON) {
                double allowed = bMaxZ - pMinZ;
                if (allowed > move) return allowed;
            }
        }
        return move;
    }
}
