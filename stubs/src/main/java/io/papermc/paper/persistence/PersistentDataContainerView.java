// Stand-in for the Bukkit API (stubs/): only the members this project calls.
package io.papermc.paper.persistence;

import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataType;

/** Read access to persistent data. */
public interface PersistentDataContainerView {
    /** Whether a value is stored under the key in the primitive form of the type. */
    <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type);

    /** The value under the key converted by the type, or null if there is none of that type. */
    <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type);
}
