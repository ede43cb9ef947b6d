/*
 * Keeps a normalized weight per suspicion type, seeded with NORMAL at 1.0. update turns one
 * prediction result into raw per-type scores, normalizes them to sum to 1, and blends them into
 * the stored weights as a moving average with rate 0.35. trimWeights then caps the map at MAX
 * entries and renormalizes. weight, dominant and snapshot read the blended state, and reset
 * restores the seed.
 */
package anticheat;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.EnumMap;
import java.util.Map;

public final class SuspicionScorer {
    public static final int MAX = 8;
    private final EnumMap<SuspicionType, Double> weights;
    /**
     * Holds one marker string, produced by decode36 when the class loads; update looks for it
     * inside the uncertainty's last reason text.
     */
    private static final String[] reasonMarkers = {
        new String(decode36("BO7kL9c="), StandardCharsets.UTF_8)
    };

    public SuspicionScorer() {
        this.weights = new EnumMap<SuspicionType, Double>(SuspicionType.class);
        this.reset();
    }

    public void reset() {
        this.weights.clear();
        this.weights.put(SuspicionType.NORMAL, 1.0);
    }

    /**
     * Scores the current prediction per suspicion type, normalizes the scores and
     * blends them into the running weights.
     */
    public void update(PredictionResult ctx, boolean bedrock, boolean velocityPending, boolean skip03) {
        if (ctx == null) {
            return;
        }
        EnumMap<SuspicionType, Double> raw = new EnumMap<SuspicionType, Double>(SuspicionType.class);
        raw.put(SuspicionType.NORMAL, 1.0);
        // Since && binds tighter than ||, this means skip03 OR (small offsets AND small
        // deviation). Example: a horizontal uncertainty of 0.05 gives 0.35 + min(0.4, 0.2) = 0.55,
        // while 0.2 is capped at 0.75.
        if (skip03 || ctx.offsetX() + ctx.offsetZ() < 0.04 && ctx.deviation() < 0.03) {
            raw.put(SuspicionType.SKIP03, 0.35 + Math.min(0.4, ctx.uncertainty().horizontal() * 4.0));
        }
        if (velocityPending) {
            raw.put(SuspicionType.KNOCKBACK, 0.55);
            raw.put(SuspicionType.VELOCITY_PENDING, 0.4);
        }
        if (ctx.uncertainty().lastReason() != null && ctx.uncertainty().lastReason().contains(reasonMarkers[0])) {
            raw.put(SuspicionType.GHOST_BLOCK, 0.5);
        }
        if (bedrock) {
            raw.put(SuspicionType.BEDROCK_QUANT, 0.45);
        }
        if (ctx.unprotectedDomain() == ProtectionDomain.UNKNOWN_WORLD) {
            raw.put(SuspicionType.UNKNOWN_WORLD, 0.8);
        }
        // The NORMAL boost to 1.35 is only kept when no unprotected domain is reported.
        if (ctx.deviation() < 0.01) {
            double confidence = raw.get(SuspicionType.NORMAL) + 0.35;
            if (ctx.unprotectedDomain() == ProtectionDomain.NONE) {
                raw.put(SuspicionType.NORMAL, confidence);
            }
        }
        // Raw scores are normalized before blending, so NORMAL 1.0 with BEDROCK_QUANT 0.45 becomes
        // about 0.69 and 0.31.
        normalize(raw);
        this.blendScores(raw, 0.35);
    }

    public double weight(SuspicionType id) {
        // Types that were trimmed away or never scored read as 0.0.
        return this.weights.getOrDefault(id, 0.0);
    }

    public SuspicionType dominant() {
        SuspicionType best = SuspicionType.NORMAL;
        double bw = -1.0;
        for (Map.Entry<SuspicionType, Double> e : this.weights.entrySet()) {
            // Strict greater-than keeps the earlier entry in enum order when weights tie.
            if (!(e.getValue() > bw)) continue;
            bw = e.getValue();
            best = e.getKey();
        }
        return best;
    }

    public int size() {
        return this.weights.size();
    }

    public Map<SuspicionType, Double> snapshot() {
        // Returns a copy, so callers cannot change the stored weights.
        return new EnumMap<SuspicionType, Double>(this.weights);
    }

    // Exponential moving average of each type's weight toward the incoming score.
    private void blendScores(EnumMap<SuspicionType, Double> incoming, double learn) {
        // Looping over every enum value puts all types into the map, so types missing from the
        // incoming scores fade by a factor of 0.65 each call.
        for (SuspicionType suspicionType : SuspicionType.values()) {
            double old = this.weights.getOrDefault(suspicionType, 0.0);
            double novel = incoming.getOrDefault(suspicionType, 0.0);
            // Example: an old weight of 0.5 with no incoming score becomes 0.5 × 0.65 = 0.325.
            this.weights.put(suspicionType, old * (1.0 - learn) + novel * learn);
        }
        this.trimWeights();
    }

    // Drops the weakest non-NORMAL entries until at most MAX remain, then renormalizes.
    private void trimWeights() {
        while (this.weights.size() > MAX) {
            SuspicionType drop = null;
            double minW = Double.MAX_VALUE;
            for (Map.Entry<SuspicionType, Double> e : this.weights.entrySet()) {
                // NORMAL is never a candidate for removal.
                if (e.getKey() == SuspicionType.NORMAL || !(e.getValue() < minW)) continue;
                drop = e.getKey();
                minW = e.getValue();
            }
            // Without this break, a map holding no removable entry would loop forever.
            if (drop == null) break;
            this.weights.remove(drop);
        }
        normalize(this.weights);
    }

    private static void normalize(EnumMap<SuspicionType, Double> m) {
        double sum = 0.0;
        for (double v : m.values()) {
            sum += v;
        }
        // A zero or negative total resets the map to NORMAL alone, which also avoids dividing by
        // zero.
        if (sum <= 0.0) {
            m.clear();
            m.put(SuspicionType.NORMAL, 1.0);
        } else {
            for (Map.Entry<SuspicionType, Double> e : m.entrySet()) {
                e.setValue(e.getValue() / sum);
            }
        }
    }

    // Base64-decodes and XORs with a 16-byte key generated by a linear congruential generator.
    private static byte[] decode36(String encoded) {
        // The key depends only on the fixed seed, so every call builds the same 16 bytes, and
        // longer input reuses them in a cycle.
        byte[] data = Base64.getDecoder().decode(encoded);
        int len = data.length;
        byte[] key = new byte[16];
        int s = -887860295;
        for (int i = 0; i < 16; ++i) {
            // Each key byte is the top 8 bits of the 32-bit state, which wraps around on overflow.
            key[i] = (byte)((s = s * 1103515245 + 12345) >>> 24);
        }
        for (int i = 0; i < len; ++i) {
            data[i] = (byte)(data[i] ^ key[i % 16]);
        }
        return data;
    }
}
