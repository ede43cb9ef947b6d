// Stand-in for the PacketEvents API (stubs/): only the members this project calls.
package com.github.retrooper.packetevents.protocol.player;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.protocol.ConnectionState;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.UUID;

/** One client connection: who it is, its client version and its phase. */
public class User {
    private final UUID uuid;
    private final String name;
    private final int entityId;
    private final ClientVersion clientVersion;
    private volatile ConnectionState connectionState;

    public User(UUID uuid, String name, int entityId, ClientVersion clientVersion, ConnectionState connectionState) {
        this.uuid = uuid;
        this.name = name;
        this.entityId = entityId;
        this.clientVersion = clientVersion;
        this.connectionState = connectionState;
    }

    public UUID getUUID() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    /** The entity id of the connection's player. */
    public int getEntityId() {
        return entityId;
    }

    public ClientVersion getClientVersion() {
        return clientVersion;
    }

    public ConnectionState getConnectionState() {
        return connectionState;
    }

    /** Moves the connection to another phase (e.g. from CONFIGURATION to PLAY). */
    public void setConnectionState(ConnectionState connectionState) {
        this.connectionState = connectionState;
    }

    /** Sends a packet on this connection through the player manager, send listeners included. */
    public void sendPacket(PacketWrapper<?> packet) {
        PacketEvents.getAPI().getPlayerManager().sendPacket(this, packet);
    }

    @Override
    public String toString() {
        return name;
    }
}
