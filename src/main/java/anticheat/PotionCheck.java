package anticheat;

import com.alpha.ghostac.Main;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collection;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public final class PotionCheck {

    // Encoded string constants, decoded once when the class loads
    private static final String[] decodedStrings = {
            new String(decodeString(""), StandardCharsets.UTF_8),
            new String(decodeString(""), StandardCharsets.UTF_8),
            new String(decodeString(""), StandardCharsets.UTF_8),
            new String(decodeString(""), StandardCharsets.UTF_8),
            new String(decodeString(""), StandardCharsets.UTF_8),
            new String(decodeString(""), StandardCharsets.UTF_8),
            new String(decodeString(""), StandardCharsets.UTF_8),
            new String(decodeString(""), StandardCharsets.UTF_8),
            new String(decodeString(""), StandardCharsets.UTF_8),
            new String(decodeString(""), StandardCharsets.UTF_8),
            new String(decodeString(""), StandardCharsets.UTF_8),
            new String(decodeString(""), StandardCharsets.UTF_8),
            new String(decodeString(""), StandardCharsets.UTF_8)
    };

    private PotionCheck() {}

    public static void runCycle(Main plugin) {
        if (!plugin.anticheatEnabled || !plugin.isCheckEnabled(decodedStrings[0], decodedStrings[1])) return;

        for (Player p : Bukkit.getOnlinePlayers()) {
            AsyncTasks.runForEntity(plugin, p, () -> checkPlayer(plugin, p));
        }
    }

    private static void checkPlayer(Main plugin, Player p) {
        if (!PlayerStates.isSurvival(p)) return;

        PlayerData data = plugin.getData(p);
        if (data == null) return;

        if (data.isLagSpiking()) return;

        Collection<PotionEffect> active = p.getActivePotionEffects();

        data.syncTrustedEffects(active);

        Map<PotionEffectType, Integer> trusted = data.getTrustedPotionEffects();

        for (PotionEffect activeEffect : active) {
            PotionEffectType type = activeEffect.getType();
            String typeName = type.getName();

            boolean isHighRisk = typeName.equals(decodedStrings[2]) 
                              || typeName.equals(decodedStrings[3]) 
                              || typeName.equals(decodedStrings[4]) 
                              || typeName.equals(decodedStrings[5]);

            if (!isHighRisk) {
                if (typeName.equals(decodedStrings[6]) 
                    || typeName.equals(decodedStrings[7]) 
                    || typeName.equals(decodedStrings[8]) 
                    || typeName.equals(decodedStrings[9])) {
                    isHighRisk = true;
                }
            }

            if (!isHighRisk) continue;

            Integer trustedAmp = trusted.get(type);
            if (trustedAmp == null) {
                // Effect present without a trusted source
                data.incrementBuffer(decodedStrings[10], Double.longBitsToDouble(0x753969729ae4758bL ^ 0x352969729ae4758bL));
                if (data.getBuffer(decodedStrings[10]) >= Double.longBitsToDouble(0xc22479ec8714f45fL ^ 0x823c79ec8714f45fL)) {
                    String checkName = decodedStrings[10];
                    String desc = String.format(decodedStrings[11], typeName, activeEffect.getAmplifier() + 1);
                    plugin.sendAlert(p, checkName, desc, null);
                    data.setBuffer(decodedStrings[10], Double.longBitsToDouble(0x50fcac26db339578L ^ 0x10fcac26db339578L));
                }
            } else if (activeEffect.getAmplifier() > trustedAmp) {
                // Amplifier higher than the trusted one
                int spoofedLevels = activeEffect.getAmplifier() - trustedAmp;

                data.incrementBuffer(decodedStrings[10], Double.longBitsToDouble(0xb1d621f2d936e7dfL ^ 0xf1de21f2d936e7dfL) + (spoofedLevels * Double.longBitsToDouble(0x720e515e97ea9704L ^ 0x320e515e97ea9704L)));
                if (data.getBuffer(decodedStrings[10]) >= Double.longBitsToDouble(0xf9aa2df97be68b04L ^ 0xb9be2df97be68b04L)) {
                    String checkName = decodedStrings[10];
                    String desc = String.format(decodedStrings[12], typeName, trustedAmp + 1, activeEffect.getAmplifier() + 1);
                    plugin.sendAlert(p, checkName, desc, null);
                    data.setBuffer(decodedStrings[10], 1.0);
                }
            } else {
                data.decrementBuffer(decodedStrings[10], Double.longBitsToDouble(0x79059a917c39cddbL ^ 0x46e59a917c39cddbL));
            }
        }
    }

    private static byte[] decodeString(String encoded) {
        byte[] data = Base64.getDecoder().decode(encoded);
        int len = data.length;
        byte[] key = new byte[16];

        int seed = -1929920594;
        for (int i = 0; i < 16; i++) {
            // Linear Congruential Generator 
            seed = seed * 1103515245 + 12345; 
            key[i] = (byte) (seed >>> 24);
        }

        for (int i = 0; i < len; i++) {
            data[i] = (byte) (data[i] ^ key[i % 16]);
        }
        return data;
    }
}
