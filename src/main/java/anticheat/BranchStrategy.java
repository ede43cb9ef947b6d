package anticheat;

import java.util.List;

/**
 * Adds alternative PlayerState branches derived from the current state to the output list.
 */
public interface BranchStrategy {
    /**
     * The implementations shown return without adding anything when currentState or output is
     * null.
     */
    void branch(BranchContext ctx, PlayerState currentState, List<PlayerState> output);

    /** When true, truncation of the output list is deferred; false by default. */
    default boolean deferTruncation() {
        return false;
    }
}
