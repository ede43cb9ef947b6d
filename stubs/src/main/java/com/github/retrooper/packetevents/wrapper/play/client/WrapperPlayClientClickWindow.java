// Stand-in for the PacketEvents API (stubs/): only the members this project calls.
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** A click in an open window. */
public class WrapperPlayClientClickWindow extends PacketWrapper<WrapperPlayClientClickWindow> {
    private final int windowId;
    private final int slot;
    private final int button;
    private final WindowClickType windowClickType;

    public WrapperPlayClientClickWindow(int windowId, int slot, int button, WindowClickType windowClickType) {
        super(PacketType.Play.Client.CLICK_WINDOW);
        this.windowId = windowId;
        this.slot = slot;
        this.button = button;
        this.windowClickType = windowClickType;
    }

    /** Reads the packet carried by the event. */
    public WrapperPlayClientClickWindow(PacketReceiveEvent event) {
        this(event.getWrapper(WrapperPlayClientClickWindow.class));
    }

    private WrapperPlayClientClickWindow(WrapperPlayClientClickWindow source) {
        this(source.windowId, source.slot, source.button, source.windowClickType);
    }

    public int getWindowId() {
        return windowId;
    }

    public int getSlot() {
        return slot;
    }

    public int getButton() {
        return button;
    }

    public WindowClickType getWindowClickType() {
        return windowClickType;
    }

    /** How the slot was clicked: plain, shift (quick move) or number key (swap). */
    public enum WindowClickType {
        PICKUP, QUICK_MOVE, SWAP
    }
}
