package anticheat;

import com.alpha.ghostac.Main;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class PacketEventsBridge {

    private PacketEventsBridge() {}

    private static volatile boolean apiReady = false;
    private static volatile Object cachedApi = null;

    private static final String[] lookupStrings = new String[] {
        new String(decode52(""), StandardCharsets.UTF_8),
        new String(decode52(""), StandardCharsets.UTF_8),
        new String(decode52(""), StandardCharsets.UTF_8),
        new String(decode52(""), StandardCharsets.UTF_8),
        new String(decode52(""), StandardCharsets.UTF_8),
        new String(decode52(""), StandardCharsets.UTF_8),
        new String(decode52(""), StandardCharsets.UTF_8),
        new String(decode52(""), StandardCharsets.UTF_8),
        new String(decode52(""), StandardCharsets.UTF_8),
        new String(decode52(""), StandardCharsets.UTF_8),
        new String(decode52(""), StandardCharsets.UTF_8)
    };

    // Base64-decodes the input and XORs it with a 16-byte key derived from a linear congruential generator.
    private static byte[] decode52(String input) {
        byte[] data = Base64.getDecoder().decode(input);
        int keyLen = 16;
        byte[] key = new byte[keyLen];
        int s = -911408253;
        for (int i = 0; i < keyLen; i++) {
            s = s * 1103515245 + 12345;
            key[i] = (byte) (s >>> 24);
        }
        for (int i = 0; i < data.length; i++) {
            data[i] ^= key[i % keyLen];
        }
        return data;
    }

    public static Plugin findPacketEventsPlugin() {
        Plugin pe = Bukkit.getPluginManager().getPlugin(lookupStrings[0]);
        if (pe == null) {
            pe = Bukkit.getPluginManager().getPlugin(lookupStrings[1]);
        }
        return pe;
    }

    public static synchronized boolean isExternalPacketEventsPresent() {
        Plugin pe = findPacketEventsPlugin();
        boolean result = pe != null && pe.isEnabled();
        return result;
    }

    private static boolean isApiUsable(Object api) {
        if (api == null) {
            return false;
        }
        try {
            Method m = api.getClass().getMethod(lookupStrings[4]);
            Object r = m.invoke(api);
            if (r instanceof Boolean && (Boolean) r) {
                return true;
            }
        } catch (Throwable ignored) {
            return true;
        }
        return false;
    }

    private static Object resolveApi(Plugin pePlugin) {
        if (pePlugin == null) {
            return null;
        }
        try {
            ClassLoader cl = pePlugin.getClass().getClassLoader();
            Class<?> peClass = Class.forName(lookupStrings[2], true, cl);
            Method getApi = peClass.getMethod(lookupStrings[3]);
            return getApi.invoke(null);
        } catch (Throwable t) {
            try {
                Class<?> peClass = Class.forName(lookupStrings[2]);
                Method getApi = peClass.getMethod(lookupStrings[3]);
                return getApi.invoke(null);
            } catch (Throwable ignored) {
                return null;
            }
        }
    }

    public static synchronized boolean init(Main plugin) {
        apiReady = false;
        cachedApi = null;

        Plugin pePlugin = findPacketEventsPlugin();
        if (pePlugin == null || !pePlugin.isEnabled()) {
            return false;
        }

        Object api = resolveApi(pePlugin);
        if (api == null) {
            if (plugin != null) {
                plugin.getLogger().severe(lookupStrings[5]);
                plugin.getLogger().severe(lookupStrings[6]);
                plugin.getLogger().severe(lookupStrings[7]);
            }
            return false;
        }

        if (!isApiUsable(api)) {
            if (plugin != null) {
                plugin.getLogger().warning(lookupStrings[8]);
            }
            return false;
        }

        cachedApi = api;
        apiReady = true;

        if (plugin != null) {
            String out = "[GhostAC] Using external PacketEvents v" + pePlugin.getDescription().getVersion()
                    + " (plugin classloader).";
            plugin.getLogger().fine(out);
        }
        return true;
    }

    public static Object getApi() {
        return cachedApi;
    }

    public static synchronized void unloadListenersOnly() {
        apiReady = false;
        cachedApi = null;
    }

    public static boolean isReady() {
        boolean result = apiReady;
        return result;
    }

    public static boolean load(Main plugin) {
        return isExternalPacketEventsPresent();
    }

    public static void terminate() {
        unloadListenersOnly();
    }

    public static void reinjectOnlinePlayers(Main plugin) {
        if (plugin == null) {
            return;
        }
        if (!apiReady) {
            return;
        }
        if (cachedApi == null) {
            return;
        }

        try {
            Object api = cachedApi;

            Method getPlayerManager = null;
            for (Method m : api.getClass().getMethods()) {
                if (lookupStrings[9].equals(m.getName())
                        && m.getParameterCount() == 0) {
                    getPlayerManager = m;
                    break;
                }
            }
            if (getPlayerManager == null) {
                return;
            }
            if (!getPlayerManager.trySetAccessible()) {
                return;
            }
            Object playerManager = getPlayerManager.invoke(api);
            if (playerManager == null) {
                return;
            }

            Method getUser = null;
            for (Method m : playerManager.getClass().getMethods()) {
                if (lookupStrings[10].equals(m.getName())
                        && m.getParameterCount() == 1) {
                    getUser = m;
                    break;
                }
            }
            if (getUser == null) {
                return;
            }
            if (!getUser.trySetAccessible()) {
                return;
            }

            int resolved = 0;
            for (Player player : Bukkit.getOnlinePlayers()) {
                try {
                    Object user = getUser.invoke(playerManager, player);
                    if (user != null) {
                        resolved++;
                    }
                } catch (Throwable ignored) {
                }
            }
            plugin.getLogger().fine("[GhostAC] PacketEvents users resolved for "
                    + resolved + " online players.");
        } catch (Throwable t) {
            if (plugin != null) {
                plugin.getLogger().warning("[GhostAC] reinjectOnlinePlayers: " + t.getMessage());
            }
        }
    }

    public static boolean isLoaded() {
        boolean r = apiReady;
        return r;
    }

    public static boolean isInitialized() {
        boolean r = apiReady;
        return r;
    }
}
