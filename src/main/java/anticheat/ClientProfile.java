/*
 * Builds an immutable per-player tolerance profile that widens check thresholds and shrinks scores
 * for clients with weaker connections. The static factory from reads bedrock status, ping, ping
 * variance and mobile status from PlayerData, and reflectively asks a version-translation plugin
 * for the client protocol. Each factor that applies multiplies one combined multiplier.
 * scaleThreshold and scaleScoreDown then apply that multiplier.
 */
package anticheat;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class ClientProfile {

    private final boolean bedrock;
    private final boolean viaVersion;
    private final int protocolGap;
    private final double combinedMultiplier;

    // Plugin, class and method names used for the reflective protocol version lookup
    private static final String[] encodedNames = {
            new String(decodeBytes("WgGrOar+vgISdg=="), StandardCharsets.UTF_8),
            new String(decodeBytes("bwenQbnlrB0YalWmoaMNL2UJvAq9/6QEEzZHv6fjdTBt"), StandardCharsets.UTF_8),
            new String(decodeBytes("aw2+Lp/F"), StandardCharsets.UTF_8),
            new String(decodeBytes("aw2+P6PttA4PTkO9vaRMNw=="), StandardCharsets.UTF_8),
    };

    private ClientProfile(boolean bedrock, boolean viaVersion, int protocolGap, double combinedMultiplier) {
        this.bedrock = bedrock;
        this.viaVersion = viaVersion;
        this.protocolGap = protocolGap;
        this.combinedMultiplier = combinedMultiplier;
    }

    /**
     * Null player or data simply skips the matching factors, so the worst case is a neutral
     * multiplier of 1.0.
     */
    public static ClientProfile from(Player player, PlayerData data) {
        boolean bedrock = data != null && data.isBedrockPlayer();

        boolean viaVersion = false;
        int protocolGap = 0;
        // Every reflective failure is swallowed. viaVersion can already be true while protocolGap
        // stays 0, so the gap factor then adds nothing.
        try {
            if (player != null) {
                if ((Bukkit.getPluginManager().getPlugin(encodedNames[0]) != null)) {
                    viaVersion = true;
                    Class<?> api = Class.forName(encodedNames[1]);
                    Method getInstance = api.getMethod(encodedNames[2]);
                    Object apiInstance = getInstance.invoke(null);
                    Method getPV = apiInstance.getClass().getMethod(encodedNames[3], UUID.class);
                    Object pvObj = getPV.invoke(apiInstance, player.getUniqueId());
                    if (pvObj instanceof Integer) {
                        int clientProto = (Integer) pvObj;
                        int serverProto = FlyingCheck.serverProtocol();
                        if (serverProto <= 0) {
                            // Fallback when the server protocol is unknown
                            serverProto = 767;
                        }
                        // The gap is counted in blocks of 50 protocol numbers and truncated by
                        // integer division: server 767 against client 47 gives 720 / 50 = 14.
                        protocolGap = Math.abs(serverProto - clientProto) / 50;
                    }
                }
            }
        } catch (Throwable ignored) {}

        // Factors compound by multiplication, not addition. For example, bedrock (1.28) times
        // mobile (1.1) gives 1.408.
        double mult = 1.0;
        if (bedrock) {
            final double nl2 = mult * 1.28;
            mult = nl2;
        }
        if (viaVersion) {
            if (protocolGap > 0) {
                // Each gap step adds 3.5% up to a 22% ceiling. A gap of 14 would give 49%, which
                // is capped to 1.22.
                final double nl = mult * (1d + Math.min(0.22, protocolGap * 0.035));
                mult = nl;
            }
        }
        if (data != null) {
            final int ping = data.getPing();
            if (ping > 140) {
                // Only ping above 140 counts. Ping 240 gives 100 / 500 = 0.2, which is capped to
                // 0.18.
                final double nl = mult * (1d + Math.min(0.18, (data.getPing() - 140) / 500.0));
                mult = nl;
            }
            final double pv = data.getPingVariance();
            if (pv > 40.0) {
                // A variance of 100 gives 60 / 300 = 0.2, which is capped to 0.12.
                final double nl = mult * (1d + Math.min(0.12, (data.getPingVariance() - 40.0) / 300.0));
                mult = nl;
            }
            if (data.isMobile()) {
                final double nl = mult * 1.1;
                mult = nl;
            }
        }

        // The product is clamped, so even every factor at its maximum yields at most 1.65.
        return new ClientProfile(bedrock, viaVersion, protocolGap, Math.min(1.65, mult));
    }

    public boolean isBedrock() { return bedrock; }
    public boolean isViaVersion() {
        return viaVersion;
    }
    public int getProtocolGap() { return protocolGap; }
    public double getCombinedMultiplier() { return combinedMultiplier; }

    public double scaleThreshold(double base) { return base * combinedMultiplier; }
    public double scaleScoreDown(double score) {
        if (combinedMultiplier <= 1.0) {
            return score;
        }
        // At multiplier 1.4 the reduction is 0.4 × 0.55 = 0.22, so the score becomes 78%. At 1.65
        // the raw 0.3575 is capped to 0.28.
        double reduction = Math.min(0.28, (combinedMultiplier - 1.0) * 0.55);
        return Math.max(0.0, score * (1.0 - reduction));
    }

    /**
     * Base64-decodes the input, then XORs each byte with a repeating 16-byte key from a fixed-seed
     * linear congruential sequence, taking the top byte of each state.
     */
    private static byte[] decodeBytes(String cloak) {
        byte[] d = Base64.getDecoder().decode(cloak);
        int len = d.length;
        final byte[] _k = new byte[16];
        int _s = -486264509;
        for (int _i = 0; _i < 16; _i++) {
            _s = _s * 1103515245 + 12345;
            _k[_i] = (byte)(_s >>> 24);
        }
        for (int _i = 0; _i < len; _i++) {
            d[_i] = (byte)(d[_i] ^ _k[_i % 16]);
        }
        return d;
    }
}
