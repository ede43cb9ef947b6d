/*
 * Registers a check with a name, a category and a HARD evidence level that ignores every packet.
 * Its two display strings are decoded when the class loads, by XOR against a 16-byte key built
 * from a seed.
 */
package anticheat;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Check that does not handle any packets.
 */
public final class InertCheck extends Check {

    private static final String[] strings = {
            new String(decodeXorBase64("4uQLyCk37aubrOox1IqGcg=="), StandardCharsets.UTF_8),
            new String(decodeXorBase64("9/0CyCk//Q=="), StandardCharsets.UTF_8)
    };

    public InertCheck(final PlayerData data) {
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
        // No-op
    }

    /**
     * Uses the same scheme as the other checks but with its own seed, so only strings encoded for
     * this seed read correctly here.
     */
    private static byte[] decodeXorBase64(String b64) {
        byte[] data = Base64.getDecoder().decode(b64);
        int len = data.length;
        byte[] key = new byte[16];
        int seed = -704966751;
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
