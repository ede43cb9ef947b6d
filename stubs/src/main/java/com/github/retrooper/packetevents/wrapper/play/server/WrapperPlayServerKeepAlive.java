// Stand-in for the PacketEvents API (stubs/): only the members this project calls.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** The server's keep-alive; the client answers with a keep-alive carrying the same id. */
public class WrapperPlayServerKeepAlive extends PacketWrapper<WrapperPlayServerKeepAlive> {
    private final long id;

    public WrapperPlayServerKeepAlive(long id) {
        super(PacketType.Play.Server.KEEP_ALIVE);
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
