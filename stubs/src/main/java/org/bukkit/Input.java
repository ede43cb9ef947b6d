// Stand-in for the Bukkit API (stubs/): only the members this project calls.
package org.bukkit;

/** The movement keys a client reports it holds. */
public interface Input {
    boolean isForward();

    boolean isBackward();

    boolean isLeft();

    boolean isRight();

    boolean isSneak();

    boolean isSprint();
}
