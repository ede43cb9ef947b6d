// Stand-in for the PacketEvents API (stubs/): only the members this project calls.
package com.github.retrooper.packetevents.protocol.entity.data;

/** The entity metadata value types, compared by identity. */
public final class EntityDataTypes {
    public static final EntityDataType<Byte> BYTE = new EntityDataType<>("byte", Byte.class);
    public static final EntityDataType<Float> FLOAT = new EntityDataType<>("float", Float.class);

    private EntityDataTypes() {
    }
}
