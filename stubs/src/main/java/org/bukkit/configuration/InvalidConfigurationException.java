// Stand-in for the Bukkit API (stubs/): only the members this project calls.
package org.bukkit.configuration;

/** Thrown when a configuration can't be parsed. */
public class InvalidConfigurationException extends Exception {
    public InvalidConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
