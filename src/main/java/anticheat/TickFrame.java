/*
 * Pairs a tick number with a location, sneak flag and ping, and linearly interpolates position
 * between two frames.
 */
package anticheat;

import org.bukkit.Location;

public final class TickFrame {
    public final int tick;
    public final Location location;
    public final boolean sneaking;
    public final int ping;

    public TickFrame(int tick, Location location, boolean sneaking, int ping) {
        this.tick = tick;
        this.location = location;
        this.sneaking = sneaking;
        this.ping = ping;
    }

    /**
     * Interpolates each axis by alpha, e.g. x from 10 to 20 at alpha 0.25 gives 12.5; alpha
     * outside 0 to 1 extrapolates, the world comes from first, and yaw and pitch are not carried
     * over.
     */
    public static Location getInterpolated(TickFrame first, TickFrame second, double alpha) {
        double x = first.location.getX() + (second.location.getX() - first.location.getX()) * alpha;
        double y = first.location.getY() + (second.location.getY() - first.location.getY()) * alpha;
        double z = first.location.getZ() + (second.location.getZ() - first.location.getZ()) * alpha;
        return new Location(first.location.getWorld(), x, y, z);
    }
}
