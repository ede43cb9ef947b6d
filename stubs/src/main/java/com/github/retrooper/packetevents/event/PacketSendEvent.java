// Stand-in for the PacketEvents API (stubs/): only the members this project calls.
package com.github.retrooper.packetevents.event;

import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** A packet the server is sending to a client. */
public class PacketSendEvent extends ProtocolPacketEvent {
    /** An outgoing packet with its content. */
    public PacketSendEvent(User user, Object player, PacketWrapper<?> wrapper) {
        super(user, player, wrapper);
    }

    /** An outgoing packet known by type alone (no content is read from it). */
    public PacketSendEvent(User user, Object player, PacketTypeCommon packetType) {
        super(user, player, packetType);
    }
}
