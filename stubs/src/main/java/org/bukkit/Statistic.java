// Stand-in for the Bukkit API (stubs/): only the members this project calls.
package org.bukkit;

/** Player statistics; PLAY_ONE_MINUTE counts the ticks played. */
public enum Statistic {
    PLAY_ONE_MINUTE
}
