// Stand-in for the PacketEvents API (stubs/): only the members this project calls.
package com.github.retrooper.packetevents.protocol.player;

/** Client releases with their protocol numbers. */
public enum ClientVersion {
    V_1_8(47), V_1_12_2(340), V_1_16_5(754), V_1_20_4(765), V_1_21(767), V_1_21_2(768), V_1_21_4(769);

    private final int protocolVersion;

    ClientVersion(int protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    public int getProtocolVersion() {
        return protocolVersion;
    }
}
