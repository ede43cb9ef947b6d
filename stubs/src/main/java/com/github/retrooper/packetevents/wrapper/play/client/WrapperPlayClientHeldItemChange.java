// Stand-in for the PacketEvents API (stubs/): only the members this project calls.
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** A change of the selected hot-bar slot. */
public class WrapperPlayClientHeldItemChange extends PacketWrapper<WrapperPlayClientHeldItemChange> {
    private final int slot;

    public WrapperPlayClientHeldItemChange(int slot) {
        super(PacketType.Play.Client.HELD_ITEM_CHANGE);
        this.slot = slot;
    }

    /** Reads the packet carried by the event. */
    public WrapperPlayClientHeldItemChange(PacketReceiveEvent event) {
        this(event.getWrapper(WrapperPlayClientHeldItemChange.class));
    }

    private WrapperPlayClientHeldItemChange(WrapperPlayClientHeldItemChange source) {
        this(source.slot);
    }

    public int getSlot() {
        return slot;
    }
}
