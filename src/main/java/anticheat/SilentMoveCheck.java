/*
 * Flags a player whose yaw jumps sharply between two small yaw motions while the recorded key
 * state stays the same across all three samples, and only within three seconds of their last
 * attack. handleCheck reads the three-entry yaw and key-state histories from PlayerData. Repeated
 * matches grow a per-player buffer, and crossing 8.0 sends an alert through the plugin's main
 * class. The buffer keys, alert text, check name and category all come from the labels array,
 * which decodeBase64Xor fills once when the class loads.
 */
package anticheat;

import com.alpha.ghostac.Main;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class SilentMoveCheck extends AbstractCheck {

    private static final int SAMPLE_COUNT = 3;

    private static double lastYawRateA;
    private static double lastYawRateB;

    private static final long MAX_ATTACK_GAP_MS = 3_000L;

    private static final String[] labels = new String[]{
        new String(decodeBase64Xor("zcZLaWP+XJDFZ1DbF36+xunfXg=="), StandardCharsets.UTF_8),
        new String(decodeBase64Xor("zcZLaWP+XJDIHXuG"), StandardCharsets.UTF_8),
        new String(decodeBase64Xor("9cZLYGz/A4KGVE+Pemmrw7uKCTRkSZ7Rg1BG3CZxvtG7ikMs"), StandardCharsets.UTF_8),
        new String(decodeBase64Xor("zcZLaWP+XJA="), StandardCharsets.UTF_8),
        new String(decodeBase64Xor("zcpednbqWpS7W17f"), StandardCharsets.UTF_8),
        new String(decodeBase64Xor("5cBKZ2P/"), StandardCharsets.UTF_8)
    };

    @Override
    public void handleCheck(Player player, PlayerData data, Object context) {
        if (data == null || data.isBedrockPlayer() || data.isMobile()) return;
        if (data.isTeleportExempt() || data.isVelocityExempt()) return;

        long now = System.currentTimeMillis();
        long timeSinceLastAttack = now - data.getLastAttackTime();
        // Example: an attack 3,200 ms ago exceeds MAX_ATTACK_GAP_MS and ends the check, while
        // 2,900 ms lets it continue.
        if (timeSinceLastAttack > MAX_ATTACK_GAP_MS) return;

        double[] yawHist = data.getYawMotionHistory();
        int[] keystateHist = data.getKeystateHistory();

        // Indices 0 to 2 are read below, so each history must hold at least three entries; a
        // newest yaw motion of exactly zero also ends the check.
        if (yawHist == null || keystateHist == null || yawHist[2] == 0) return;

        double yawPrev = yawHist[0];
        double yawCurr = yawHist[1];
        double yawNext = yawHist[2];

        // a sharp yaw spike between two small yaw motions
        if (yawPrev <= 9.0
            && yawCurr > 40.0
            && yawNext <= 9.0) {

            int keystatePrev = keystateHist[0];
            int keystateCurr = keystateHist[1];
            int keystateNext = keystateHist[2];

            // movement keys did not change across the spike
            boolean silentMove = (keystatePrev == keystateCurr) && (keystateCurr == keystateNext);

            if (silentMove) {
                // Each match adds 0.7, so from zero the twelfth match (8.4) passes 8.0; after the
                // reset to 3.0, eight more matches (8.6) are needed.
                data.incrementBuffer(labels[0], 0.7);
                if (data.getBuffer(labels[0]) > 8.0) {
                    JavaPlugin.getPlugin(Main.class).sendAlert(player,
                        labels[1], String.format(labels[2], yawCurr, keystateCurr), null);
                    data.setBuffer(labels[0], 3.0);
                }

                // This second buffer grows by 0.4 per match and is never reset in this class.
                data.incrementBuffer(labels[3], 0.4);
            }
        }
    }

    @Override
    public String getCheckName() {
        return labels[4];
    }

    @Override
    public String getCategory() {
        return labels[5];
    }

    /** Base64-decodes the input and XORs it with a 16-byte key stream from a linear congruential generator. */
    private static byte[] decodeBase64Xor(String input) {
        byte[] decoded = Base64.getDecoder().decode(input);
        int key = -1564317760;
        byte[] keyBytes = new byte[16];

        for (int i = 0; i < keyBytes.length; i++) {
            // Int overflow wraps silently here, and each key byte is the top eight bits of the new
            // state.
            key = key * 1103515245 + 12345;
            keyBytes[i] = (byte) (key >>> 24);
        }

        // Key bytes repeat every 16 positions, so input of any length is handled.
        for (int i = 0; i < decoded.length; i++) {
            decoded[i] ^= keyBytes[i % keyBytes.length];
        }

        return decoded;
    }
}
