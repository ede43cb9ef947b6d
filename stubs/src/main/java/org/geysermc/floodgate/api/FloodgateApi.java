// Stand-in for the Floodgate API (stubs/): only the members this project calls.
package org.geysermc.floodgate.api;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Knows which connected players came in through the Bedrock bridge. */
public final class FloodgateApi {
    private static final FloodgateApi INSTANCE = new FloodgateApi();

    private final Set<UUID> bedrockPlayers = ConcurrentHashMap.newKeySet();

    private FloodgateApi() {
    }

    public static FloodgateApi getInstance() {
        return INSTANCE;
    }

    /** True when the player joined through the Bedrock bridge. */
    public boolean isFloodgatePlayer(UUID uuid) {
        return uuid != null && bedrockPlayers.contains(uuid);
    }

    /** Records a Bedrock player that joined; called by the stand-in server. */
    public void addPlayer(UUID uuid) {
        bedrockPlayers.add(uuid);
    }

    /** Forgets a Bedrock player that left; called by the stand-in server. */
    public void removePlayer(UUID uuid) {
        bedrockPlayers.remove(uuid);
    }
}
