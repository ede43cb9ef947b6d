// Stand-in for the Bukkit API (stubs/): only the members this project calls.
package org.bukkit;

import java.util.List;
import java.util.UUID;

import org.bukkit.entity.Player;

/** A world. */
public interface World {
    String getName();

    UUID getUID();

    List<Player> getPlayers();
}
