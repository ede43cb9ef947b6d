// Stand-in for the PacketEvents API (stubs/): only the members this project calls.
package com.github.retrooper.packetevents.protocol.world.states.type;

/** A kind of block, by its lower-case name without namespace (e.g. grass_block). */
public final class StateType {
    private final String name;

    /** Made by the block-state registry, one per block name. */
    public StateType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
