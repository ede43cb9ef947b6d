/*
 * Holds one awaited transaction: a location, its id, and the wall-clock time in milliseconds when
 * the entry was created.
 */
package anticheat;

import org.bukkit.Location;

public final class PendingTransaction {
        public final Location location;
        public final int transactionId;
        public long timestamp;

        public PendingTransaction(Location location, int transactionId) {
            this.location = location;
            this.transactionId = transactionId;
            this.timestamp = System.currentTimeMillis();
        }
}
