// Stand-in for the PacketEvents API (stubs/): only the members this project calls.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.UUID;

/** The removal of profiles from the client's player list. */
public class WrapperPlayServerPlayerInfoRemove extends PacketWrapper<WrapperPlayServerPlayerInfoRemove> {
    private final UUID[] profileIds;

    public WrapperPlayServerPlayerInfoRemove(UUID... profileIds) {
        super(PacketType.Play.Server.PLAYER_INFO_REMOVE);
        this.profileIds = profileIds;
    }
}
