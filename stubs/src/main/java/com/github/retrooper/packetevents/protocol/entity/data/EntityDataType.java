// Stand-in for the PacketEvents API (stubs/): only the members this project calls.
package com.github.retrooper.packetevents.protocol.entity.data;

/** The value type of an entity metadata entry; one shared instance per type. */
public final class EntityDataType<T> {
    private final String name;
    private final Class<T> valueClass;

    EntityDataType(String name, Class<T> valueClass) {
        this.name = name;
        this.valueClass = valueClass;
    }

    public String getName() {
        return name;
    }

    /** The Java class of values of this type. */
    public Class<T> getValueClass() {
        return valueClass;
    }

    @Override
    public String toString() {
        return name;
    }
}
