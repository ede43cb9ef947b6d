package anticheat;

import com.alpha.ghostac.Main;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Base64;

public final class PluginFiles {
    private PluginFiles() {
    }

    public static final String DATA_DIR = "data";
    public static final String LOGS_DIR = "logs";
    public static final String REPLAYS_DIR = "replays";

    private static final String[] fileNames =
            new String[]{
                    new String(
                            decode11(""),
                            java.nio.charset.StandardCharsets.UTF_8
                    ),
                    new String(
                            decode11(""),
                            java.nio.charset.StandardCharsets.UTF_8
                    ),
                    new String(
                            decode11(""),
                            java.nio.charset.StandardCharsets.UTF_8
                    ),
                    new String(
                            decode11(""),
                            java.nio.charset.StandardCharsets.UTF_8
                    ),
                    new String(
                            decode11(""),
                            java.nio.charset.StandardCharsets.UTF_8
                    ),
                    new String(
                            decode11(""),
                            java.nio.charset.StandardCharsets.UTF_8
                    ),
                    new String(
                            decode11(""),
                            java.nio.charset.StandardCharsets.UTF_8
                    ),
                    new String(
                            decode11(""),
                            java.nio.charset.StandardCharsets.UTF_8
                    ),
                    new String(
                            decode11(""),
                            java.nio.charset.StandardCharsets.UTF_8
                    ),
                    new String(
                            decode11(""),
                            java.nio.charset.StandardCharsets.UTF_8
                    ),
                    new String(
                            decode11(""),
                            java.nio.charset.StandardCharsets.UTF_8
                    ),
                    new String(
                            decode11(""),
                            java.nio.charset.StandardCharsets.UTF_8
                    ),
                    new String(
                            decode11(""),
                            java.nio.charset.StandardCharsets.UTF_8
                    ),
                    new String(
                            decode11(""),
                            java.nio.charset.StandardCharsets.UTF_8
                    ),
                    new String(
                            decode11(""),
                            java.nio.charset.StandardCharsets.UTF_8
                    )
            };

    public static File root(Main plugin) {
        return plugin.getDataFolder();
    }

    public static File data(Main plugin) {
        File dir = new File(plugin.getDataFolder(), fileNames[0]);
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    public static File logs(Main plugin) {
        File dir = new File(plugin.getDataFolder(), fileNames[1]);
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    public static File replays(Main plugin) {
        File dir = new File(plugin.getDataFolder(), fileNames[2]);
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    public static File dataFile(Main plugin, String name) {
        return new File(data(plugin), name);
    }

    public static File logFile(Main plugin, String name) {
        return new File(logs(plugin), name);
    }

    public static void migrateRootClutter(Main plugin) {
        if (plugin == null || plugin.getDataFolder() == null) return;
        File root = plugin.getDataFolder();
        if (!root.isDirectory()) return;
        File toData = data(plugin);
        File toLogs = logs(plugin);
        String[] toDataNames =
                new String[]{
                        fileNames[3],
                        fileNames[4],
                        fileNames[5],
                        fileNames[6],
                        fileNames[7],
                        fileNames[8],
                        fileNames[9]
                };
        String[] toLogNames =
                new String[]{
                        fileNames[10], fileNames[11], fileNames[12]
                };
        for (String name : toDataNames) {
            moveFile(new File(root, name), new File(toData, name));
        }
        for (String name : toLogNames) {
            moveFile(new File(root, name), new File(toLogs, name));
        }
        File old = new File(root, fileNames[13]);
        if (old.isDirectory()) {
            File newPath = new File(toLogs, fileNames[14]);
            if (!newPath.exists()) {
                old.renameTo(newPath);
            }
        }
    }

    private static void moveFile(File from, File to) {
        if (from == null || !from.exists() || to == null) return;
        if (to.exists()) {
            from.delete();
            return;
        }
        try {
            Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ignored) {
            try {
                Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
                from.delete();
            } catch (IOException e) {
            }
        }
    }

    // XORs the Base64-decoded bytes with a 16-byte key generated by an LCG
    private static byte[] decode11(String b64) {
        byte[] raw = Base64.getDecoder().decode(b64);
        int prev = -1196153422;
        final int m = 1103515245;
        final int a = 12345;
        byte[] ks = new byte[raw.length < 16 ? 16 : 16];
        for (int i = 0; i < ks.length; i++) {
            prev = prev * m + a;
            ks[i] = (byte) (prev >>> 24);
        }
        for (int i = 0; i < raw.length; i++) {
            raw[i] = (byte) (raw[i] ^ ks[i % ks.length]);
        }
        return raw;
    }
}
