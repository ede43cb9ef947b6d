// Stand-in for the Bukkit API (stubs/): only the members this project calls.
package org.bukkit.command;

/** The server console. */
public interface ConsoleCommandSender extends CommandSender {
}
