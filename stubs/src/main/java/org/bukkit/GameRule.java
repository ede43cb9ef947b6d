// Stand-in for the Bukkit API (stubs/): only the members this project calls.
package org.bukkit;

/** A game rule of a world, with the type of its value. */
public final class GameRule<T> {
    public static final GameRule<Boolean> FALL_DAMAGE = new GameRule<>("fallDamage");

    private final String name;

    private GameRule(String name) {
        this.name = name;
    }

    /** The rule's name as /gamerule spells it. */
    public String getName() {
        return name;
    }
}
