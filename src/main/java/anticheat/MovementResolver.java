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
    
    public static MovementResult resolveMovementSeekingWalls(WorldCache world,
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
        
        // If the axis travelled the full probe (within 2*eps), nothing blocked it, so the extra is
        // removed. A blocked axis keeps its clamped position.
        if (Math.abs(deltaX - probeX) <= eps * 2.0) {
            resX -= xAdd;
            deltaX = resX - x;
        }
        if (Math.abs(deltaY - probeY) <= eps * 2.0) {
            resY -= yAdd;
            deltaY = resY - y;
        }
        if (Math.abs(deltaZ - probeZ) <= eps * 2.0) {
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
}
