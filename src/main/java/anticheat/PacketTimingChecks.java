package anticheat;

import com.alpha.ghostac.Main;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.bukkit.entity.Player;

public class PacketTimingChecks {

    private final Main main;

    public PacketTimingChecks(Main main) {
        this.main = main;
    }

    // Encrypted check, buffer and signal names, decoded when the class loads
    private static final String[] keys = {
            new String(decodeString(""), StandardCharsets.UTF_8),
            new String(decodeString(""), StandardCharsets.UTF_8),
            new String(decodeString(""), StandardCharsets.UTF_8),
            new String(decodeString(""), StandardCharsets.UTF_8),
            new String(decodeString(""), StandardCharsets.UTF_8),
            new String(decodeString(""), StandardCharsets.UTF_8),
            new String(decodeString(""), StandardCharsets.UTF_8)
    };

    // Flags packets arriving almost back to back on a stable, low-ping connection
    public void checkTickBase(Player player, PlayerData data, long now, long lastPacketTime) {
        if (!main.isCheckEnabled(keys[0], keys[1])) return;

        long delay = now - lastPacketTime;
        double pingVariance = data.getPingVariance();

        boolean varianceSpike;
        if (pingVariance > 50.0) {
            varianceSpike = true;
        } else {
            varianceSpike = false;
        }
        boolean isUnstable = varianceSpike;

        if (delay < 5L) {
            if (!data.isLagSpiking()) {
                if (data.getPing() < 120 && !isUnstable) {
                    if (!data.isMobile()) {
                        String dKey = keys[2];
                        data.incrementBuffer(dKey, 1.5);

                        String bufTmp = keys[3];
                        data.registerSignal(bufTmp, 1.3, now);

                        if (data.getBuffer(keys[2]) > 6.0) {
                            Main m = this.main;
                            String pk = keys[2];
                            String str = "Spoofing packet ticks (ping=" + data.getPing() + ", delay=" + delay + "ms)";
                            m.sendAlert(player, pk, str, null);
                            data.setBuffer(keys[2], 3.0);
                        }
                        return;
                    }
                }
            }
        }

        String[] keyv = keys;
        data.decrementBuffer(keyv[2], 0.3);
    }

    // Flags interactive packets that arrive after a suspiciously long hold for the player's ping
    public void checkBackTrack(Player player, PlayerData data, long now, long lastPacketTime) {
        if (!main.isCheckEnabled(keys[0], keys[4])) return;

        if (player == null) return;

        if (data == null) return;

        if (data.isLagSpiking() || data.isTeleportExempt() || data.isMobile()) {
            String holding = keys[5];
            data.decrementBuffer(holding, 0.5);
            return;
        }

        long diff = now - lastPacketTime;

        int ping = Math.max(0, data.getPing());

        double var = data.getPingVariance();

        if (var > 60.0) {
            data.decrementBuffer(keys[5], 0.4);
        } else if (ping < 120) {
            double pp = ping;
            long minDiff = Math.max(1100L, (long) (pp * 4.5 + 500.0));
            long maxDiff = 1800L;

            if (diff > minDiff && diff < maxDiff) {
                String ky1 = keys[5];
                data.incrementBuffer(ky1, 0.55);

                String alertKey = keys[6];
                data.registerSignal(alertKey, 0.6, now);

                String tgg1 = keys[5];
                if (data.getBuffer(tgg1) > 10.0) {
                    main.sendAlert(player, keys[5], "Holding interactive packets (delta=" + diff + "ms)", null);
                    data.setBuffer(keys[5], 4.0);
                }
            } else {
                data.decrementBuffer(keys[5], 0.35);
            }
        } else {
            data.decrementBuffer(keys[5], 0.4);
        }
    }

    private static byte[] decodeString(String encoded) {
        byte[] data = Base64.getDecoder().decode(encoded);
        byte[] decrypted = decodeBytes(data);
        return decrypted;
    }

    // XORs the bytes in place with a 16-byte keystream from a linear congruential generator
    private static byte[] decodeBytes(byte[] data) {
        int len = data.length; byte[] key = new byte[16]; int seed = -1341945916;
        for (int idx = 0; idx < 16; idx++) { seed = seed * 1103515245 + 12345; key[idx] = (byte) (seed >>> 24); }
        for (int ik = 0; ik < len; ik++) { data[ik] = (byte) (data[ik] ^ key[ik % 16]); }
        return data;
    }
}
