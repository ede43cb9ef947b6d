/*
 * Immutable record of one flagged check: when it happened, which check, its violation level, extra
 * info and the player's name, with every field stored as given.
 */
package anticheat;

public final class Violation {
    public final long timestamp;
    public final String check;
    public final int vl;
    public final String info;
    public final String playerName;

    public Violation(long timestamp, String check, int vl, String info, String playerName) {
        this.timestamp = timestamp;
        this.check = check;
        this.vl = vl;
        this.info = info;
        this.playerName = playerName;
    }
}
