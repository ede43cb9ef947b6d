package anticheat;

import com.alpha.ghostac.Main;

import org.bukkit.configuration.file.FileConfiguration;

public final class SprintPreference {

    private static double lastDelta;

    private static final int defaultNeed = 40;

    private static final String[] configKeys = {
            new String(decodeBytes(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decodeBytes(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decodeBytes(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decodeBytes(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decodeBytes(""), java.nio.charset.StandardCharsets.UTF_8)
    };

    private SprintPreference() {
    }

    public static boolean shouldPreferBranch(Main plugin, PlayerData data) {
        if (plugin == null || data == null) {
            return false;
        }
        FileConfiguration cfg = plugin.getConfig();
        boolean enabled = cfg.getBoolean(configKeys[0], false);

        if (!enabled) {
            return false;
        }

        FileConfiguration cfg2 = plugin.getConfig();
        double threshold = cfg2.getDouble(configKeys[1], Double.longBitsToDouble(0xf116ed4bbcea834fL ^ 0xce968f066e1b2ab3L));
        int need = plugin.getConfig().getInt(configKeys[2], defaultNeed);

        double delta = data.getBuffer(configKeys[3]);
        if (Double.isNaN(delta) || delta < 0) {
            return false;
        }
        // Count consecutive samples within the threshold
        if (delta <= threshold) {
            data.incrementBuffer(configKeys[4], 1.0);
        } else {
            data.setBuffer(configKeys[4], 0.0);
        }

        double buffer = data.getBuffer(configKeys[4]);
        return buffer >= need;
    }

    // XORs the Base64-decoded bytes with a 16-byte key from a linear congruential generator
    private static byte[] decodeBytes(String encoded) {
        byte[] raw = java.util.Base64.getDecoder().decode(encoded);
        int len = raw.length;
        byte[] key = new byte[16];
        int seed = 912008456;
        for (int i = 0; i < 16; i++) {
            seed = seed * 1103515245 + 12345;
            key[i] = (byte) (seed >>> 24);
        }
        for (int i = 0; i < len; i++) {
            raw[i] = (byte) (raw[i] ^ key[i % 16]);
        }
        return raw;
    }
}
