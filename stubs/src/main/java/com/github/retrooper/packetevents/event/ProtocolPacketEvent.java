// Stand-in for the PacketEvents API (stubs/): only the members this project calls.
package com.github.retrooper.packetevents.event;

import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/**
 * A packet on one connection. The event carries the packet as a pre-built wrapper; a wrapper
 * constructed from the event copies its values from it. Packets whose content nobody reads may be
 * carried by type alone.
 */
public abstract class ProtocolPacketEvent extends PacketEvent {
    private final User user;
    private final Object player;
    private final PacketTypeCommon packetType;
    private final PacketWrapper<?> wrapper;
    private volatile boolean cancelled;

    protected ProtocolPacketEvent(User user, Object player, PacketWrapper<?> wrapper) {
        this(user, player, wrapper.getPacketType(), wrapper);
    }

    protected ProtocolPacketEvent(User user, Object player, PacketTypeCommon packetType) {
        this(user, player, packetType, null);
    }

    private ProtocolPacketEvent(User user, Object player, PacketTypeCommon packetType, PacketWrapper<?> wrapper) {
        if (packetType == null) {
            throw new IllegalArgumentException("packet type is required");
        }
        this.user = user;
        this.player = player;
        this.packetType = packetType;
        this.wrapper = wrapper;
    }

    public PacketTypeCommon getPacketType() {
        return packetType;
    }

    /** The connection the packet travels on. */
    public User getUser() {
        return user;
    }

    /** The server's player object for the connection (a Bukkit player), or null before login. */
    @SuppressWarnings("unchecked")
    public <T> T getPlayer() {
        return (T) player;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /** A cancelled packet is dropped after all listeners have seen it. */
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    /** The packet carried by this event, or null when it was carried by type alone. */
    public PacketWrapper<?> getWrapper() {
        return wrapper;
    }

    /**
     * The carried packet as the given wrapper class.
     *
     * @throws IllegalStateException if the event carries no packet of that class
     */
    public <W extends PacketWrapper<?>> W getWrapper(Class<W> type) {
        if (!type.isInstance(wrapper)) {
            throw new IllegalStateException(packetType.getName() + " cannot be read as " + type.getSimpleName());
        }
        return type.cast(wrapper);
    }
}
