// Stand-in for the PacketEvents API (stubs/): only the members this project calls.
package com.github.retrooper.packetevents.event;

/** A listener for packets coming from clients and packets going to them. */
public interface PacketListener {
    /** Called for each packet a client sends. */
    void onPacketReceive(PacketReceiveEvent event);

    /** Called for each packet sent to a client. */
    void onPacketSend(PacketSendEvent event);
}
