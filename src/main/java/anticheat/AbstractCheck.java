/*
 * Bukkit listener base for checks that report a name and category and inspect events using
 * per-player data.
 */
package anticheat;

import org.bukkit.entity.Player;
import org.bukkit.event.Listener;

public abstract class AbstractCheck implements Listener {
    public abstract String getCheckName();

    public abstract String getCategory();

    public abstract void handleCheck(Player p, PlayerData pd, Object event);
}
