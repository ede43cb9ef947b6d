// Stand-in for the Bukkit API (stubs/): only the members this project calls.
package org.bukkit.command;

/** A command. */
public abstract class Command {
    private final String name;

    protected Command(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
