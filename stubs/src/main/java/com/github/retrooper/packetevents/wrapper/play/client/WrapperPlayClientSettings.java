// Stand-in for the PacketEvents API (stubs/): only the members this project calls.
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.common.client.WrapperCommonClientSettings;

/** The client's settings during play. */
public class WrapperPlayClientSettings extends WrapperCommonClientSettings<WrapperPlayClientSettings> {
    public WrapperPlayClientSettings(int viewDistance) {
        super(PacketType.Play.Client.CLIENT_SETTINGS, viewDistance);
    }

    /** Reads the packet carried by the event. */
    public WrapperPlayClientSettings(PacketReceiveEvent event) {
        this(event.getWrapper(WrapperPlayClientSettings.class).getViewDistance());
    }
}
