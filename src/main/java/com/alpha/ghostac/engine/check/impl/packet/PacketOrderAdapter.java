package com.alpha.ghostac.engine.check.impl.packet;

import anticheat.Check;
import anticheat.EvidenceLevel;
import anticheat.CombatCheck;
import anticheat.PacketKind;
import anticheat.PlayerData;
import anticheat.PredictionResult;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

public final class PacketOrderAdapter extends Check {

    private static final String[] labels = new String[]{new String((decodeString("")), StandardCharsets.UTF_8), new String((decodeString("")), StandardCharsets.UTF_8), new String((decodeString("")), StandardCharsets.UTF_8), new String((decodeString("")), StandardCharsets.UTF_8)};

    public PacketOrderAdapter(PlayerData data) {
        super(data);
    }

    @Override
    public String name() {
        return labels[0];
    }

    @Override
    public String category() {
        return labels[1];
    }

    @Override
    public EvidenceLevel evidence() {
        return EvidenceLevel.HARD;
    }

    @Override
    public void onPacket(PredictionResult context, PacketKind packetKind, Object packet) {
        if (data == null) {
            return;
        }
        if (plugin() == null) {
            return;
        }
        FileConfiguration cfg = plugin().getConfig();
        String checkKey = labels[2];
        boolean enabled = cfg.getBoolean(checkKey, true);
        if (!enabled) {
            return;
        }
        cfg = plugin().getConfig();
        String fallbackKey = labels[3];
        enabled = cfg.getBoolean(fallbackKey, true);
        if (!enabled) {
            return;
        }
        if (packet instanceof PacketReceiveEvent) {
            PacketReceiveEvent receive = (PacketReceiveEvent) packet;
            Player bound = player();
            if (bound == null) {
                return;
            }
            CombatCheck.handlePacketReceive(bound, data, receive, plugin());
        }
    }

    // XORs the Base64-decoded bytes with a 16-byte key stream from a seeded LCG
    private static byte[] decodeString(String input) {
        byte[] mixed = Base64.getDecoder().decode(input);
        int length = mixed.length;
        byte[] pad = new byte[16];
        int seed = 760025418;
        for (int start = 0; start < 16; ++start) {
            seed = seed * 1103515245 + 12345;
            pad[start] = (byte) (seed >>> 24);
        }
        for (int index = 0; index < length; ++index) {
            mixed[index] = (byte) (mixed[index] ^ pad[index % 16]);
        }
        return mixed;
    }
}
