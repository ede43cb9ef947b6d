// Stand-in for the Bukkit API (stubs/): only the members this project calls.
package org.bukkit.permissions;

/** Something that holds permissions. */
public interface Permissible {
    boolean hasPermission(String name);

    boolean isOp();

    void setOp(boolean op);
}
