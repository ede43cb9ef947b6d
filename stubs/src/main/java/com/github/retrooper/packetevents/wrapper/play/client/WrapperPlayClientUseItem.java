// Stand-in for the PacketEvents API (stubs/): only the members this project calls.
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** A use of the held item in the air. */
public class WrapperPlayClientUseItem extends PacketWrapper<WrapperPlayClientUseItem> {
    private final int sequence;

    public WrapperPlayClientUseItem(int sequence) {
        super(PacketType.Play.Client.USE_ITEM);
        this.sequence = sequence;
    }

    /** Reads the packet carried by the event. */
    public WrapperPlayClientUseItem(PacketReceiveEvent event) {
        this(event.getWrapper(WrapperPlayClientUseItem.class));
    }

    private WrapperPlayClientUseItem(WrapperPlayClientUseItem source) {
        this(source.sequence);
    }

    public int getSequence() {
        return sequence;
    }
}
