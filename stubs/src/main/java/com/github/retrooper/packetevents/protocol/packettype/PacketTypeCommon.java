// Stand-in for the PacketEvents API (stubs/): only the members this project calls.
package com.github.retrooper.packetevents.protocol.packettype;

/** A kind of packet. */
public interface PacketTypeCommon {
    /** The packet's constant name, e.g. PLAYER_FLYING. */
    String getName();
}
