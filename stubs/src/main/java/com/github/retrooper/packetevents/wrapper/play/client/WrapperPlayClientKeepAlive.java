// Stand-in for the PacketEvents API (stubs/): only the members this project calls.
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** The client's answer to a keep-alive, with the keep-alive's id. */
public class WrapperPlayClientKeepAlive extends PacketWrapper<WrapperPlayClientKeepAlive> {
    private final long id;

    public WrapperPlayClientKeepAlive(long id) {
        super(PacketType.Play.Client.KEEP_ALIVE);
        this.id = id;
    }

    /** Reads the packet carried by the event. */
    public WrapperPlayClientKeepAlive(PacketReceiveEvent event) {
        this(event.getWrapper(WrapperPlayClientKeepAlive.class).id);
    }

    public long getId() {
        return id;
    }
}
