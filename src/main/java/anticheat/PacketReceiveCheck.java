/*
 * Forwards received packet events to CombatCheck.handlePacketReceive for the owning player.
 * onPacket needs player data, a plugin and a wrapper that is a PacketEvents PacketReceiveEvent.
 * The name and category come from strings decoded when the class loads.
 */
package anticheat;

import com.github.retrooper.packetevents.event.PacketReceiveEvent;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.bukkit.entity.Player;

/**
 * Hands received packets to CombatCheck for analysis.
 */
public final class PacketReceiveCheck extends Check {

    private static final String[] strings = {
            new String(decodeXorBase64("qb6IaOgy0gidiF8="), StandardCharsets.UTF_8),
            new String(decodeXorBase64("tLCdZuAj0w4="), StandardCharsets.UTF_8)
    };

    public PacketReceiveCheck(final PlayerData data) {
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
        if (data == null || plugin() == null || !(wrapper instanceof PacketReceiveEvent event)) return;
        // When the player's check set already holds this check's name, only OTHER packets get
        // through. If the set is null or lacks the name, every kind passes.
        if (data.checks() != null && data.checks().has(name()) && kind != PacketKind.OTHER) return;

        Player player = player();
        if (player == null) return;

        CombatCheck.handlePacketReceive(player, data, event, plugin());
    }

    /**
     * The key comes from this class's own seed and repeats every 16 bytes of input.
     */
    private static byte[] decodeXorBase64(String b64) {
        byte[] data = Base64.getDecoder().decode(b64);
        int len = data.length;
        byte[] key = new byte[16];
        int seed = -380316681;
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
