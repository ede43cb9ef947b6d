// Stand-in for the PacketEvents API (stubs/): only the members this project calls.
package com.github.retrooper.packetevents.manager.server;

/** What PacketEvents knows of the server it runs on. */
public final class ServerManager {
    private final ServerVersion version;

    public ServerManager(ServerVersion version) {
        this.version = version;
    }

    public ServerVersion getVersion() {
        return version;
    }
}
