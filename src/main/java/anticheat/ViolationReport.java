/*
 * Builds a plain-text snapshot of per-check violation counts for tracked players and writes it to
 * a file. capture starts with a header label and the current time, formatted by the caller's
 * formatter. It then adds one line for each player with any violations: the name, the UUID, and
 * each check with its count, highest count first. The label strings are stored encoded and turned
 * into text by decode12 once, when the class loads. save writes a captured snapshot as UTF-8.
 */
package anticheat;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;

public final class ViolationReport {
    /**
     * Index 0 starts the header, 1 replaces a missing player name, 2 separates fields, and 3 joins
     * a check name to its count.
     */
    private static final String[] labels = {
        new String(decode12("ziQTw5+m+pNdWknzUgU="), StandardCharsets.UTF_8),
        new String(decode12("yCQZ3YO5+w=="), StandardCharsets.UTF_8),
        new String(decode12("nQ=="), StandardCharsets.UTF_8),
        new String(decode12("gA=="), StandardCharsets.UTF_8)
    };

    private ViolationReport() {
    }

    public static String capture(Map<UUID, PlayerData> dataMap, SimpleDateFormat timestampFormatter) {
        StringBuilder sb = new StringBuilder();
        sb.append(labels[0]).append(timestampFormatter.format(new Date())).append('\n');
        for (Map.Entry<UUID, PlayerData> entry : dataMap.entrySet()) {
            Object value = entry.getValue();
            PlayerData pd = (PlayerData) value;
            if (pd == null) continue;
            Map<String, Integer> violations = pd.getCheckViolationCounts();
            // A player with a null or empty count map gets no line in the snapshot.
            if (violations == null || violations.isEmpty()) { continue; }
            Player p = pd.getPlayer();
            String name;
            if (p == null) {
                name = labels[1];
            } else {
                name = p.getName();
            }
            String n = name;
            sb.append(n).append(labels[2]).append(entry.getKey()).append(labels[2]);
            // highest violation counts first
            violations.entrySet().stream()
                    .sorted((a, b) -> Integer.compare(b.getValue(), a.getValue()))
                    .forEach(e -> sb.append(e.getKey()).append(labels[3]).append(e.getValue())
                            .append(labels[2]));
            sb.append('\n');
        }
        return sb.toString();
    }

    public static void save(File outputFile, String snapshot) throws IOException {
        Path target = outputFile.toPath();
        // An existing file at this path is overwritten, and the parent directory must already
        // exist or an IOException is thrown.
        Files.writeString(target, snapshot, StandardCharsets.UTF_8);
    }

    // XORs the Base64-decoded bytes with a 16-byte key drawn from a fixed-seed LCG
    private static byte[] decode12(String in) {
        byte[] data = Base64.getDecoder().decode(in);
        byte[] key = new byte[16];
        // The seed is fixed, so every call builds the same key. Each step keeps the top byte of
        // the 32-bit state, and int overflow wraps. The key repeats every 16 bytes on longer
        // inputs.
        int seed = 1995386678;
        for (int i = 0; i < 16; i++) {
            seed = seed * 1103515245 + 12345;
            key[i] = (byte) (seed >>> 24);
        }
        for (int i = 0; i < data.length; i++) data[i] ^= key[i % key.length];
        return data;
    }
}
