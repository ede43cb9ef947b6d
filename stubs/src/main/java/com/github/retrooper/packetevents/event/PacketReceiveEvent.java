// Stand-in for the PacketEvents API (stubs/): only the members this project calls.
package com.github.retrooper.packetevents.event;

import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** A packet a client sent to the server. */
public class PacketReceiveEvent extends ProtocolPacketEvent {
    /** A received packet with its content. */
    public PacketReceiveEvent(User user, Object player, PacketWrapper<?> wrapper) {
        super(user, player, wrapper);
    }

    /** A received packet known by type alone (no content is read from it). */
    public PacketReceiveEvent(User user, Object player, PacketTypeCommon packetType) {
        super(user, player, packetType);
    }
}
