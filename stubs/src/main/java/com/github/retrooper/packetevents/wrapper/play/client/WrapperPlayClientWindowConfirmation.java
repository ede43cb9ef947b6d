// Stand-in for the PacketEvents API (stubs/): only the members this project calls.
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** The client's answer to a window confirmation (transaction). */
public class WrapperPlayClientWindowConfirmation extends PacketWrapper<WrapperPlayClientWindowConfirmation> {
    private final int windowId;

    public WrapperPlayClientWindowConfirmation(int windowId) {
        super(PacketType.Play.Client.WINDOW_CONFIRMATION);
        this.windowId = windowId;
    }

    /** Reads the packet carried by the event. */
    public WrapperPlayClientWindowConfirmation(PacketReceiveEvent event) {
        this(event.getWrapper(WrapperPlayClientWindowConfirmation.class));
    }

    private WrapperPlayClientWindowConfirmation(WrapperPlayClientWindowConfirmation source) {
        this(source.windowId);
    }

    public int getWindowId() {
        return windowId;
    }
}
