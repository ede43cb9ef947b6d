// Stand-in for the PacketEvents API (stubs/): only the members this project calls.
package com.github.retrooper.packetevents.event;

/** A registered packet listener with its priority. */
public abstract class PacketListenerCommon {
    private volatile PacketListenerPriority priority = PacketListenerPriority.NORMAL;

    protected PacketListenerCommon() {
    }

    /** The priority given at registration (NORMAL until registered). */
    public PacketListenerPriority getPriority() {
        return priority;
    }

    void setPriority(PacketListenerPriority priority) {
        this.priority = priority;
    }

    /** Called for each packet a client sends. */
    public abstract void onPacketReceive(PacketReceiveEvent event);

    /** Called for each packet sent to a client. */
    public abstract void onPacketSend(PacketSendEvent event);
}
