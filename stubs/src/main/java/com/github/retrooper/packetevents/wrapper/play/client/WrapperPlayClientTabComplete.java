// Stand-in for the PacketEvents API (stubs/): only the members this project calls.
package com.github.retrooper.packetevents.wrapper.play.client;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** A request for command completions. */
public class WrapperPlayClientTabComplete extends PacketWrapper<WrapperPlayClientTabComplete> {
    private final String text;

    public WrapperPlayClientTabComplete(String text) {
        super(PacketType.Play.Client.TAB_COMPLETE);
        this.text = text;
    }

    /** Reads the packet carried by the event. */
    public WrapperPlayClientTabComplete(PacketReceiveEvent event) {
        this(event.getWrapper(WrapperPlayClientTabComplete.class));
    }

    private WrapperPlayClientTabComplete(WrapperPlayClientTabComplete source) {
        this(source.text);
    }

    public String getText() {
        return text;
    }
}
