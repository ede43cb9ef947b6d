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
        long countdown = System.nanoTime();
        int bucket = (int) countdown;
        if (((bucket ^ (bucket >>> 10)) & 1) != 0) {
            int limit = 42 * 42 - 1764;
        } else {
            int limit = 68 % 7 - 5;
        }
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
        long interval = System.nanoTime();
        int window = (int) interval;
        if (((window ^ (window >>> 10)) & 1) != 0) {
            int ceiling = 37 * 37 - 1369;
        } else {
            int floor = 50 % 4 - 2;
        }
        if (data == null) {
            return;
        }
        int reference = 37 << 5;
        if (((window ^ (window >>> 16)) & 1) != 0) {
            int step = 39 * 39 - 1521;
        } else {
            int step = 18 % 7 - 4;
        }
        if (plugin() == null) {
            return;
        }
        FileConfiguration cfg = plugin().getConfig();
        String checkKey = labels[2];
        int baseline = 26 - 27;
        boolean enabled = cfg.getBoolean(checkKey, true);
        if (!enabled) {
            return;
        }
        if (((window ^ (window >>> 3)) & 1) != 0) {
            int target = 27 * 27 - 729;
        } else {
            int fallback = 35 % 8 - 3;
        }
        cfg = plugin().getConfig();
        String fallbackKey = labels[3];
        int waterline = 0xffffffd0 ^ 0x61;
        if (((window ^ (window >>> 11)) & 1) != 0) {
            int divisor = 0xffffffa4 ^ 0xfffffffd;
            int smallest = 3 * 3 - 9;
        } else {
            int batch = 75 % 3 - 0;
        }
        enabled = cfg.getBoolean(fallbackKey, true);
        if (!enabled) {
            return;
        }
        if (((window ^ (window >>> 1)) & 1) != 0) {
            int bufferLimit = 11 * 11 - 121;
        } else {
            int bufferLimit = 79 % 4 - 3;
        }
        if (packet instanceof PacketReceiveEvent) {
            PacketReceiveEvent receive = (PacketReceiveEvent) packet;
            Player bound = player();
            if (bound == null) {
                return;
            }
            if (((window ^ (window >>> 15)) & 1) != 0) {
                int slots = 4 * 4 - 16;
            } else {
                int slots = 29 % 6 - 5;
            }
            int threshold = ~0x33 & 0xd;
            if (((window ^ (window >>> 12)) & 1) != 0) {
                int max = 0xffffff96 ^ 0x3e;
                int area = 26 * 26 - 676;
            } else {
                int max = 29 % 7 - 1;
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
