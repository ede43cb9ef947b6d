// Stand-in server (stubs/): a player the server has never seen.
package standin;

import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.Statistic;

/** A name or id with no play history: never online, never an operator, no statistics. */
final class StandinOfflinePlayer implements OfflinePlayer {
    private final String name;
    private final UUID uuid;

    StandinOfflinePlayer(String name, UUID uuid) {
        this.name = name;
        this.uuid = uuid;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public boolean isOnline() {
        return false;
    }

    @Override
    public boolean hasPlayedBefore() {
        return false;
    }

    @Override
    public boolean isOp() {
        return false;
    }

    /** Someone who never played has counted nothing. */
    @Override
    public int getStatistic(Statistic statistic) {
        return 0;
    }
}
