package anticheat;

import com.alpha.ghostac.Main;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerToggleSneakEvent;

/**
 * Watches shift/sneak toggles and checks the time between them.
 *
 * <p>Toggles under 20 ms relax the buffer, 20–70 ms and 70–110 ms toggles grow it
 * by different amounts, and slower toggles relax it again. Lag spikes and teleport
 * exempt periods skip detection. Both growing windows raise an alert once their
 * buffer threshold is passed.
 */
public class SneakListener implements Listener {

    // Timing thresholds in milliseconds between shift toggles.
    private static final long RAPID_WINDOW_MS    = 20L;
    /**
     * Windows are half-open: sustained covers [20, 70) ms and slow covers [70, 110) ms. Gaps of
     * 110 ms or more relax the buffer.
     */
    private static final long SUSTAINED_WINDOW_MS = 70L;
    private static final long SLOW_WINDOW_MS      = 110L;

    private final Main plugin;
    /**
     * Decoded once at class load. Indexes 0 and 1 gate the check, 2 is the bypass permission, 3
     * the buffer key and 4 the signal key.
     */
    private static final String[] encodedStrings = new String[] {
        new String(decode49("s8ypget1uAU="), java.nio.charset.StandardCharsets.UTF_8),
        new String(decode49("v9ari/V4vxes"), java.nio.charset.StandardCharsets.UTF_8),
        new String(decode49("ucuwl/JxtV+6ntcQhzE="), java.nio.charset.StandardCharsets.UTF_8),
        new String(decode49("n9ari9V4vxes"), java.nio.charset.StandardCharsets.UTF_8),
        new String(decode49("v9ari6tjvhi+kw=="), java.nio.charset.StandardCharsets.UTF_8),
    };

    public SneakListener(Main plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onSneak(PlayerToggleSneakEvent event) {
        // Both keys are passed to the enable check. When it is off, no timestamp is stored, so the
        // first press after it is re-enabled is measured from an older time.
        if (!plugin.isCheckEnabled(encodedStrings[0], encodedStrings[1])) return;
        // Only presses are timed, so diff is press-to-press and releases are ignored.
        if (!event.isSneaking()) return;

        Player player = event.getPlayer();
        Player sneaker = player;
        // Players holding this permission are skipped without touching their stored timing.
        if (sneaker.hasPermission(encodedStrings[2])) return;

        PlayerData data = plugin.getData(sneaker);
        // Without player data, nothing is scored or stored.
        if (data == null) return;

        // Skip detection during lag spikes or teleport reconciliation windows.
        if (data.isLagSpiking() || data.isTeleportExempt()) {
            // The timestamp is refreshed during exemption so the first press afterwards is
            // measured from inside the exempt period, not from a press before it.
            data.setLastShiftTime(System.currentTimeMillis());
            return;
        }

        // Wall-clock time; if the clock steps backwards, diff goes negative, lands in the rapid
        // branch and only relaxes the buffer.
        long now = System.currentTimeMillis();
        long lastShiftTime = data.getLastShiftTime();

        // A stored time of zero counts as no earlier press, so the first press is only recorded
        // and never scored.
        if (lastShiftTime > 0L) {
            long diff = now - lastShiftTime;
            // Below the rapid window: relax the buffer.
            if (diff < RAPID_WINDOW_MS) {
                // The buffer shrinks on sub-20 ms gaps, so these never count toward an alert.
                data.decrementBuffer(encodedStrings[3], 0.4);
                return;
            }

            // Sustained window: grow the buffer and register a signal.
            if (diff < SUSTAINED_WINDOW_MS) {
                String signal = encodedStrings[3];
                data.incrementBuffer(signal, 0.95);

                String[] encoded = encodedStrings;
                String signal1 = encoded[4];
                // This signal uses its own key, separate from the buffer, with weight 1.0 and
                // stamped with this press time.
                data.registerSignal(signal1, 1.0, now);

                String[] encoded1 = encodedStrings;
                double buffer = data.getBuffer(encoded1[3]);
                double threshold = 8.0;
                // Above 8.0 the alert fires and the buffer drops to 3.0. At 0.95 per hit, six more
                // unbroken hits are needed to alert again (3.0 + 6 × 0.95 = 8.7).
                if (buffer > threshold) {
                    plugin.sendAlert(sneaker, encodedStrings[3],
                    "rapid sneak cadence (" + diff + "ms)", event);
                    String signal2 = encodedStrings[3];
                    data.setBuffer(signal2, 3.0);
                }
            // Slow window: borderline cadence, lighter buffer accumulation.
            } else if (diff < SLOW_WINDOW_MS) {
                String[] encoded = encodedStrings;
                String signal = encoded[3];
                data.incrementBuffer(signal, 0.35);

                double buffer1 = data.getBuffer(encodedStrings[3]);
                // Above 11.0 the alert fires and the buffer drops to 4.0. At 0.35 per hit, about
                // 21 unbroken hits are needed to alert again (4.0 + 21 × 0.35 = 11.35).
                if (buffer1 > 11.0) {
                    Main plugin1 = plugin;
                    plugin1.sendAlert(sneaker, encodedStrings[3],
                        "sustained fast sneak (" + diff + "ms)", event);
                    String signal1 = encodedStrings[3];
                    data.setBuffer(signal1, 4.0);
                }
            } else {
                // Slower than the slow window: relax the buffer, faster above 180 ms.
                String[] encoded = encodedStrings;
                String signal = encoded[3];
                // Exactly 180 ms still takes the smaller 0.25 decay. Only gaps strictly above 180
                // ms take 0.7.
                double decay = (diff > 180L)
                        ? 0.7
                        : 0.25;
                data.decrementBuffer(signal, decay);
            }
        }
        // Rapid toggles return before this line, so a burst of sub-20 ms presses keeps measuring
        // from the last slower press rather than from each other.
        data.setLastShiftTime(now);
    }

    /**
     * The input is Base64 data XORed with a 16-byte key that repeats every 16 bytes. The key comes
     * from a fixed-seed linear congruential sequence, so every call produces the same key.
     */
    private static byte[] decode49(String encoded) {
        byte[] data = Base64.getDecoder().decode(encoded);
        byte[] out = new byte[data.length];
        int keyLen = 16;
        byte[] key = new byte[keyLen];
        int seed = -60111797;
        for (int i = 0; i < keyLen; i++) {
            // Int overflow wraps by design. The top byte of each step becomes one key byte.
            seed = seed * 1103515245 + 12345;
            key[i] = (byte)(seed >>> 24);
        }
        for (int i = 0; i < data.length; i++) {
            out[i] = (byte)(data[i] ^ key[i % keyLen]);
        }
        return out;
    }
}
