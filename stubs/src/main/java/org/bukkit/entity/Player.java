// Stand-in for the Bukkit API (stubs/): only the members this project calls.
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.OfflinePlayer;

/** An online player. */
public interface Player extends Entity, OfflinePlayer {
    GameMode getGameMode();

    void setGameMode(GameMode mode);

    void kickPlayer(String reason);

    int getPing();
}
