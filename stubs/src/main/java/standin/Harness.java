// Stand-in server (stubs/): the small entry that tests use to start the server, feed it lines and read its output.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/** Runs the stand-in server with a plug-in in a child process, as a user runs it from the console. */
public final class Harness implements AutoCloseable {
    private final File dir;
    private final Process process;
    private final Writer in;
    private final List<String> lines = new ArrayList<>();
    private int cursor;

    /** Starts the server with the plug-in and, loaded after it, any further plug-in jars. */
    public Harness(File pluginJar, File... morePlugins) throws Exception {
        this(Map.of(), pluginJar, morePlugins);
    }

    /** The same, after writing the given files (paths under the server's folder, with their text) before the start. */
    public Harness(Map<String, String> files, File pluginJar, File... morePlugins) throws Exception {
        dir = Files.createTempDirectory("standin").toFile();
        for (Map.Entry<String, String> file : files.entrySet()) {
            File target = new File(dir, file.getKey());
            target.getParentFile().mkdirs();
            Files.writeString(target.toPath(), file.getValue());
        }
        String cp = new File(StandinServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp", cp,
                StandinServer.class.getName(), "--plugin", pluginJar.getPath(), "--dir", dir.getPath()));
        for (File more : morePlugins) {
            command.add("--plugin");
            command.add(more.getPath());
        }
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        in = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String l;
                while ((l = r.readLine()) != null) {
                    System.out.println("  | " + l);
                    synchronized (lines) {
                        lines.add(l);
                        lines.notifyAll();
                    }
                }
            } catch (Exception ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    /** The server's folder: plug-in data folders are under plugins/. */
    public File dir() {
        return dir;
    }

    /** Sends console lines. */
    public Harness send(String... commands) throws Exception {
        for (String c : commands) {
            in.write(c + "\n");
        }
        in.flush();
        return this;
    }

    /** Waits for the next output line that matches the regular expression, after the last one matched. */
    public String await(String regex) throws InterruptedException {
        Pattern p = Pattern.compile(regex);
        long end = System.currentTimeMillis() + 60_000;
        synchronized (lines) {
            while (true) {
                while (cursor < lines.size()) {
                    String l = lines.get(cursor++);
                    if (p.matcher(l).find()) {
                        return l;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    throw new AssertionError("no output line matches " + regex);
                }
                lines.wait(left);
            }
        }
    }

    /** Every output line so far. */
    public List<String> output() {
        synchronized (lines) {
            return new ArrayList<>(lines);
        }
    }

    @Override
    public void close() throws Exception {
        if (process.isAlive()) {
            try {
                send("stop");
            } catch (Exception ignored) {
            }
            if (!process.waitFor(20, java.util.concurrent.TimeUnit.SECONDS)) {
                process.destroyForcibly();
            }
        }
    }
}
