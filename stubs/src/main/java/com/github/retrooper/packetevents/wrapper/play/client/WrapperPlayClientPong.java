// Stand-in for the PacketEvents API (stubs/): only the members this project calls.
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** The client's answer to a ping, with the ping's id. */
public class WrapperPlayClientPong extends PacketWrapper<WrapperPlayClientPong> {
    private final int id;

    public WrapperPlayClientPong(int id) {
        super(PacketType.Play.Client.PONG);
        this.id = id;
    }

    /** Reads the packet carried by the event. */
    public WrapperPlayClientPong(PacketReceiveEvent event) {
        this(event.getWrapper(WrapperPlayClientPong.class));
    }

    private WrapperPlayClientPong(WrapperPlayClientPong source) {
        this(source.id);
    }

    public int getId() {
        return id;
    }
}
