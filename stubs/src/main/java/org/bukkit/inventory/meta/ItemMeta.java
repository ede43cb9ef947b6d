// Stand-in for the Bukkit API (stubs/): only the members this project calls.
package org.bukkit.inventory.meta;

import java.util.List;

import org.bukkit.persistence.PersistentDataHolder;

/** An item's extra data: display name, lore and persistent data. */
public interface ItemMeta extends Cloneable, PersistentDataHolder {
    /** The display name; an empty string if none is set. */
    String getDisplayName();

    void setDisplayName(String name);

    /** A copy of the lore lines, or null if none is set. */
    List<String> getLore();

    void setLore(List<String> lore);

    ItemMeta clone();
}
