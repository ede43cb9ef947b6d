// Stand-in for the PacketEvents API (stubs/): only the members this project calls.
package com.github.retrooper.packetevents.protocol;

/** Phases of a connection, in the order a client goes through them. */
public enum ConnectionState {
    HANDSHAKING, STATUS, LOGIN, CONFIGURATION, PLAY
}
