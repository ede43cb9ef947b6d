// Stand-in for the Bukkit API (stubs/): only the members this project calls.
package org.bukkit.attribute;

/** One attribute of one entity. */
public interface AttributeInstance {
    /** The base value with all modifiers applied. */
    double getValue();
}
