// Stand-in for the PacketEvents API (stubs/): only the members this project calls.
package com.github.retrooper.packetevents.wrapper.configuration.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** A plugin-channel message from the client during configuration. */
public class WrapperConfigClientPluginMessage extends PacketWrapper<WrapperConfigClientPluginMessage> {
    private final String channelName;
    private final byte[] data;

    public WrapperConfigClientPluginMessage(String channelName, byte[] data) {
        super(PacketType.Configuration.Client.PLUGIN_MESSAGE);
        this.channelName = channelName;
        this.data = data;
    }

    /** Reads the packet carried by the event. */
    public WrapperConfigClientPluginMessage(PacketReceiveEvent event) {
        this(event.getWrapper(WrapperConfigClientPluginMessage.class));
    }

    private WrapperConfigClientPluginMessage(WrapperConfigClientPluginMessage source) {
        this(source.channelName, source.data);
    }

    public String getChannelName() {
        return channelName;
    }

    public byte[] getData() {
        return data;
    }
}
