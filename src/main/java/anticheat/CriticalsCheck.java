package anticheat;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;

public final class CriticalsCheck extends Check {
    private static final String[] names = {
        new String(decode17("QDAhIeMdq8qr"),        StandardCharsets.UTF_8), // 0 name
        new String(decode17("QC0lN+sK"),            StandardCharsets.UTF_8), // 1 category
    };

    public CriticalsCheck(PlayerData data) {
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
        return EvidenceLevel.HARD;
    }

    @Override
    public void onPacket(PredictionResult ctx, PacketKind kind, Object payload) {
        if (payload instanceof EntityDamageByEntityEvent e) {
            Player attacker = player();
            ReachCheck combat = (plugin() == null) ? null : plugin().getCombatProcessor();
            if (attacker != null && combat != null) {
                combat.handleCriticalsCheck(attacker, data, e);
            }
        }
    }

    private static byte[] decode17(String b64) {
        byte[] data = Base64.getDecoder().decode(b64);
        int len = data.length;
        byte[] k = new byte[16];
        int s = 135069119;
        for (int i = 0; i < 16; i++) { s = s * 1103515245 + 12345; k[i] = (byte)(s >>> 24); }
        for (int i = 0; i < len; i++) data[i] = (byte) (data[i] ^ k[i % 16]);
        return data;
    }
}
