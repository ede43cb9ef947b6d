// Stand-in server (stubs/): the flat world "world".
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.World;
import org.bukkit.entity.Player;

/** A flat world: stone up to y=62, grass at y=63, air above. */
final class StandinWorld implements World {
    private final StandinServer server;
    private final String name;
    private final UUID uid;

    StandinWorld(StandinServer server, String name) {
        this.server = server;
        this.name = name;
        this.uid = UUID.nameUUIDFromBytes(name.getBytes());
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUID() {
        return uid;
    }

    @Override
    public List<Player> getPlayers() {
        List<Player> out = new ArrayList<>();
        for (Player p : server.getOnlinePlayers()) {
            if (p.getWorld() == this) {
                out.add(p);
            }
        }
        return out;
    }
}
