package anticheat;

/**
 * Marker for the branchers that {@link BrancherEngine} holds, in the order they were added.
 */
public interface Brancher {
}
