package anticheat;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Resolves a player's input mode through the Geyser and Floodgate APIs.
 *
 * <p>Geyser/Floodgate are API-soft-linked via reflection so the plugin still loads
 * when they are not installed.</p>
 */
public final class ClientPlatformDetector {

    private ClientPlatformDetector() {}

    // ---------------- Geyser reflection cache ----------------
    private static volatile Object geyserApi;
    private static volatile Method connectionLookup;
    private static volatile Method connectionModeGetter;
    private static volatile Method modeNameGetter;
    private static volatile boolean bridgeChecked = false;
    private static volatile boolean bridgeAvailable = false;

    /**
     * Resolve a player's input mode.
     *
     * @param player online player (may be null)
     * @return {@link InputMode#UNKNOWN} if the player cannot be classified
     */
    public static InputMode detect(Player player) {
        if (player == null) return InputMode.UNKNOWN;

        // 1) Try the Geyser connection first; an UNKNOWN answer falls through.
        InputMode fromGeyser = detectGeyser(player);
        if (fromGeyser != null && fromGeyser != InputMode.UNKNOWN) return fromGeyser;

        // 2) Fallback: Floodgate player input mode or device OS.
        InputMode fromFloodgate = detectFloodgate(player);
        if (fromFloodgate != null) return fromFloodgate;

        // 3) Otherwise, whatever Geyser reported, or UNKNOWN.
        return fromGeyser != null ? fromGeyser : InputMode.UNKNOWN;
    }

    private static InputMode detectFloodgate(Player player) {
        try {
            Class<?> apiClass = Class.forName(NAME_FLOODGATE_API);
            Object api = apiClass.getMethod(NAME_INSTANCE_METHOD).invoke(null);
            if (api == null) return null;
            Method playerLookup = apiClass.getMethod(NAME_FLOODGATE_PLAYER_LOOKUP, UUID.class);
            Object floodgatePlayerRaw = playerLookup.invoke(api, player.getUniqueId());
            Object floodgatePlayer = floodgatePlayerRaw;
            if (floodgatePlayer == null) return null;

            Class<?> fp = floodgatePlayer.getClass();
            Method inputModeMethod = fp.getMethod(NAME_INPUT_MODE_METHOD);
            Object modeObj = inputModeMethod.invoke(floodgatePlayer);
            if (modeObj != null) {
                InputMode mode = InputMode.parse(String.valueOf(modeObj));
                if (mode != InputMode.UNKNOWN) return mode;
            }

            // Last resort: device OS — touch vs desktop hint.
            Method deviceOs = floodgatePlayer.getClass().getMethod(METHOD_DEVICE_OS);
            Object osObj = deviceOs.invoke(floodgatePlayer);
            if (osObj != null) {
                String os = String.valueOf(osObj).toUpperCase(Locale.ROOT);
                if (os.contains(OS_TOUCH_MARKER)) return InputMode.TOUCH;
                if (os.contains(OS_TOUCH_MARKER_SECOND) || os.contains(OS_TOUCH_MARKER_THIRD)) return InputMode.TOUCH;
            }
        } catch (Throwable ignored) {
            // Floodgate not present, or Floodgate API changed — silently fall through.
        }
        return null;
    }

