// Stand-in server (stubs/): persistent data of an item.
package standin;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/** Values by key, each kept in its type's primitive form. */
final class StandinDataContainer implements PersistentDataContainer {
    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    @Override
    public synchronized <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        if (key == null || type == null || value == null) {
            throw new IllegalArgumentException("key, type and value must not be null");
        }
        values.put(key, type.toPrimitive(value));
    }

    @Override
    public synchronized <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        Object v = values.get(key);
        return v != null && type.getPrimitiveType().isInstance(v);
    }

    @Override
    public synchronized <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        // A value stored under the key with a different primitive type gives null in this stub,
        // unlike Bukkit, which throws IllegalArgumentException for such a type mismatch.
        Object v = values.get(key);
        return v != null && type.getPrimitiveType().isInstance(v) ? type.fromPrimitive(type.getPrimitiveType().cast(v))
                : null;
    }

    synchronized boolean isEmpty() {
        return values.isEmpty();
    }

    synchronized StandinDataContainer copy() {
        StandinDataContainer c = new StandinDataContainer();
        c.values.putAll(values);
        return c;
    }

    @Override
    public synchronized boolean equals(Object o) {
        return o instanceof StandinDataContainer && ((StandinDataContainer) o).snapshot().equals(values);
    }

    private synchronized Map<NamespacedKey, Object> snapshot() {
        return new LinkedHashMap<>(values);
    }

    @Override
    public synchronized int hashCode() {
        return values.hashCode();
    }

    @Override
    public synchronized String toString() {
        return values.toString();
    }
}
