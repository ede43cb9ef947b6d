// Stand-in for the Bukkit API (stubs/): only the members this project calls.
package org.bukkit;

import java.util.UUID;

/** A player who may or may not be online. */
public interface OfflinePlayer {
    /** The name, or null for a player the server has never seen under a name. */
    String getName();

    UUID getUniqueId();

    boolean isOnline();

    boolean hasPlayedBefore();

    boolean isOp();

    int getStatistic(Statistic statistic);
}
