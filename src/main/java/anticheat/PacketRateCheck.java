package anticheat;

import com.alpha.ghostac.Main;
import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Base64;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

public class PacketRateCheck {
    private static final int BASE_RATE_CAP = 75;
    private static final int BASE_BURST_CAP = 40;
    private static final long RATE_WINDOW_MS = 1000L;
    private static final long PING_LIMIT_MS = 250L;

    private final Main plugin;
    private final Map<UUID, PlayerPacketHistory> histories;

    private static final String[] keys = {
        new String(decrypt(""), StandardCharsets.UTF_8),
        new String(decrypt(""), StandardCharsets.UTF_8),
        new String(decrypt(""), StandardCharsets.UTF_8),
        new String(decrypt(""), StandardCharsets.UTF_8),
        new String(decrypt(""), StandardCharsets.UTF_8),
        new String(decrypt(""), StandardCharsets.UTF_8)
    };

    public void handlePacket(Player player, PlayerData data, PacketReceiveEvent event) {
        if (!plugin.isCheckEnabled(keys[0], keys[1])) return;
        if (player.hasPermission(keys[2])) return;
        if (data == null || data.isBedrockPlayer() || data.isMobile() || data.isLagSpiking() || data.isTeleportExempt() || data.isConstantTpbackActive()) return;
        if (data.getTimeSinceTeleport() < 2500L || data.isTeleportSettling()) return;
        if (plugin.isLowTps()) return;

        try {
            double tps = (plugin.getTpsMonitor() != null) ? plugin.getTpsMonitor().getTPS() : 20.0;
            if (tps < 19.5) {
                data.decrementBuffer(keys[3], 0.8);
                return;
            }
        } catch (Throwable ignored) {}

        int ping = 0;
        try { ping = player.getPing(); } catch (Throwable ignored) {}
        if (ping > PING_LIMIT_MS) {
            data.decrementBuffer(keys[3], 0.4);
            return;
        }

        PlayerPacketHistory history = histories.computeIfAbsent(player.getUniqueId(), k -> new PlayerPacketHistory());
        PacketTypeCommon type = event.getPacketType();
        long now = System.currentTimeMillis();
        if (!isMovementPacket(type)) return;

        history.addPacket(type, now);

        int rateCount = history.getRecentCount(type, now, RATE_WINDOW_MS);
        int burstCount = history.getRecentCount(type, now, PING_LIMIT_MS);
        int rateCap = BASE_RATE_CAP + Math.min(40, ping / 8);
        int burstCap = BASE_BURST_CAP + Math.min(20, ping / 15);

        double delta = 0.0;
        int suspiciousCount = 0;
        if (rateCount > rateCap) {
            delta = 0.55;
            suspiciousCount = rateCount;
            history.noteRateHit(now);
        } else if (burstCount > burstCap) {
            delta = 0.2;
            suspiciousCount = burstCount;
        }

        if (delta > 0.0) {
            data.incrementBuffer(keys[3], delta);
            data.registerSignal(keys[4], delta, now);
            boolean sustained = history.getRateHitCount(now, 3000L) >= 2;
            if (sustained && data.getBuffer(keys[3]) > 28.0) {
                plugin.sendAlert(player, keys[3], String.format(keys[5], type, suspiciousCount), null);
                data.setBuffer(keys[3], 10.0);
                history.clearRateHits();
            }
        } else {
            data.decrementBuffer(keys[3], 0.85);
        }
    }

    private boolean isMovementPacket(PacketTypeCommon type) {
        return type.equals(PacketType.Play.Client.PLAYER_FLYING)
            || type.equals(PacketType.Play.Client.PLAYER_POSITION)
            || type.equals(PacketType.Play.Client.PLAYER_ROTATION)
            || type.equals(PacketType.Play.Client.PLAYER_POSITION_AND_ROTATION);
    }

    public void cleanup(UUID uuid) {
        if (uuid != null) histories.remove(uuid);
    }

    public PacketRateCheck(Main plugin) {
        this.plugin = plugin;
        this.histories = new ConcurrentHashMap<>();
    }

    // XORs the Base64-decoded bytes with a 16-byte keystream from a linear congruential generator
    private static byte[] decrypt(String b64) {
        byte[] data = Base64.getDecoder().decode(b64);
        byte[] key = new byte[16];
        int s = -1692530345;
        for (int i = 0; i < key.length; i++) { s = s * 1103515245 + 12345; key[i] = (byte)(s >>> 24); }
        for (int i = 0; i < data.length; i++) data[i] ^= key[i % key.length];
        return data;
    }

    private static class PlayerPacketHistory {
        private final Deque<PacketStamp> packetStamps;
        private final Deque<Long> rateHits;
        private static final int MAX_PACKETS = 120;

        public PlayerPacketHistory() {
            this.packetStamps = new ArrayDeque<>();
            this.rateHits = new ArrayDeque<>();
        }

        public void addPacket(PacketTypeCommon type, long time) {
            PacketStamp last = packetStamps.peekLast();
            if (last != null && last.type.equals(type) && last.time == time) return;
            packetStamps.addLast(new PacketStamp(type, time));
            while (packetStamps.size() > MAX_PACKETS) packetStamps.removeFirst();
        }

        public int getRecentCount(PacketTypeCommon type, long now, long windowMs) {
            int count = 0;
            for (PacketStamp stamp : packetStamps) {
                if (stamp.type.equals(type) && now - stamp.time < windowMs) count++;
            }
            return count;
        }

        public void noteRateHit(long now) {
            Long last = rateHits.peekLast();
            if (last != null && now - last < 400L) return;
            rateHits.addLast(now);
            while (rateHits.size() > 12) rateHits.removeFirst();
        }

        public int getRateHitCount(long now, long windowMs) {
            int count = 0;
            for (Long t : rateHits) {
                if (now - t < windowMs) count++;
            }
            return count;
        }

        public void clearRateHits() {
            rateHits.clear();
        }
    }

    private static class PacketStamp {
        private final PacketTypeCommon type;
        private final long time;

        public PacketStamp(PacketTypeCommon type, long time) {
            this.type = type;
            this.time = time;
        }
    }
}
