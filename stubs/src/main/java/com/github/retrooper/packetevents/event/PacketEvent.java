// Stand-in for the PacketEvents API (stubs/): only the members this project calls.
package com.github.retrooper.packetevents.event;

/** A packet event, stamped with the time it was created. */
public abstract class PacketEvent {
    private final long timestamp = System.currentTimeMillis();

    /** Creation time in epoch milliseconds. */
    public long getTimestamp() {
        return timestamp;
    }
}
