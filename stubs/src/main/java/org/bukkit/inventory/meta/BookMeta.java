// Stand-in for the Bukkit API (stubs/): only the members this project calls.
package org.bukkit.inventory.meta;

import java.util.List;

/** The meta of a book: its pages. */
public interface BookMeta extends ItemMeta {
    /** A copy of the pages. */
    List<String> getPages();

    @Override
    BookMeta clone();
}
