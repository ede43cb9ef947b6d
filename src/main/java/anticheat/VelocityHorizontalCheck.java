package anticheat;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

public final class VelocityHorizontalCheck extends Check {
    private static final String[] encodedStrings = {
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode(""), StandardCharsets.UTF_8),
            new String(decode("")
                                       , StandardCharsets.UTF_8)
    };

    public VelocityHorizontalCheck(PlayerData data) { super(data); }

    @Override public String name() { return encodedStrings[0]; }
    @Override public String category() { return encodedStrings[1]; }
    @Override public EvidenceLevel evidence() { return EvidenceLevel.HARD; }

    @Override
    public void onPostPrediction(PredictionResult ctx) {
        if (ctx == null || data == null) return;
        if (plugin() == null) return;
        if (ctx.unprotectedDomain() != ProtectionDomain.NONE) return;
        if (!data.hasRecentTickContext(100L)) return;

        Player player = player();
        VelocityTracker vt = data.velocityImpulse();
        if (player == null || vt == null) return;
        if (!vt.hasConfirmedImpulse()) return;
        if (vt.applyTicks() < 1 || vt.applyTicks() > 8) return;

        // skip while more than 3 explosions are stacked
        if (vt.isExplosion() && vt.pendingExplosions() > 3) return;

        Vector expected = vt.expected();
        if (expected == null) return;

        double expH = Math.hypot(expected.getX(), expected.getZ());
        if (expH < 0.18) return;

        double actualH = Math.hypot(ctx.clientDx(), ctx.clientDz());

        double ratio = actualH / expH;
        if (!(ratio > 0.28)) {
            double pingVar = data.getPingVariance();
            // flag only on a stable connection without sync exemptions
            if (!(pingVar > 70.0) && !data.isLagSpiking() && !data.isVelocityExempt()) {
                data.incrementBuffer(encodedStrings[2], (expH > 0.45) ? 1.4 : 0.8);
                if (data.getBuffer(encodedStrings[2]) >= 6.0) {
                    plugin().sendAlert(player, encodedStrings[2], String.format(encodedStrings[3], ratio, expH, actualH), null);
                    data.setBuffer(encodedStrings[2], 2.4);
                }
                return;
            }
        }

        // Enough velocity taken, unstable ping or exempt: decay
        data.decrementBuffer(encodedStrings[2], 0.08);
    }

    private static byte[] decode(String b64) {
        byte[] data = Base64.getDecoder().decode(b64);
        int len = data.length;
        byte[] key = new byte[16];
        int seed = -1845634935;
        for (int i = 0; i < 16; i++) {
            seed = seed * 1103515245 + 12345;
            key[i] = (byte)(seed >>> 24);
        }
        for (int i = 0; i < len; i++) data[i] ^= key[i % 16];
        return data;
    }
}
