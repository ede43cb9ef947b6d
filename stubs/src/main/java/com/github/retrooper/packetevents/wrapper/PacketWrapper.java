// Stand-in for the PacketEvents API (stubs/): only the members this project calls.
package com.github.retrooper.packetevents.wrapper;

import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.StringJoiner;

/**
 * A packet with its values. Each wrapper has a constructor from values (used by whoever sends the
 * packet) and, for packets the project reads, one from a packet event, which copies the values of
 * the wrapper of the same class that the event carries.
 */
public abstract class PacketWrapper<T extends PacketWrapper<T>> {
    private final PacketTypeCommon packetType;

    protected PacketWrapper(PacketTypeCommon packetType) {
        this.packetType = packetType;
    }

    public PacketTypeCommon getPacketType() {
        return packetType;
    }

    /** The packet type followed by the wrapper's values, e.g. PING{id=3}. */
    @Override
    public String toString() {
        StringJoiner values = new StringJoiner(", ", packetType.getName() + "{", "}");
        for (Class<?> c = getClass(); c != PacketWrapper.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                // Static fields and the link to the event's wrapper are not packet values.
                if (Modifier.isStatic(field.getModifiers()) || PacketWrapper.class.isAssignableFrom(field.getType())) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    Object value = field.get(this);
                    String text = value instanceof Object[] array ? Arrays.deepToString(array)
                            : value instanceof int[] ints ? Arrays.toString(ints)
                            : value instanceof byte[] bytes ? bytes.length + " bytes"
                            : String.valueOf(value);
                    values.add(field.getName() + "=" + text);
                } catch (ReflectiveOperationException | RuntimeException e) {
                    values.add(field.getName() + "=?");
                }
            }
        }
        return values.toString();
    }
}
