/*
 * Appends one formatted line per violation to violations.txt in the plugin data folder, writing on
 * a single daemon thread so callers don't wait on file I/O. record checks and truncates its input
 * on the calling thread, then queues a task that formats the timestamp and line under this
 * object's lock. close stops the executor, waits up to 2 seconds for queued lines, then closes the
 * writer under the same lock. If the file can't be opened, writer stays null and record does
 * nothing.
 */
package anticheat;

import com.alpha.ghostac.Main;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

public final class ViolationLog implements AutoCloseable {

    private final Main plugin;
    private final File violationsFile;
    private PrintWriter writer;
    /**
     * SimpleDateFormat is not thread-safe; it is used only inside the synchronized block on the
     * executor thread.
     */
    private final SimpleDateFormat dateFormat;
    
    // Async logging executor
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, strings[2]);
        // A daemon thread does not keep the JVM alive if close is never called.
        t.setDaemon(true);
        return t;
    });
    
    public ViolationLog(Main plugin) {
        this.plugin = plugin;
        this.violationsFile = new File(plugin.getDataFolder(), "violations.txt");
        
        File dataFolder = plugin.getDataFolder();
        if (!dataFolder.exists()) {
            dataFolder.mkdirs();
        }
        
        this.dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        
        try {
            FileWriter fw = new FileWriter(violationsFile, true);
            BufferedWriter bw = new BufferedWriter(fw);
            // The file is opened in append mode so earlier lines are kept, and autoflush makes
            // each println flush, so lines reach disk without waiting for close.
            writer = new PrintWriter(bw, true);
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to create violations.txt log file: " + e.getMessage());
        }
    }
    
    public void record(UUID uuid, String playerName, String checkId, int vl, double confidence, String info) {
        if (writer == null || uuid == null) {
            return;
        }
        
        // A null info falls back to a fixed table entry, and anything longer than 2048 characters
        // is cut: 3000 characters become the first 2048.
        String inf = info != null ? info : strings[0];
        if (inf.length() > 2048) {
            inf = inf.substring(0, 2048);
        }
        final String finalInf = inf;
        
        try {
        executor.execute(() -> {
            synchronized (this) {
                // The writer is checked again because close may have run after this task was
                // queued; holding the lock keeps close from nulling it mid-write.
                if (writer == null) return;
                
                String timestamp = dateFormat.format(new Date());
                String line = String.format(strings[1],
                    timestamp, playerName, uuid.toString(), checkId, vl, confidence, finalInf
                );
                writer.println(line);
            }
        });
        } catch (RejectedExecutionException ignored) {
            // The log is closing; the line is dropped.
        }
    }
    
    @Override
    public void close() {
        // shutdown lets queued lines finish; if they take longer than 2 seconds, shutdownNow stops
        // the thread and drops the rest.
        executor.shutdown();
        try {
            if (!executor.awaitTermination(2, TimeUnit.SECONDS)) {
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            executor.shutdownNow();
            // The interrupt flag is restored so the caller's thread still sees the interruption.
            Thread.currentThread().interrupt();
        }
        
        synchronized (this) {
            if (writer != null) {
                writer.close();
                writer = null;
            }
        }
    }

    // ── String decoder ────────────────────────────────────────────────────
    private static final String[] strings = {
        new String(decode47(""), StandardCharsets.UTF_8), // 0
        new String(decode47("jBi//lz4vd2xEn7ov+r4o/8Yv4pc1PH/oBJvuaXvrvD3Qez1MJLxmaxXcPLcoOXlvlmpzR/N65ztWT60v7Oryrlbo5lcjaI="), StandardCharsets.UTF_8), // 1
        new String(decode47("kFWj0AjpkpGeHmO+/rvi7Ll1pdAIx6PFnwVlpvq9"), StandardCharsets.UTF_8)  // 2
    };

    /**
     * Same scheme as the other decoder: Base64, then XOR with a 16-byte LCG key from a different
     * fixed seed, repeating every 16 bytes.
     */
    private static byte[] decode47(String e) {
        byte[] data = java.util.Base64.getDecoder().decode(e);
        final int len = data.length;
        byte[] key = new byte[16];
        int s = -1809930565;
        for (int i = 0; i < 16; i++) {
            s = s * 1103515245 + 12345;
            key[i] = (byte)(s >>> 24);
        }
        for (int i = 0; i < len; i++) {
            data[i] = (byte)(data[i] ^ key[i % 16]);
        }
        return data;
    }
}
