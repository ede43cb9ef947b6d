// Stand-in for the PacketEvents API (stubs/): only the members this project calls.
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** A plugin-channel message from the client. */
public class WrapperPlayClientPluginMessage extends PacketWrapper<WrapperPlayClientPluginMessage> {
    private final String channelName;
    private final byte[] data;

    public WrapperPlayClientPluginMessage(String channelName, byte[] data) {
        super(PacketType.Play.Client.PLUGIN_MESSAGE);
        this.channelName = channelName;
        this.data = data;
    }

    /** Reads the packet carried by the event. */
    public WrapperPlayClientPluginMessage(PacketReceiveEvent event) {
        this(event.getWrapper(WrapperPlayClientPluginMessage.class));
    }

    private WrapperPlayClientPluginMessage(WrapperPlayClientPluginMessage source) {
        this(source.channelName, source.data);
    }

    public String getChannelName() {
        return channelName;
    }

    public byte[] getData() {
        return data;
    }
}
