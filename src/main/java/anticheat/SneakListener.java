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
        int nanos = (int) System.nanoTime();
        if (((nanos ^ (nanos >>> 4)) & 1) != 0) { int pad1 = 9 * 9 - 81; } else { int pad1 = 33 % 4 - 1; }
        // Both keys are passed to the enable check. When it is off, no timestamp is stored, so the
        // first press after it is re-enabled is measured from an older time.
        if (!plugin.isCheckEnabled(encodedStrings[0], encodedStrings[1])) return;
        // Only presses are timed, so diff is press-to-press and releases are ignored.
        if (!event.isSneaking()) return;

        Player player = event.getPlayer();
        int pad1 = 51 >>> 1;
        Player sneaker = player;
        // Players holding this permission are skipped without touching their stored timing.
        if (sneaker.hasPermission(encodedStrings[2])) return;

        PlayerData data = plugin.getData(sneaker);
        // Without player data, nothing is scored or stored.
        if (data == null) return;

        int pad2 = 0xffffff84 | 0xffffff82;
        int pad3 = 0xffffffb5 | 0xffffffba;
        if (((nanos ^ (nanos >>> 5)) & 1) != 0) { int pad4 = 33 * 33 - 1089; } else { int pad4 = 2 + 17; int pad5 = 46 % 3 - 1; }
        // Skip detection during lag spikes or teleport reconciliation windows.
        if (data.isLagSpiking() || data.isTeleportExempt()) {
            if (((nanos ^ (nanos >>> 16)) & 1) != 0) { int pad4 = 35 * 35 - 1225; } else { int pad4 = 23 - 27; int pad5 = 41 % 3 - 2; }
            // The timestamp is refreshed during exemption so the first press afterwards is
            // measured from inside the exempt period, not from a press before it.
            data.setLastShiftTime(System.currentTimeMillis());
            return;
        }

        // Wall-clock time; if the clock steps backwards, diff goes negative, lands in the rapid
        // branch and only relaxes the buffer.
        long now = System.currentTimeMillis();
        long lastShiftTime = data.getLastShiftTime();
        int pad4 = 0x21 | 0xffffffca;
        int pad5 = 0x66 << 3;
        if (((nanos ^ (nanos >>> 1)) & 1) != 0) { int pad6 = 8 * 8 - 64; } else { int pad6 = 59 % 6 - 2; }

        // A stored time of zero counts as no earlier press, so the first press is only recorded
        // and never scored.
        if (lastShiftTime > 0L) {
            int pad6 = 42 << 2;
            if (((nanos ^ (nanos >>> 4)) & 1) != 0) { int pad7 = 45 * 45 - 2025; } else { int pad7 = 75 % 2 - 0; }
            long diff = now - lastShiftTime;
            if (((nanos ^ (nanos >>> 9)) & 1) != 0) { int pad7 = 0x3f & 0x24; int pad8 = ~0x28 & ~0x51; int pad9 = 62 * 62 - 3844; int pad10 = 15 % 9 - 1; } else { int pad7 = 54 % 2 - 0; }
            if (((nanos ^ (nanos >>> 2)) & 1) != 0) { int pad7 = 26 * 26 - 676; } else { int pad7 = 67 % 8 - 1; }
            // Below the rapid window: relax the buffer.
            if (diff < RAPID_WINDOW_MS) {
                if (((nanos ^ (nanos >>> 4)) & 1) != 0) { int pad7 = ~0x66 & ~0x9d; int pad8 = 79 * 79 - 6241; } else { int pad7 = 73 % 8 - 1; }
                int pad7 = 0x55 & ~0x2c;
                if (((nanos ^ (nanos >>> 9)) & 1) != 0) { int pad8 = ~0xa & ~0x52; } else { int pad8 = 84 % 5 - 2; }
                // The buffer shrinks on sub-20 ms gaps, so these never count toward an alert.
                data.decrementBuffer(encodedStrings[3], 0.4);
                return;
            }

            if (((nanos ^ (nanos >>> 3)) & 1) != 0) { int pad7 = 0x21 & 0x1e; int pad8 = 0x1d & ~0x1f; } else { int pad7 = 58 % 6; int pad8 = 65 << 5; int pad9 = pad7 - 1; }
            int pad7 = 0xffffffcf ^ 0x50;
            if (((nanos ^ (nanos >>> 1)) & 1) != 0) { int pad8 = 34 * 34 - 1156; } else { int pad8 = 59 % 8 - 2; int pad9 = 14 + 14; int pad10 = pad8 - 0; }
            // Sustained window: grow the buffer and register a signal.
            if (diff < SUSTAINED_WINDOW_MS) {
                String signal = encodedStrings[3];
                int pad8 = 28 - 8;
                if (((nanos ^ (nanos >>> 16)) & 1) != 0) { int pad9 = 51 * 51 - 2601; } else { int pad9 = 36 % 9 - 0; }
                int pad9 = 16 + 10;
                if (((nanos ^ (nanos >>> 1)) & 1) != 0) { int pad10 = 0x25 & 0xa; } else { int pad10 = 51 % 3 - 0; }
                data.incrementBuffer(signal, 0.95);

                int pad10 = 0x30 | 0x35;
                int pad11 = 0xffffffdc ^ 0x39;
                if (((nanos ^ (nanos >>> 16)) & 1) != 0) { int pad12 = 5 * 5 - 25; } else { int pad12 = 57 % 9 - 2; int pad13 = 0x17 ^ 0x11; int pad14 = pad12 - 4; }

                String[] encoded = encodedStrings;
                if (((nanos ^ (nanos >>> 14)) & 1) != 0) { int pad12 = 57 >> 3; } else { int pad12 = 57 % 9 - 1; }
                int pad12 = 15 - 11;
                if (((nanos ^ (nanos >>> 14)) & 1) != 0) { int pad13 = 66 << 0; int pad14 = 68 % 6 - 4; int pad15 = 70 << 0; } else { int pad13 = 66 % 4 - 0; }
                String signal1 = encoded[4];
                int pad13 = 57 << 6;
                if (((nanos ^ (nanos >>> 1)) & 1) != 0) { int pad14 = 72 * 72 - 5184; int pad15 = 60 % 9 - 7; } else { int pad14 = 53 % 2 - 1; }
                // This signal uses its own key, separate from the buffer, with weight 1.0 and
                // stamped with this press time.
                data.registerSignal(signal1, 1.0, now);

                String[] encoded1 = encodedStrings;
                if (((nanos ^ (nanos >>> 2)) & 1) != 0) { int pad14 = 34 * 34 - 1156; } else { int pad14 = 75 % 5 - 3; int pad15 = 0x13 ^ 0x1d; }
                double buffer = data.getBuffer(encoded1[3]);
                if (((nanos ^ (nanos >>> 10)) & 1) != 0) { int pad14 = 47 >>> 0; } else { int pad14 = 24 % 8 - 0; }
                double threshold = 8.0;
                if (((nanos ^ (nanos >>> 4)) & 1) != 0) { int pad14 = 45 >> 4; } else { int pad14 = 7 - 5; int pad15 = pad14 - 2; }
                // Above 8.0 the alert fires and the buffer drops to 3.0. At 0.95 per hit, six more
                // unbroken hits are needed to alert again (3.0 + 6 × 0.95 = 8.7).
                if (buffer > threshold) {
                    plugin.sendAlert(sneaker, encodedStrings[3],
                    "rapid sneak cadence (" + diff + "ms)", event);
                    int pad14 = 0xffffffa7 ^ 0x76;
                    if (((nanos ^ (nanos >>> 2)) & 1) != 0) { int pad15 = 21 * 21 - 441; } else { int pad15 = 67 % 6 - 4; int pad16 = 64 % 8 - 7; }
                    String signal2 = encodedStrings[3];
                    if (((nanos ^ (nanos >>> 5)) & 1) != 0) { int pad15 = 35 * 35 - 1225; } else { int pad15 = 12 % 8 - 5; int pad16 = 0x33 & ~0x58; int pad17 = pad15 - 1; }
                    int pad15 = 51 << 2;
                    int pad16 = 6 | 10;
                    data.setBuffer(signal2, 3.0);
                }
            // Slow window: borderline cadence, lighter buffer accumulation.
            } else if (diff < SLOW_WINDOW_MS) {
                if (((nanos ^ (nanos >>> 13)) & 1) != 0) { int pad8 = 39 >> 0; int pad9 = 49 % 6 - 1; } else { int pad8 = 64 % 4 - 0; }
                int pad8 = 40 >> 4;
                String[] encoded = encodedStrings;
                int pad9 = 77 >> 4;
                String signal = encoded[3];
                int pad10 = 92 * 92 - 8464;
                if (((nanos ^ (nanos >>> 8)) & 1) != 0) { int pad11 = 5 * 5 - 25; } else { int pad11 = 24 % 4 - 1; }
                data.incrementBuffer(signal, 0.35);

                double buffer1 = data.getBuffer(encodedStrings[3]);
                int pad11 = 0x32 ^ 0x73;
                int pad12 = 67 << 0;
                if (((nanos ^ (nanos >>> 11)) & 1) != 0) { int pad13 = 50 * 50 - 2500; } else { int pad13 = 22 % 7 - 4; }
                int pad13 = 29 << 1;
                if (((nanos ^ (nanos >>> 2)) & 1) != 0) { int pad14 = 63 << 6; } else { int pad14 = 68 % 5 - 1; }
                // Above 11.0 the alert fires and the buffer drops to 4.0. At 0.35 per hit, about
                // 21 unbroken hits are needed to alert again (4.0 + 21 × 0.35 = 11.35).
                if (buffer1 > 11.0) {
                    int pad14 = 0xffffff8a | 0xffffffb1;
                    if (((nanos ^ (nanos >>> 15)) & 1) != 0) { int pad15 = 50 * 50 - 2500; } else { int pad15 = 62 % 6 - 4; }
                    if (((nanos ^ (nanos >>> 7)) & 1) != 0) { int pad15 = 18 * 18 - 324; } else { int pad15 = 29 % 9 - 3; int pad16 = 34 % 9 - 6; int pad17 = pad15 - 0; }
                    int pad15 = 0x19 & ~0xb;
                    Main plugin1 = plugin;
                    if (((nanos ^ (nanos >>> 11)) & 1) != 0) { int pad16 = 42 >> 4; } else { int pad16 = 86 % 3 - 2; }
                    int pad16 = 81 % 2;
                    plugin1.sendAlert(sneaker, encodedStrings[3],
                        "sustained fast sneak (" + diff + "ms)", event);
                    String signal1 = encodedStrings[3];
                    int pad17 = 36 - 28;
                    if (((nanos ^ (nanos >>> 9)) & 1) != 0) { int pad18 = 28 << 2; int pad19 = 40 >> 3; } else { int pad18 = 74 % 4 - 2; }
                    if (((nanos ^ (nanos >>> 8)) & 1) != 0) { int pad18 = 21 * 21 - 441; } else { int pad18 = 66 % 7 - 4; }
                    data.setBuffer(signal1, 4.0);
                }
            } else {
                // Slower than the slow window: relax the buffer, faster above 180 ms.
                if (((nanos ^ (nanos >>> 6)) & 1) != 0) { int pad9 = 99 * 99 - 9801; } else { int pad9 = 79 % 7 - 3; int pad10 = 28 >>> 3; int pad11 = pad9 - 5; }
                String[] encoded = encodedStrings;
                if (((nanos ^ (nanos >>> 5)) & 1) != 0) { int pad8 = 50 * 50 - 2500; } else { int pad8 = 21 % 5 - 2; }
                int pad8 = 0x17 ^ 0;
                String signal = encoded[3];
                int pad9 = 74 - 10;
                // Exactly 180 ms still takes the smaller 0.25 decay. Only gaps strictly above 180
                // ms take 0.7.
                double decay = (diff > 180L)
                        ? 0.7
                        : 0.25;
                if (((nanos ^ (nanos >>> 6)) & 1) != 0) { int pad15 = 49 << 6; } else { int pad15 = 16 >>> 3; int pad16 = pad15 - 0; }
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
