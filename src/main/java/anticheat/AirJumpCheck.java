package anticheat;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.bukkit.entity.Player;

/**
 * Hands the last move frame to the movement processor's air-jump handling.
 */
public final class AirJumpCheck extends Check {
    private static final String[] encodedStrings = {
            new String(decode("rDAaonH3CQ=="), StandardCharsets.UTF_8),
            new String(decode("oDYerWn/F4M="), StandardCharsets.UTF_8)
    };

    public AirJumpCheck(PlayerData data) { super(data); }

    @Override public String name()     { return encodedStrings[0]; }
    @Override public String category() { return encodedStrings[1]; }
    @Override public EvidenceLevel evidence() { return EvidenceLevel.HARD; }

    @Override
    public void onPostPrediction(PredictionResult result) {
        // Geyser 豁免：跳過檢查
        if (data != null && data.isGeyserExempt()) return;

        Player player = player();
        MoveContext frame = data == null ? null : data.lastMoveFrame();
        MovementProcessor movementProcessor = plugin() == null ? null : plugin().getMovementProcessor();
        if (player == null || frame == null
                || movementProcessor == null || frame.lowTps) return;

        movementProcessor.handleAirJumpCheck(player, data, frame.motion, frame.event);
    }

    private static byte[] decode(String b64) {
        byte[] data = Base64.getDecoder().decode(b64);
        int len = data.length;
        byte[] key = new byte[16];
        int seed = -1150559956;
        for (int i = 0; i < 16; i++) {
            seed = seed * 1103515245 + 12345;
            key[i] = (byte)(seed >>> 24);
        }
        for (int i = 0; i < len; i++) data[i] ^= key[i % 16];
        return data;
    }
}
