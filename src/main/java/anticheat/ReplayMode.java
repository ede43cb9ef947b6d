package anticheat;

/**
 * Whether movement replays are recorded ({@link ReplayManager}).
 */
public enum ReplayMode {
    DISABLED,
    ENABLED
}
