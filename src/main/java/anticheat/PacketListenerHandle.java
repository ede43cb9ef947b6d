package anticheat;

import java.util.UUID;

/**
 * Handle for a packet listener. shutdown() delegates to stop().
 */
public interface PacketListenerHandle {
    void stop();
    void cleanupPlayer(UUID uuid);

    default void shutdown() {
        stop();
    }
}
