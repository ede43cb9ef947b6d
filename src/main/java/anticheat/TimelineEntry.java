/*
 * Immutable move record with sequence, location, time, transaction id, ping and collision, sneak
 * and swim flags.
 */
package anticheat;

import org.bukkit.Location;

public record TimelineEntry(
        long sequence,
        Location location,
        long timestamp,
        int transactionId,
        int ping,
        boolean horizontalCollision,
        boolean sneaking,
        boolean swimming
) {
}
