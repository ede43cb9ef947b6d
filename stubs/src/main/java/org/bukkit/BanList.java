// Stand-in for the Bukkit API (stubs/): only the members this project calls.
package org.bukkit;

import java.util.Date;

/** The server's ban list. */
public interface BanList {
    /** What a ban list is keyed by. */
    enum Type {
        NAME
    }

    BanEntry addBan(String target, String reason, Date expires, String source);

    /** Lifts the ban of the target, if there is one. */
    void pardon(String target);
}
