// Stand-in for the PacketEvents API (stubs/): only the members this project calls.
package com.github.retrooper.packetevents.manager.player;

import com.github.retrooper.packetevents.event.EventManager;
import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.player.ClientVersion;
import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

/**
 * The connections (users) of the server's players, and packet sending to them. The stand-in
 * server adds a user when a player joins, removes it on quit, and sets the sink that receives
 * every packet that goes out.
 */
public class PlayerManager {
    private final EventManager eventManager;
    private final Map<Object, User> usersByPlayer = new ConcurrentHashMap<>();
    private final Map<User, Object> playersByUser = new ConcurrentHashMap<>();
    private volatile BiConsumer<User, PacketWrapper<?>> sink;

    public PlayerManager(EventManager eventManager) {
        this.eventManager = eventManager;
    }

    /** Links a player object (a Bukkit player) with its connection. */
    public void addUser(Object player, User user) {
        User old = usersByPlayer.put(player, user);
        if (old != null) {
            playersByUser.remove(old);
        }
        playersByUser.put(user, player);
    }

    /** Forgets the connection of a player that left. */
    public void removeUser(Object player) {
        User user = usersByPlayer.remove(player);
        if (user != null) {
            playersByUser.remove(user);
        }
    }

    /** Where packets go once the send listeners let them through (the client's end of the wire). */
    public void setPacketSink(BiConsumer<User, PacketWrapper<?>> sink) {
        this.sink = sink;
    }

    /** The connection of a player, or null if it has none; a {@link User} is returned as it is. */
    public User getUser(Object player) {
        if (player instanceof User user) {
            return user;
        }
        return player == null ? null : usersByPlayer.get(player);
    }

    /** The player object of a connection, or null if none is linked. */
    public Object getPlayer(User user) {
        return user == null ? null : playersByUser.get(user);
    }

    /** The client version of a player's connection, or null if it has none. */
    public ClientVersion getClientVersion(Object player) {
        User user = getUser(player);
        return user == null ? null : user.getClientVersion();
    }

    /**
     * Sends a packet to a player or user: the send listeners see it first, and unless one of
     * them cancels it, it goes to the sink. Packets for a player without a connection are dropped.
     */
    public void sendPacket(Object userOrPlayer, PacketWrapper<?> packet) {
        User user = getUser(userOrPlayer);
        if (user == null) {
            return;
        }
        PacketSendEvent event = new PacketSendEvent(user, getPlayer(user), packet);
        if (eventManager.callEvent(event)) {
            deliver(user, packet);
        }
    }

    /** Sends a packet to a player or user without passing it to the send listeners. */
    public void sendPacketSilently(Object userOrPlayer, PacketWrapper<?> packet) {
        User user = getUser(userOrPlayer);
        if (user != null) {
            deliver(user, packet);
        }
    }

    private void deliver(User user, PacketWrapper<?> packet) {
        BiConsumer<User, PacketWrapper<?>> target = sink;
        if (target != null) {
            target.accept(user, packet);
        }
    }
}
