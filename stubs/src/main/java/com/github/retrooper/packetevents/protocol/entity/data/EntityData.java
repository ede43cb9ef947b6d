// Stand-in for the PacketEvents API (stubs/): only the members this project calls.
package com.github.retrooper.packetevents.protocol.entity.data;

/** One entity metadata entry: its index, value type and value. */
public class EntityData<T> {
    private final int index;
    private final EntityDataType<T> type;
    private final T value;

    public EntityData(int index, EntityDataType<T> type, T value) {
        if (type == null || (value != null && !type.getValueClass().isInstance(value))) {
            throw new IllegalArgumentException("value " + value + " does not fit type " + type);
        }
        this.index = index;
        this.type = type;
        this.value = value;
    }

    public int getIndex() {
        return index;
    }

    public EntityDataType<?> getType() {
        return type;
    }

    public T getValue() {
        return value;
    }

    @Override
    public String toString() {
        return index + ":" + type + "=" + value;
    }
}
