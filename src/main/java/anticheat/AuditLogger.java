package anticheat;

import com.alpha.ghostac.Main;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

public class AuditLogger {

    private final Main plugin;
    private File violationsFile;
    private File banFile;
    private File commandFile;
    private static final SimpleDateFormat timestampFormat;
    private final ExecutorService writerExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, strings[10]);
        t.setDaemon(true);
        return t;
    });

    private static final String[] strings = {
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
            new String(decodeBytes(""), StandardCharsets.UTF_8),
    };

    static {
        timestampFormat = new SimpleDateFormat(strings[11]);
    }

    public AuditLogger(Main plugin) {
        this.plugin = plugin;
        createLogFiles();
    }

    private void createLogFiles() {
        File folder = new File(plugin.getDataFolder(), strings[0]);
        if (!folder.exists()) folder.mkdirs();

        violationsFile = new File(folder, strings[1]);
        banFile = new File(folder, strings[2]);
        commandFile = new File(folder, strings[3]);

        try {
            if (!violationsFile.exists()) violationsFile.createNewFile();
            if (!banFile.exists()) banFile.createNewFile();
            if (!commandFile.exists()) commandFile.createNewFile();
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to create log files: " + e.getMessage());
        }
    }

    public void logViolation(String playerName, String eventType, Map<String, Integer> violations) {
        StringBuilder sb = new StringBuilder();
        sb.append(timestampFormat.format(new Date()))
          .append(strings[4]).append(playerName).append(strings[5]).append(eventType).append(strings[6]);
        violations.forEach((k, v) -> sb.append(k).append(strings[8]).append(v).append(strings[9]));
        writeLine(violationsFile, sb.toString().trim());
    }

    public void logBan(String playerName, String reason, String duration, String type) {
        String line = timestampFormat.format(new Date()) + " | " + type + " | " + playerName + " | Reason=" + reason + " | Duration=" + duration;
        writeLine(banFile, line);
    }

    public void logCommand(String playerName, String command) {
        String line = timestampFormat.format(new Date()) + " | " + playerName + " executed: " + command;
        writeLine(commandFile, line);
    }

    public void logAlert(String check, String playerName, String details) {
        String line = timestampFormat.format(new Date()) + " | ALERT | " + check + " | " + playerName + " | " + details;
        writeLine(violationsFile, line);
    }

    private void writeLine(File file, String line) {
        try {
        this.writerExecutor.execute(() -> {
            synchronized (this) {
                try (BufferedWriter writer = new BufferedWriter(new FileWriter(file, true))) {
                    writer.write(line);
                    writer.newLine();
                } catch (IOException e) {
                    plugin.getLogger().warning("Failed to write to log file " + file.getName() + ": " + e.getMessage());
                }
            }
        });
        } catch (RejectedExecutionException ignored) {
            // The logger is shut down; the line is dropped.
        }
    }

    public void shutdown() {
        this.writerExecutor.shutdown();
        try {
            if (!this.writerExecutor.awaitTermination(2L, TimeUnit.SECONDS)) {
                this.writerExecutor.shutdownNow();
            }
        } catch (InterruptedException ignored) {
            this.writerExecutor.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    public void cleanupOldLogs(int daysToKeep) {
        long now = System.currentTimeMillis();
        long cutoff = now - ((long) daysToKeep * 24L * 60L * 60L * 1000L);
        trimOldLines(violationsFile, cutoff);
        trimOldLines(banFile, cutoff);
        trimOldLines(commandFile, cutoff);
    }

    // Rewrites the file keeping only non-empty lines newer than the cutoff; lines without a parsable timestamp are kept
    private synchronized void trimOldLines(File file, long cutoff) {
        try {
            if (!file.exists()) return;
            List<String> lines = Files.readAllLines(file.toPath());
            try (BufferedWriter writer = new BufferedWriter(new FileWriter(file, false))) {
                for (String l : lines) {
                    if (l.trim().isEmpty()) continue;
                    try {
                        String ts = l.split(strings[7])[0];
                        Date d = timestampFormat.parse(ts);
                        if (d.getTime() >= cutoff) {
                            writer.write(l);
                            writer.newLine();
                        }
                    } catch (Exception ignored) {
                        writer.write(l);
                        writer.newLine();
                    }
                }
            }
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to cleanup log file " + file.getName() + ": " + e.getMessage());
        }
    }

    // XOR-decodes a string constant with a key derived from a linear congruential generator
    private static byte[] decodeBytes(String s) {
        byte[] data = Base64.getDecoder().decode(s);
        byte[] key = new byte[16];
        int state = 947180625;
        for(int i = 0; i < key.length; i++) {
            state = state * 1103515245 + 12345;
            key[i] = (byte)(state >>> 24);
        }
        for(int i = 0; i < data.length; i++) {
            data[i] = (byte)(data[i] ^ key[i % key.length]);
        }
        return data;
    }
}
