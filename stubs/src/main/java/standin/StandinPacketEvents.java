// Stand-in server (stubs/): the PacketEvents plug-in as the server lists it.
package standin;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.PacketEventsAPI;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plug-in named "packetevents" that other plug-ins look up: loading it installs the PacketEvents instance;
 * enabling it starts the instance and connects its packet sink to the simulated clients.
 */
final class StandinPacketEvents extends JavaPlugin {
    static final String NAME = "packetevents";
    static final String VERSION = "2.7.0";
    private final StandinNetwork network;

    StandinPacketEvents(StandinNetwork network) {
        this.network = network;
    }

    @Override
    public void onLoad() {
        PacketEvents.setAPI(new PacketEventsAPI());
    }

    @Override
    public void onEnable() {
        PacketEventsAPI api = PacketEvents.getAPI();
        api.getPlayerManager().setPacketSink(network::deliver);
        api.init();
    }

    @Override
    public void onDisable() {
        PacketEventsAPI api = PacketEvents.getAPI();
        api.terminate();
        api.getPlayerManager().setPacketSink(null);
    }
}
