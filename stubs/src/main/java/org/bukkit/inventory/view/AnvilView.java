// Stand-in for the Bukkit API (stubs/): only the members this project calls.
package org.bukkit.inventory.view;

import org.bukkit.inventory.InventoryView;

/** The view of an anvil. */
public interface AnvilView extends InventoryView {
    /** The name typed into the anvil's text field, or null. */
    String getRenameText();
}
