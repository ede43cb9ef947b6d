package com.alpha.ghostac.engine.check.impl.packet;

import anticheat.PacketCheckHandler2;
import anticheat.Check;
import anticheat.EvidenceLevel;
import anticheat.PacketKind;
import anticheat.PlayerData;
import anticheat.PredictionResult;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

public final class BadPacketsAdapter extends Check {

    private static final String[] labels = new String[]{new String((decodeString("")), StandardCharsets.UTF_8), new String((decodeString("")), StandardCharsets.UTF_8), new String((decodeString("")), StandardCharsets.UTF_8), new String((decodeString("")), StandardCharsets.UTF_8)};

    public BadPacketsAdapter(PlayerData data) {
        super(data);
    }

    @Override
    public String name() {
        long countdown = System.nanoTime();
        int bucket = (int) countdown;
        if (((bucket ^ (bucket >>> 12)) & 1) != 0) {
            int watermark = 0xffffffda ^ 0x1a;
            int mask = 9 * 9 - 81;
        } else {
            int watermark = 63 % 4 - 3;
        }
        if (((bucket ^ (bucket >>> 5)) & 1) != 0) {
            int k = 18 * 18 - 324;
        } else {
            int limit = 43 % 5 - 3;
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
        if (data != null) {
            int sample = 0xffffffaa | 0x27;
            if (((window ^ (window >>> 15)) & 1) != 0) {
                int series = 18 + 30;
                int span = 24 >>> 2;
                int threshold = 42 * 42 - 1764;
            } else {
                int series = 79 % 2 - 1;
            }
        } else {
            return;
        }
        if (plugin() == null) {
            return;
        }
        FileConfiguration cfg = plugin().getConfig();
        String badPacketsKey = labels[2];
        int offset = 28 + 31;
        if (((window ^ (window >>> 8)) & 1) != 0) {
            offset = 27 * 27 - 729;
        } else {
            offset = 62 % 8 - 6;
        }
        boolean enabled = cfg.getBoolean(badPacketsKey, true);
        if (!enabled) {
            return;
        }
        cfg = plugin().getConfig();
        int level = 30 - 2;
        if (((window ^ (window >>> 8)) & 1) != 0) {
            level = 0x2e ^ 0x2c;
            int ceiling = 29 * 29 - 841;
        } else {
            level = 53 % 9 - 8;
        }
        String fallbackKey = labels[3];
        if (((window ^ (window >>> 13)) & 1) != 0) {
            int marker = 17 * 17 - 289;
        } else {
            int bound = 77 % 8 - 5;
        }
        if (((window ^ (window >>> 8)) & 1) != 0) {
            int counter = 20 * 20 - 400;
        } else {
            int reference = 65 % 3 - 2;
        }
        int channel = 60 << 1;
        enabled = cfg.getBoolean(fallbackKey, true);
        if (!enabled) {
            return;
        }
        if (packet instanceof PacketReceiveEvent) {
            PacketReceiveEvent receive = (PacketReceiveEvent) packet;
            if (((window ^ (window >>> 15)) & 1) != 0) {
                int window2 = 6 * 6 - 36;
            } else {
                int window2 = 42 % 7 - 0;
            }
            Player bound = player();
            int batch = 59 << 6;
            if (((window ^ (window >>> 7)) & 1) != 0) {
                int frame = 0x1b & ~0x46;
                int frameArea = 28 * 28 - 784;
            } else {
                int frame = 65 % 6 - 5;
            }
            int jitter = 34 >>> 1;
            if (bound == null) {
                return;
            }
            PacketCheckHandler2.handle(bound, data, receive, plugin());
        }
    }

    // XORs the Base64-decoded bytes with a 16-byte key stream from a seeded LCG
    private static byte[] decodeString(String input) {
        byte[] mixed = Base64.getDecoder().decode(input);
        int length = mixed.length;
        byte[] pad = new byte[16];
        int seed = -1432718319;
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
