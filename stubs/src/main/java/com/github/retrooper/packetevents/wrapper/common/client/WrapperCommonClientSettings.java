// Stand-in for the PacketEvents API (stubs/): only the members this project calls.
package com.github.retrooper.packetevents.wrapper.common.client;

import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** The client's settings, as sent in the configuration and the play phase. */
public abstract class WrapperCommonClientSettings<T extends WrapperCommonClientSettings<T>> extends PacketWrapper<T> {
    private final int viewDistance;

    protected WrapperCommonClientSettings(PacketTypeCommon packetType, int viewDistance) {
        super(packetType);
        this.viewDistance = viewDistance;
    }

    /** The render distance in chunks. */
    public int getViewDistance() {
        return viewDistance;
    }
}
