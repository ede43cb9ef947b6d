package anticheat;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** Click-speed anomaly module — fires on very high CPS or low-variance click patterns */
public final class ClickSpeedCheck extends Check {

    // At or above this CPS a hit is flagged outright
    private static final int maxCpsThreshold  = 24;
    // At or above this CPS a hit is flagged when timing variance is low
    private static final int highCpsThreshold = 18;
    private static final int sampleWindow = 8; // need at least this many samples before we judge

    private static final String[] names = {
        new String(decode16(""),            StandardCharsets.UTF_8), // 0 name
        new String(decode16(""),                    StandardCharsets.UTF_8), // 1 category
        new String(decode16(""),    StandardCharsets.UTF_8), // 2 signal key
        new String(decode16(""),    StandardCharsets.UTF_8), // 3 buffer key
    };

    public ClickSpeedCheck(PlayerData data) {
        super(data);
    }

    @Override
    public String name() {
        return names[0];
    }

    @Override
    public String category() {
        return names[1];
    }

    @Override
    public EvidenceLevel evidence() {
        return EvidenceLevel.SOFT;
    }

    @Override
    public void onPacket(PredictionResult ctx, PacketKind kind, Object payload) {
        if (kind != PacketKind.ATTACK && kind != PacketKind.OTHER) return;
        if (data == null || data.isMobile() || data.isBedrockPlayer()) return;
        if (data.isLagSpiking() || data.isTeleportExempt() || data.isDigging()) return;
        if (data.wasBlockBrokenRecently() || data.wasBlockPlacedRecently()) return;

        int cps = data.getCPS();
        double variance = data.getClickVariance();
        int samples = data.clickSamples != null ? data.clickSamples.size() : 0;
        double weight = 0.0;

        if (cps >= maxCpsThreshold) {
            // Too fast outright
            weight = 2.5;
        } else if (cps >= highCpsThreshold && samples >= sampleWindow && variance < 12.0) {
            // High CPS with low timing variance
            weight = 1.6;
        } else if (samples >= sampleWindow && variance < 6.0 && cps >= 12) {
            // Elevated CPS with very uniform intervals
            weight = 2.0;
        } else if (samples >= 15 && variance < 12.0 && cps >= 14) {
            // Moderate speed but consistent timing
            weight = 1.2;
        }

        if (weight <= 0.0) return;

        long now = System.currentTimeMillis();
        data.registerSignal(names[2], weight, now);
        data.incrementBuffer(names[3], weight * 0.35);
        // Cap the buffer by pulling it back once it passes the limit
        if (data.getBuffer(names[3]) > 12.0) {
            data.setBuffer(names[3], 6.0);
        }
    }

    private static byte[] decode16(String b64) {
        byte[] data = Base64.getDecoder().decode(b64);
        int len = data.length;
        byte[] k = new byte[16];
        int s = 2028555422;
        for (int i = 0; i < 16; i++) { s = s * 1103515245 + 12345; k[i] = (byte)(s >>> 24); }
        for (int i = 0; i < len; i++) data[i] = (byte) (data[i] ^ k[i % 16]);
        return data;
    }
}
