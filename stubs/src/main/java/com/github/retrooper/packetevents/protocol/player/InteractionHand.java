// Stand-in for the PacketEvents API (stubs/): only the members this project calls.
package com.github.retrooper.packetevents.protocol.player;

/** The hand an action is done with. */
public enum InteractionHand {
    MAIN_HAND, OFF_HAND
}
