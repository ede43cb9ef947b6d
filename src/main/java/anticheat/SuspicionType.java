package anticheat;

/**
 * Explanations that {@link SuspicionScorer} weighs against each other for a player's movement;
 * NORMAL is the innocent one.
 */
public enum SuspicionType {
    NORMAL,
    SKIP03,
    KNOCKBACK,
    VELOCITY_PENDING,
    GHOST_BLOCK,
    BEDROCK_QUANT,
    UNKNOWN_WORLD
}
