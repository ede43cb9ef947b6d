package anticheat;

/**
 * Why a movement prediction could not protect a move; NONE when it could.
 */
public enum ProtectionDomain {
    NONE,
    /** The blocks around the player were not known. */
    UNKNOWN_WORLD
}
