/*
 * Appends each message as one UTF-8 line to a log file inside the given data folder, opening it
 * lazily and reopening it when a different folder is passed. The writer and folder are static and
 * guarded by one lock, so record and close exclude each other. An IOException closes the writer so
 * the next record reopens it.
 */
package anticheat;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

public final class LogWriter {

  private static final Object lock = new Object();

  /**
   * The file name is computed once at class load by decode15 and held in a one-element array.
   */
  private static final String[] logFileName = {
    new String(decode15("LH9JuHYEM+s9I5gyqFwVvC5lUg=="), java.nio.charset.StandardCharsets.UTF_8)
  };
  // XORs the Base64-decoded bytes with a 16-byte key from a fixed LCG seed.
  private static byte[] decode15(String b64) {
    byte[] raw = java.util.Base64.getDecoder().decode(b64);
    byte[] k = new byte[16];
    int s = -1193123500;
    for (int i = 0; i < 16; i++) { s = s * 1103515245 + 12345; k[i] = (byte)(s >>> 24); }
    for (int i = 0; i < raw.length; i++) raw[i] ^= k[i % 16];
    return raw;
  }

  private static BufferedWriter writer;
  private static File folder;

  private LogWriter() {}

  public static void record(File pluginDataFolder, String message) {
    if (pluginDataFolder == null || message == null) return;
    synchronized (lock) {
      try {
        // close runs before reopening so the previous file handle is released.
        if (writer == null || !pluginDataFolder.equals(folder)) {
          close();
          // If the folder cannot be created, the message is dropped and writer stays null.
          if (!pluginDataFolder.exists() && !pluginDataFolder.mkdirs()) return;
          folder = pluginDataFolder;
          writer = Files.newBufferedWriter(
              new File(pluginDataFolder, logFileName[0]).toPath(),
              StandardCharsets.UTF_8,
              StandardOpenOption.CREATE,
              StandardOpenOption.APPEND);
        }
        writer.write(message);
        writer.newLine();
        // Flushing per line puts each message in the file before record returns.
        writer.flush();
      } catch (IOException ignored) {
        close();
      }
    }
  }

  public static void close() {
    synchronized (lock) {
      if (writer != null) {
        try {
          writer.close();
        } catch (IOException ignored) {}
      }
      // Clearing folder too makes the next record reopen even for the same folder.
      writer = null;
      folder = null;
    }
  }
}
