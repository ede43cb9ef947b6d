// Stand-in for the PacketEvents API (stubs/): only the members this project calls.
package com.github.retrooper.packetevents.manager.server;

/** Server versions with their protocol numbers: the one the stand-in server runs. */
public enum ServerVersion {
    V_1_21_4(769);

    private final int protocolVersion;

    ServerVersion(int protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    public int getProtocolVersion() {
        return protocolVersion;
    }
}
