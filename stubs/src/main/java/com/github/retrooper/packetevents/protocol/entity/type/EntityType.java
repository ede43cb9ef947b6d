// Stand-in for the PacketEvents API (stubs/): only the members this project calls.
package com.github.retrooper.packetevents.protocol.entity.type;

/** A kind of entity as named in packets; one shared instance per name (see {@link EntityTypes}). */
public final class EntityType {
    private final String name;

    EntityType(String name) {
        this.name = name;
    }

    /** The lower-case name, e.g. player. */
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "minecraft:" + name;
    }
}
