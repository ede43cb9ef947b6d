// Stand-in for the PacketEvents API (stubs/): only the members this project calls.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** The unloading of a chunk column on the client. */
public class WrapperPlayServerUnloadChunk extends PacketWrapper<WrapperPlayServerUnloadChunk> {
    private final int chunkX;
    private final int chunkZ;

    public WrapperPlayServerUnloadChunk(int chunkX, int chunkZ) {
        super(PacketType.Play.Server.UNLOAD_CHUNK);
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
    }

    /** Reads the packet carried by the event. */
    public WrapperPlayServerUnloadChunk(PacketSendEvent event) {
        this(event.getWrapper(WrapperPlayServerUnloadChunk.class));
    }

    private WrapperPlayServerUnloadChunk(WrapperPlayServerUnloadChunk source) {
        this(source.chunkX, source.chunkZ);
    }

    public int getChunkX() {
        return chunkX;
    }

    public int getChunkZ() {
        return chunkZ;
    }
}
