// Stand-in for the PacketEvents API (stubs/): only the members this project calls.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** A ping; the client answers with a pong carrying the same id. */
public class WrapperPlayServerPing extends PacketWrapper<WrapperPlayServerPing> {
    private final int id;

    public WrapperPlayServerPing(int id) {
        super(PacketType.Play.Server.PING);
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
