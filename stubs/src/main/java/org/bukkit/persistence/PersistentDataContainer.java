// Stand-in for the Bukkit API (stubs/): only the members this project calls.
package org.bukkit.persistence;

import io.papermc.paper.persistence.PersistentDataContainerView;
import org.bukkit.NamespacedKey;

/** Values stored under namespaced keys, each in the primitive form of its data type. */
public interface PersistentDataContainer extends PersistentDataContainerView {
    <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value);
}
