/*
 * Immutable pair of locations for one move, tagged with a sequence number and a time.
 */
package anticheat;

import org.bukkit.Location;

public record MoveSnapshot(long sequence, Location from, Location to, long timestamp) {
}
