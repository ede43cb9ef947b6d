// Stand-in for the Bukkit API (stubs/): only the members this project calls.
package org.bukkit.attribute;

/** Something with attributes. */
public interface Attributable {
    /** The attribute's instance, or null if this kind of entity does not have it. */
    AttributeInstance getAttribute(Attribute attribute);
}
