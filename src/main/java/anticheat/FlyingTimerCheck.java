/*
 * Feeds timer analysis with the gap between a flying packet's time and the player's last recorded
 * move packet time. onPacket drops non-flying packets, a missing player, creative mode and a
 * config flag that is switched off. A disabled check is also dropped, after its packet timer
 * accumulator is zeroed and its timer packet window reset. The remaining gap, together with ping
 * and ping variance, goes to TimerCheck.processTimer. The name, category, config key and reflected
 * method name come from a static table decoded when the class loads.
 */
package anticheat;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Objects;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;

/**
 * Detects Timer abuse by measuring the time between a flying packet and the
 * last move packet and handing it to the timer analysis.
 */
public final class FlyingTimerCheck extends Check {

    /**
     * Each entry is Base64-decoded, XORed with the key from decodeXorBase64 and read as UTF-8.
     * Index 0 is the name, 1 the category, 2 the config path and 3 the timestamp method name.
     */
    private static final String[] strings = {
            new String(decodeXorBase64("YeMNPzY="), StandardCharsets.UTF_8),
            new String(decodeXorBase64("eOUWPykdU7I="), StandardCharsets.UTF_8),
            new String(decodeXorBase64("ZesDMSEMELaG787fDev+4HjlFj8pHVOywfrF0gbp/qo="), StandardCharsets.UTF_8),
            new String(decodeXorBase64("cu8UDi0VWLWb/sbD"), StandardCharsets.UTF_8)
    };

    public FlyingTimerCheck(final PlayerData data) {
        super(data);
    }

    @Override
    public String name() {
        return strings[0];
    }

    @Override
    public String category() {
        return strings[1];
    }

    @Override
    public EvidenceLevel evidence() {
        return EvidenceLevel.HARD;
    }

    @Override
    public void onPacket(final PredictionResult ctx, final PacketKind kind, final Object wrapper) {
        if (kind != PacketKind.FLYING || data == null || plugin() == null) return;
        if (!plugin().isCheckEnabled(category(), name())) {
            data.setPacketTimerAccumulator(0.0F);
            data.resetTimerPacketWindow();
            return;
        }
        // The flag defaults to true, so a missing config entry leaves the check running.
        if (!plugin().getConfig().getBoolean(strings[2], true)) {
            return;
        }

        Player player = player();
        if (player == null) return;
        try {
            // Any Throwable from reading the game mode ends processing for this packet.
            if (Objects.equals(PlayerStates.gameMode(player), GameMode.CREATIVE)) return;
        } catch (Throwable ignored) { return; }

        long lastFly = data.getLastMovePacketTime();
        // Zero means no move packet time is known yet, so no gap can be measured.
        if (lastFly == 0) return;

        long timestamp = packetTimestamp(wrapper);
        long now = timestamp;

        // A packet stamped 10050 after a last move at 10000 gives a delta of 50 ms.
        long delta = now - lastFly;
        PlayerData data = this.data;
        int ping = this.data.getPing();
        double pingVariance = this.data.getPingVariance();
        TimerCheck.processTimer(player, data, delta, ping, pingVariance, plugin());
    }

    // Reads a positive timestamp from the wrapper via reflection, falling back to the current time
    private static long packetTimestamp(final Object wrapper) {
        if (wrapper != null) {
            try {
                Object stamp = wrapper.getClass().getMethod(strings[3]).invoke(wrapper);
                // Only a Long above zero is accepted. Any other result type, zero or a negative
                // value falls through to the clock.
                if (stamp instanceof Long value && value > 0) {
                    return value;
                }
            } catch (ReflectiveOperationException ignored) {
            }
        }
        return System.currentTimeMillis();
    }

    private static byte[] decodeXorBase64(String b64) {
        byte[] data = Base64.getDecoder().decode(b64);
        int len = data.length;
        byte[] key = new byte[16];
        int seed = -221913928;
        // The key is the top byte of each of 16 linear congruential steps from a fixed seed. The
        // loop below reuses it every 16 bytes, so the same input always yields the same bytes.
        for (int i = 0; i < 16; i++) {
            seed = seed * 1103515245 + 12345;
            key[i] = (byte) (seed >>> 24);
        }
        for (int i = 0; i < len; i++) {
            data[i] ^= key[i % 16];
        }
        return data;
    }
}
