package anticheat;

/**
 * Runtime cost classification of a check ({@link Check#tier()}), also kept per check by
 * {@link CheckStats}.
 */
public enum CheckTier {
    /** Plain heuristic check; the default tier. */
    HEURISTIC,
    /** Check that compares the move with the movement simulation. */
    SIMULATION,
    /** Legacy movement heuristic ({@link Check#isLegacyMovementHeuristic()}). */
    LEGACY
}
