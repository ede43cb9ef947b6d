// Stand-in for the PacketEvents API (stubs/): only the members this project calls.
package com.github.retrooper.packetevents;

import com.github.retrooper.packetevents.event.EventManager;
import com.github.retrooper.packetevents.manager.player.PlayerManager;
import com.github.retrooper.packetevents.manager.server.ServerManager;
import com.github.retrooper.packetevents.manager.server.ServerVersion;

/** One PacketEvents instance: its listener registry and its per-connection player manager. */
public class PacketEventsAPI {
    private final EventManager eventManager = new EventManager();
    private final PlayerManager playerManager = new PlayerManager(eventManager);
    private final ServerManager serverManager = new ServerManager(ServerVersion.V_1_21_4);
    private volatile boolean initialized;

    /** The registry of packet listeners. */
    public EventManager getEventManager() {
        return eventManager;
    }

    /** Users, their players and packet sending. */
    public PlayerManager getPlayerManager() {
        return playerManager;
    }

    /** The server's version. */
    public ServerManager getServerManager() {
        return serverManager;
    }

    /** Starts the instance; the PacketEvents plug-in calls it when it is enabled. */
    public void init() {
        initialized = true;
    }

    /** Stops the instance; the PacketEvents plug-in calls it when it is disabled. */
    public void terminate() {
        initialized = false;
    }

    /** Whether the instance has been started and not stopped since. */
    public boolean isInitialized() {
        return initialized;
    }
}
