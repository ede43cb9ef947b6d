/*
 * Immutable bundle for one player move: the move event, its from and to locations, a motion vector
 * and the numeric and flag values the caller worked out, passed around as one object.
 */
package anticheat;

import org.bukkit.Location;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.util.Vector;

public final class MoveContext {
    public final Location from;
    public final Location to;
    public final Vector motion;
    public final double horizontal;
    public final boolean serverGround;
    public final boolean mobile;
    public final double simDeviation;
    public final boolean lowTps;
    public final PlayerMoveEvent event;

    /**
     * Stores each argument exactly as given, with no null checks or copying, so the locations and
     * vector stay shared with the caller.
     */
    public MoveContext(Location from, Location to, Vector motion, double horizontal, boolean serverGround, boolean mobile, double simDeviation, boolean lowTps, PlayerMoveEvent event) {
        this.from = from;
        this.to = to;
        this.motion = motion;
        this.horizontal = horizontal;
        this.serverGround = serverGround;
        this.mobile = mobile;
        this.simDeviation = simDeviation;
        this.lowTps = lowTps;
        this.event = event;
    }
}
