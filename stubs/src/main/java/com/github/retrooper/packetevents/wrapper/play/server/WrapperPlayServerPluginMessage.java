// Stand-in for the PacketEvents API (stubs/): only the members this project calls.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/**
 * A plugin-channel message to the client. A wrapper read from a send event writes changed data
 * back to the event's packet, so the client receives the change.
 */
public class WrapperPlayServerPluginMessage extends PacketWrapper<WrapperPlayServerPluginMessage> {
    private final String channelName;
    private byte[] data;
    private final WrapperPlayServerPluginMessage origin;

    public WrapperPlayServerPluginMessage(String channelName, byte[] data) {
        this(channelName, data, null);
    }

    /** Reads the packet carried by the event. */
    public WrapperPlayServerPluginMessage(PacketSendEvent event) {
        this(event.getWrapper(WrapperPlayServerPluginMessage.class));
    }

    private WrapperPlayServerPluginMessage(WrapperPlayServerPluginMessage source) {
        this(source.channelName, source.data, source);
    }

    private WrapperPlayServerPluginMessage(String channelName, byte[] data, WrapperPlayServerPluginMessage origin) {
        super(PacketType.Play.Server.PLUGIN_MESSAGE);
        this.channelName = channelName;
        this.data = data;
        this.origin = origin;
    }

    public String getChannelName() {
        return channelName;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
        if (origin != null) {
            origin.setData(data);
        }
    }
}
