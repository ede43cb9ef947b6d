// Stand-in for the Bukkit API (stubs/): only the members this project calls.
package org.bukkit.inventory.meta;

import org.bukkit.OfflinePlayer;

/** The meta of a player head: whose head it is. */
public interface SkullMeta extends ItemMeta {
    /** The owner, or null. */
    OfflinePlayer getOwningPlayer();

    boolean setOwningPlayer(OfflinePlayer owner);

    @Override
    SkullMeta clone();
}
