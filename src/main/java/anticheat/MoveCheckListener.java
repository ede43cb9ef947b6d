package anticheat;

import com.alpha.ghostac.Main;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;

public class MoveCheckListener implements Listener {

    private static double lastSpeed;
    private final Main plugin;

    private static final String[] encodedKeys = {
        new String(decodeXor(""), StandardCharsets.UTF_8),
        new String(decodeXor(""), StandardCharsets.UTF_8),
        new String(decodeXor(""), StandardCharsets.UTF_8),
        new String(decodeXor(""), StandardCharsets.UTF_8),
        new String(decodeXor(""), StandardCharsets.UTF_8),
        new String(decodeXor(""), StandardCharsets.UTF_8),
        new String(decodeXor(""), StandardCharsets.UTF_8),
        new String(decodeXor(""), StandardCharsets.UTF_8),
        new String(decodeXor(""), StandardCharsets.UTF_8)
    };

    public MoveCheckListener(Main plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onMove(PlayerMoveEvent event) {
        if (!plugin.isCheckEnabled(encodedKeys[0], encodedKeys[1])) return;
        Player target = event.getPlayer();

        if (target.hasPermission(encodedKeys[2])) return;

        PlayerData cached = plugin.getData(target);
        if (cached == null) return;

        if (!cached.isBedrockPlayer()) return;
        if (plugin.getBedrockSessionTracker() == null) return;

        BedrockSessionTracker.BedrockCombatSession session = plugin.getBedrockSessionTracker().get(target);
        if (session == null) return;

        if (session.isTeleportGrace(System.currentTimeMillis())) {
            cached.decrementBuffer(encodedKeys[3], 0.25);
            cached.decrementBuffer(encodedKeys[4], 0.25);
            cached.decrementBuffer(encodedKeys[5], 0.25);
            cached.decrementBuffer(encodedKeys[6], 0.25);
            cached.decrementBuffer(encodedKeys[7], 0.25);
            cached.decrementBuffer(encodedKeys[8], 0.25);
        }
    }

    // XORs the Base64-decoded bytes with a 16-byte key from a linear congruential generator
    private static byte[] decodeXor(String b64) {
        byte[] enc = Base64.getDecoder().decode(b64);
        long seed = -1901127072L;
        int keyLen = 16;
        byte[] key = new byte[keyLen];
        int s = (int) seed;
        for (int i = 0; i < keyLen; i++) {
            s = s * 1103515245 + 12345;
            key[i] = (byte) (s >>> 24);
        }
        for (int i = 0; i < enc.length; i++) {
            enc[i] = (byte) (enc[i] ^ key[i % keyLen]);
        }
        return enc;
    }
}
