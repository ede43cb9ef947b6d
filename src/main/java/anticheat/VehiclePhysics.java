package anticheat;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Powerable;
import org.bukkit.entity.Entity;

/**
 * One tick of minecart-style vehicle motion, on a rail or off it.
 *
 * The velocity handed in is the vehicle's last movement; the tick applies what happened after
 * that move (rail drag, or air drag off the rails), then gravity, the rail slope and booster, or
 * the off-rail speed cap and ground slowdown, and returns the movement of this tick.
 */
public final class VehiclePhysics {

    private static final double GRAVITY = 0.04;
    /** Highest speed along each axis, 8 blocks a second. */
    private static final double MAX_SPEED = 0.4;
    /** Downhill pull on a sloped rail, per tick. */
    private static final double SLOPE_PULL = 0.0078125;
    private static final double BOOST = 0.06;
    private static final double DRAG_RIDDEN = 0.997;
    private static final double DRAG_EMPTY = 0.96;
    private static final double AIR_DRAG = 0.95;
    private static final double GROUND_SLOWDOWN = 0.5;

    /** The rail piece under a vehicle: its direction, which end rises, and any booster state. */
    public static final class Rail {
        /** No rail under the vehicle. */
        public static final Rail NONE = new Rail(false, 0, 0, 0, 0, false, false);

        public final boolean present;
        /** Unit direction along a straight or sloped piece; 0, 0 on curves. */
        public final double dirX;
        public final double dirZ;
        /** Unit direction towards the higher end of a sloped piece; 0, 0 when flat. */
        public final double riseX;
        public final double riseZ;
        /** A powered rail: it boosts while active and brakes while not. */
        public final boolean powered;
        public final boolean active;

        private Rail(boolean present, double dirX, double dirZ, double riseX, double riseZ,
                     boolean powered, boolean active) {
            this.present = present;
            this.dirX = dirX;
            this.dirZ = dirZ;
            this.riseX = riseX;
            this.riseZ = riseZ;
            this.powered = powered;
            this.active = active;
        }
    }

    private VehiclePhysics() {
    }

    /**
     * The rail in the vehicle's block, or in the block below it as a cart on a slope sits half
     * above its rail. Unloaded chunks and non-rail blocks give Rail.NONE.
     */
    public static Rail railUnder(Entity vehicle) {
        if (vehicle == null) {
            return Rail.NONE;
        }
        Location loc = vehicle.getLocation();
        World world = loc.getWorld();
        if (world == null) {
            return Rail.NONE;
        }
        int bx = loc.getBlockX();
        int by = loc.getBlockY();
        int bz = loc.getBlockZ();
        if (!world.isChunkLoaded(bx >> 4, bz >> 4)) {
            return Rail.NONE;
        }
        Rail rail = railAt(world.getBlockAt(bx, by, bz));
        return rail.present ? rail : railAt(world.getBlockAt(bx, by - 1, bz));
    }

    private static Rail railAt(Block block) {
        BlockData blockData = block.getBlockData();
        if (!(blockData instanceof org.bukkit.block.data.Rail)) {
            return Rail.NONE;
        }
        boolean powered = block.getType() == Material.POWERED_RAIL;
        boolean active = powered && blockData instanceof Powerable && ((Powerable) blockData).isPowered();
        switch (((org.bukkit.block.data.Rail) blockData).getShape()) {
            case NORTH_SOUTH:
                return new Rail(true, 0, 1, 0, 0, powered, active);
            case EAST_WEST:
                return new Rail(true, 1, 0, 0, 0, powered, active);
            case ASCENDING_EAST:
                return new Rail(true, 1, 0, 1, 0, powered, active);
            case ASCENDING_WEST:
                return new Rail(true, 1, 0, -1, 0, powered, active);
            case ASCENDING_NORTH:
                return new Rail(true, 0, 1, 0, -1, powered, active);
            case ASCENDING_SOUTH:
                return new Rail(true, 0, 1, 0, 1, powered, active);
            default:
                // Curves turn the cart by where it enters, which a single block cannot tell.
                return new Rail(true, 0, 0, 0, 0, powered, active);
        }
    }

    /**
     * Returns this tick's movement {x, y, z}. {@code empty} is true for a cart without a rider,
     * which loses more speed along the rails.
     */
    public static double[] tick(double vx, double vy, double vz, boolean onGround, PhysicsMode physics,
                                Rail rail, boolean empty) {
        if (physics == null) {
            physics = PhysicsMode.MODERN;
        }
        if (rail == null) {
            rail = Rail.NONE;
        }
        double nx;
        double ny;
        double nz;
        if (rail.present) {
            double drag = empty ? DRAG_EMPTY : DRAG_RIDDEN;
            nx = vx * drag;
            nz = vz * drag;
            // A sloped rail pulls the cart towards its lower end.
            nx -= rail.riseX * SLOPE_PULL;
            nz -= rail.riseZ * SLOPE_PULL;
            if (rail.dirX != 0 || rail.dirZ != 0) {
                // The track turns all horizontal speed into speed along the track, keeping the
                // sense the cart was already moving in.
                double speed = Math.hypot(nx, nz);
                double along = nx * rail.dirX + nz * rail.dirZ;
                double signed = along < 0 ? -speed : speed;
                nx = signed * rail.dirX;
                nz = signed * rail.dirZ;
            }
            if (rail.powered) {
                double speed = Math.hypot(nx, nz);
                if (rail.active) {
                    if (speed > 0.01) {
                        nx += nx / speed * BOOST;
                        nz += nz / speed * BOOST;
                    }
                } else if (speed < 0.03) {
                    nx = 0;
                    nz = 0;
                } else {
                    nx *= 0.5;
                    nz *= 0.5;
                }
            }
            nx = clamp(nx);
            nz = clamp(nz);
            // On a slope the cart climbs one block per block it moves towards the higher end.
            ny = nx * rail.riseX + nz * rail.riseZ;
        } else {
            double drag = onGround ? 1.0 : AIR_DRAG;
            nx = clamp(vx * drag);
            nz = clamp(vz * drag);
            ny = vy * drag - GRAVITY;
            if (onGround) {
                nx *= GROUND_SLOWDOWN;
                nz *= GROUND_SLOWDOWN;
                // The ground stops a falling cart.
                ny = Math.max(0.0, ny);
            }
        }
        return new double[]{physics.clampMin(nx), physics.clampMin(ny), physics.clampMin(nz)};
    }

    private static double clamp(double v) {
        return Math.max(-MAX_SPEED, Math.min(MAX_SPEED, v));
    }
}
