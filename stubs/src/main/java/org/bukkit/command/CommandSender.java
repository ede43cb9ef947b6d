// Stand-in for the Bukkit API (stubs/): only the members this project calls.
package org.bukkit.command;

import org.bukkit.Server;
import org.bukkit.permissions.Permissible;

/** Who runs a command. */
public interface CommandSender extends Permissible {
    void sendMessage(String message);

    String getName();

    Server getServer();
}
