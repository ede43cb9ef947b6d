// Stand-in for the PacketEvents API (stubs/): only the members this project calls.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.world.chunk.Column;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** A chunk column sent to the client. */
public class WrapperPlayServerChunkData extends PacketWrapper<WrapperPlayServerChunkData> {
    private final Column column;

    public WrapperPlayServerChunkData(Column column) {
        super(PacketType.Play.Server.CHUNK_DATA);
        this.column = column;
    }

    /** Reads the packet carried by the event. */
    public WrapperPlayServerChunkData(PacketSendEvent event) {
        this(event.getWrapper(WrapperPlayServerChunkData.class));
    }

    private WrapperPlayServerChunkData(WrapperPlayServerChunkData source) {
        this(source.column);
    }

    public Column getColumn() {
        return column;
    }
}
