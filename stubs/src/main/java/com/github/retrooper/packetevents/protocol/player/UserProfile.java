// Stand-in for the PacketEvents API (stubs/): only the members this project calls.
package com.github.retrooper.packetevents.protocol.player;

import java.util.UUID;

/** A player's game profile: id and name. */
public class UserProfile {
    private final UUID uuid;
    private final String name;

    public UserProfile(UUID uuid, String name) {
        this.uuid = uuid;
        this.name = name;
    }

    public UUID getUUID() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name + "/" + uuid;
    }
}
