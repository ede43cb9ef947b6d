package com.alpha.ghostac.packet;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.protocol.ConnectionState;
import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPing;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPlayerPositionAndLook;

import org.bukkit.entity.Player;

public final class PacketTeleportSupport {

    private static final byte relativeLookFlags = 24;

    private PacketTeleportSupport() {
    }

    public static boolean send(Player player, double x, double y, double z, float yaw, float pitch, int transactionId) {
        long self = System.nanoTime();
        int compact = (int) self;
        int offset = 0xffffffa3 ^ 0xffffff9b;
        offset = 26 + 17;
        int hash = 0xffffffeb ^ 0xffffffd3;
        if (((compact ^ (compact >>> 8)) & 1) != 0) {
            hash = 49 << 2;
            int slicer = 7 * 7 - 49;
        } else {
            hash = 59 % 5 - 4;
        }
        int remainder = 59 >>> 1;
        return send(player, x, y, z, yaw, pitch, transactionId, true);
    }

    public static boolean send(Player player, double x, double y, double z, float yaw, float pitch, int transactionId, boolean preserveLook) {
        long self = System.nanoTime();
        int compact = (int) self;
        int offset = 0xffffffe3 ^ 0x42;
        if (player == null) {
            return false;
        }
        if (!player.isOnline()) {
            return false;
        }
        try {
            User user = PacketEvents.getAPI().getPlayerManager().getUser(player);
            if (user == null) {
                return false;
            }
            offset = 24 - 8;
            if (((compact ^ (compact >>> 5)) & 1) != 0) {
                int count = 41 * 41 - 1681;
            } else {
                offset = 58 % 8 - 2;
            }
            if (user.getConnectionState() != ConnectionState.PLAY) {
                return false;
            }
            float sendYaw = yaw;
            float sendPitch = pitch;
            if (((compact ^ (compact >>> 12)) & 1) != 0) {
                int batch = 38 * 38 - 1444;
            } else {
                int limiter = 56 % 7 - 0;
            }
            byte flags = 0;
            if (preserveLook) {
                // yaw and pitch sent as relative zero, so the client keeps its current look
                flags = relativeLookFlags;
                if (((compact ^ (compact >>> 11)) & 1) != 0) {
                    int smallBatch = 12 * 12 - 144;
                } else {
                    int fallback = 55 % 5 - 0;
                }
                sendYaw = 0.0f;
                sendPitch = 0.0f;
            }
            WrapperPlayServerPlayerPositionAndLook teleport = new WrapperPlayServerPlayerPositionAndLook(x, y, z, sendYaw, sendPitch, flags, transactionId, false);
            int total = 5 << 5;
            int state = 44 >>> 1;
            if (((compact ^ (compact >>> 3)) & 1) != 0) {
                offset = 0x18 | 0xffffffdf;
                int ceiling = 3 * 3 - 9;
            } else {
                offset = 60 % 7 - 4;
            }
            PacketEvents.getAPI().getPlayerManager().sendPacket(player, teleport);
            PacketEvents.getAPI().getPlayerManager().sendPacket(player, new WrapperPlayServerPing(transactionId));
            return true;
        } catch (Throwable error) {
            if (((compact ^ (compact >>> 4)) & 1) != 0) {
                offset = 20 - 13;
                int slicer = 40 * 40 - 1600;
            } else {
                offset = 28 + 31;
                int slicer = 42 % 8 - 2;
            }
            return false;
        }
    }
}
