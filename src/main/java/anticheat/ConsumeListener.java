package anticheat;

import com.alpha.ghostac.Main;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerItemConsumeEvent;

public class ConsumeListener implements Listener {

    private final Main plugin;

    private static final long FAST_CONSUME_MS = 100;
    private static final long SLOW_CONSUME_MS = 160;

    public ConsumeListener(Main plugin) {
        this.plugin = plugin;
    }

    private static final String[] decodedStrings = {
        new String(decode4(""), StandardCharsets.UTF_8),
        new String(decode4(""), StandardCharsets.UTF_8),
        new String(decode4(""), StandardCharsets.UTF_8),
        new String(decode4(""), StandardCharsets.UTF_8),
        new String(decode4(""), StandardCharsets.UTF_8)
    };

    // Base64-decodes and XORs with a 16-byte key stream from a linear congruential generator
    private static byte[] decode4(String s) {
        byte[] data = Base64.getDecoder().decode(s); int len = data.length;
        byte[] key = new byte[16]; int seed = -1558287493;
        for (int i = 0; i < 16; i++) { seed = seed * 1103515245 + 12345; key[i] = (byte)(seed >>> 24); }
        for (int i = 0; i < len; i++) data[i] ^= key[i % 16];
        return data;
    }

    @EventHandler
    public void onConsume(PlayerItemConsumeEvent event) {
        if (!plugin.isCheckEnabled(decodedStrings[0], decodedStrings[1])) return;

        Player player = event.getPlayer();
        if (player.hasPermission(decodedStrings[2])) return;

        PlayerData data = plugin.getData(player);
        if (data == null) return;

        if (data.isLagSpiking() || data.isTeleportExempt()) {
            data.setLastEatTime(System.currentTimeMillis());
            return;
        }

        long now = System.currentTimeMillis();
        long lastEat = data.getLastEatTime();
        long lastEatTime = lastEat;

        if (lastEatTime > 0) {
            long delta = now - lastEatTime;

            if (delta < FAST_CONSUME_MS) {

                String ckEat = decodedStrings[3];
                data.incrementBuffer(ckEat, 2.2);

                String sigKeyEat = decodedStrings[4];
                double sigStrengthEat = 2.0;
                data.registerSignal(sigKeyEat, sigStrengthEat, now);

                double consumeBuf = data.getBuffer(decodedStrings[3]);

                if (consumeBuf > 5.0) {
                    plugin.sendAlert(player, decodedStrings[3],
                            "rapid consume chain (" + delta + "ms)", event);
                    data.setBuffer(decodedStrings[3], 2.0);
                }
            }

            else if (delta < SLOW_CONSUME_MS) {
                String ckSlow = decodedStrings[3];
                data.incrementBuffer(ckSlow, 0.7);

                String sigKeyC1 = decodedStrings[4];
                double sigStrengthC1 = 0.7;
                data.registerSignal(sigKeyC1, sigStrengthC1, now);

                double consumeBufSlow = data.getBuffer(decodedStrings[3]);
                double limitBuf = 7.5;

                if (consumeBufSlow > limitBuf) {
                    plugin.sendAlert(player, decodedStrings[3],
                            "sustained fast consume (" + delta + "ms)", event);
                    data.setBuffer(decodedStrings[3], 3.0);
                }
            }

            else {
                String ckDecay = decodedStrings[3];
                double decay;
                if (delta > 400) {
                    decay = 0.35;
                } else {
                    decay = 0.12;
                }
                data.decrementBuffer(ckDecay, decay);
            }
        }

        data.setLastEatTime(now);
    }
}
