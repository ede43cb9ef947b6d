// Stand-in for the PacketEvents API (stubs/): only the members this project calls.
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** A selection of an item inside a bundle. */
public class WrapperPlayClientSelectBundleItem extends PacketWrapper<WrapperPlayClientSelectBundleItem> {
    private final int selectedItemIndex;

    public WrapperPlayClientSelectBundleItem(int selectedItemIndex) {
        super(PacketType.Play.Client.SELECT_BUNDLE_ITEM);
        this.selectedItemIndex = selectedItemIndex;
    }

    /** Reads the packet carried by the event. */
    public WrapperPlayClientSelectBundleItem(PacketReceiveEvent event) {
        this(event.getWrapper(WrapperPlayClientSelectBundleItem.class));
    }

    private WrapperPlayClientSelectBundleItem(WrapperPlayClientSelectBundleItem source) {
        this(source.selectedItemIndex);
    }

    public int getSelectedItemIndex() {
        return selectedItemIndex;
    }
}
