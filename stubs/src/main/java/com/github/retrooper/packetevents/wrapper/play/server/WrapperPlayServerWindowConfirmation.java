// Stand-in for the PacketEvents API (stubs/): only the members this project calls.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** A window confirmation (transaction) the client must answer. */
public class WrapperPlayServerWindowConfirmation extends PacketWrapper<WrapperPlayServerWindowConfirmation> {
    private final int windowId;

    public WrapperPlayServerWindowConfirmation(int windowId) {
        super(PacketType.Play.Server.WINDOW_CONFIRMATION);
        this.windowId = windowId;
    }

    /** Reads the packet carried by the event. */
    public WrapperPlayServerWindowConfirmation(PacketSendEvent event) {
        this(event.getWrapper(WrapperPlayServerWindowConfirmation.class));
    }

    private WrapperPlayServerWindowConfirmation(WrapperPlayServerWindowConfirmation source) {
        this(source.windowId);
    }

    public int getWindowId() {
        return windowId;
    }
}