    private static InputMode detectGeyser(Player player) {
        if (!initGeyserBridge()) return null;
        try {
            Object connection = connectionLookup.invoke(geyserApi, player.getUniqueId());
            if (connection == null) return null;
            if (connectionModeGetter == null) return null;
            Object modeObj = connectionModeGetter.invoke(connection);
            if (modeObj == null) return null;
            Method nameGetter = modeNameGetter;
            if (nameGetter == null) {
                nameGetter = modeObj.getClass().getMethod(NAME_MODE_NAME_METHOD);
                modeNameGetter = nameGetter;
            }
            String modeName = (String) nameGetter.invoke(modeObj);
            InputMode mode = InputMode.parse(modeName);
            return mode;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static boolean initGeyserBridge() {
        if (bridgeChecked) return bridgeAvailable;
        bridgeChecked = true;
        try {
            Class<?> apiClass = Class.forName(NAME_GEYSER_API);
            Method getInstance = apiClass.getMethod(NAME_GEYSER_STATIC_GET);
            geyserApi = getInstance.invoke(null);
            if (geyserApi == null) {
                bridgeAvailable = false;
                return false;
            }
            try {
                connectionLookup = geyserApi.getClass().getMethod(
                        NAME_GEYSER_CONNECTION_LOOKUP, UUID.class);
            } catch (NoSuchMethodException ignored) {
                try {
                    connectionLookup = geyserApi.getClass().getMethod(
                            NAME_GEYSER_ALT_LOOKUP, UUID.class);
                } catch (NoSuchMethodException e) {
                    bridgeAvailable = false;
                    return false;
                }
            }
            Class<?> connClass = Class.forName(NAME_GEYSER_CONNECTION);
            try {
                connectionModeGetter = connClass.getMethod(NAME_CONNECTION_MODE_METHOD);
            } catch (NoSuchMethodException ignored) {
                try {
                    connectionModeGetter = connClass.getMethod(NAME_INPUT_MODE_METHOD);
                } catch (NoSuchMethodException e) {
                    bridgeAvailable = false;
                    return false;
                }
            }
            bridgeAvailable = true;
            return true;
        } catch (Throwable t) {
            bridgeAvailable = false;
            Bukkit.getLogger().log(Level.FINE,
                    "[GhostAC] Geyser inputMode bridge unavailable: " + t.getMessage());
            return false;
        }
    }

    /** @return true if the Geyser input-mode bridge could be resolved. */
    public static boolean isGeyserAvailable() {
        return initGeyserBridge();
    }

    /** Reset the internal reflection cache. */
    public static void reset() {
        bridgeChecked = false;
        bridgeAvailable = false;
        geyserApi = null;
        connectionLookup = null;
        connectionModeGetter = null;
        modeNameGetter = null;
    }

    // ---------------- Compact obfuscated string decoder ----------------
    // Strings are stored as base64, XOR-ed with a 16-byte key derived from a fixed LCG seed.

    private static final String cachedLabel;
    private static final String cachedLabelAlt;
    static {
        cachedLabel = new String(decodeString(""), StandardCharsets.UTF_8);
        cachedLabelAlt = new String(decodeString(""), StandardCharsets.UTF_8);
    }

    private static final String[] lookupNames = new String[] {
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
            new String(decodeString(""), StandardCharsets.UTF_8),
            new String(decodeString(""), StandardCharsets.UTF_8),
            new String(decodeString(""), StandardCharsets.UTF_8),
    };

    private static final String NAME_FLOODGATE_API            = lookupNames[0];
    private static final String NAME_INSTANCE_METHOD          = lookupNames[1];
    private static final String NAME_FLOODGATE_PLAYER_LOOKUP  = lookupNames[2];
    private static final String NAME_INPUT_MODE_METHOD        = lookupNames[3];
    private static final String METHOD_DEVICE_OS              = lookupNames[4];
    private static final String OS_TOUCH_MARKER               = lookupNames[5];
    private static final String OS_TOUCH_MARKER_SECOND        = lookupNames[6];
    private static final String OS_TOUCH_MARKER_THIRD         = lookupNames[7];
    private static final String NAME_MODE_NAME_METHOD         = lookupNames[8];
    private static final String NAME_GEYSER_API               = lookupNames[9];
    private static final String NAME_GEYSER_STATIC_GET        = lookupNames[10];
    private static final String NAME_GEYSER_CONNECTION_LOOKUP = lookupNames[11];
    private static final String NAME_GEYSER_ALT_LOOKUP        = lookupNames[12];
    private static final String NAME_GEYSER_CONNECTION        = lookupNames[13];
    private static final String NAME_CONNECTION_MODE_METHOD   = lookupNames[14];

    private static byte[] decodeString(String s) {
        byte[] data = Base64.getDecoder().decode(s);
        int n = data.length;
        byte[] key = new byte[16];
        int seed = 1041473655;
        for (int i = 0; i < 16; i++) {
            seed = (seed * 1103515245 + 12345);
            key[i] = (byte) (seed >>> 24);
        }
        for (int i = 0; i < n; i++) data[i] ^= key[i % 16];
        return data;
    }
}
