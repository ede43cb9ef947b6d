/*
 * Estimates server ticks per second from the gap between successive timer runs, keeping a rolling
 * average of the last twenty per-run rates, and separately watches for pauses. start schedules run
 * every tick through AsyncTasks and launches a daemon watcher thread; both write lastStallMs,
 * which hadRecentStall reads. getScaleFactor and isServerLagging map the averaged tps onto fixed
 * thresholds, and stop halts the watcher thread.
 */
package anticheat;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.bukkit.plugin.java.JavaPlugin;

public class TpsMonitor implements Runnable {
    /**
     * Also caps each sample, so no single run can report more than twenty.
     */
    private static final int SAMPLE_COUNT = 20;
    private final JavaPlugin plugin;

    /**
     * Ring buffer of samples; sampleSum tracks the total of occupied slots so the average updates
     * without re-summing.
     */
    private final double[] tpsSamples = new double[SAMPLE_COUNT];
    private int sampleIndex;
    private int sampleCount;
    private double sampleSum;
    private static final long STALL_THRESHOLD_MS = 120L;
    private static final long TICK_MS = 10L;
    private static final long OVERSHOOT_THRESHOLD_MS = 70L;

    /**
     * Starts at twenty so readers see a full rate before the first run; volatile because other
     * threads read it.
     */
    private volatile double tps = 20.0D;
    /**
     * Set at construction, so the first run measures time since construction rather than a real
     * tick gap.
     */
    private long lastRunMs = System.currentTimeMillis();
    private volatile long lastStallMs = 0L;

    private volatile boolean running = false;
    private Thread thread;

    /**
     * Decoded once at class load and used as the watcher thread's name.
     */
    private static final String[] threadName = new String[]{new String(decodeBytes("lz0UmFjqVRVHZrKqjYWtc7M9H4RL"), StandardCharsets.UTF_8)};

    public TpsMonitor(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public void start() {
        AsyncTasks.runTimer(plugin, this, 1L, 1L);
        startWatchThread();
    }

    // Background thread that records a stall whenever its short sleep overshoots by too much.
    private synchronized void startWatchThread() {
        // Prevents a second watcher when start is called again.
        if (running) {
            return;
        }
        running = true;
        Thread watcher = new Thread(() -> {
            long last = System.nanoTime();
            while (running) {
                try {
                    //noinspection BusyWait
                    Thread.sleep(TICK_MS);
                } catch (InterruptedException ignored) {
                    return;
                }
                long now = System.nanoTime();
                // Integer division truncates; a sleep that took 95 ms gives an overshoot of 85,
                // which reaches 70 and records a stall.
                long overshootMs = (now - last) / 1_000_000L - TICK_MS;
                last = now;
                if (overshootMs >= OVERSHOOT_THRESHOLD_MS) {
                    lastStallMs = System.currentTimeMillis();
                }
            }
        }, threadName[0]);
        // Daemon so the watcher does not keep the JVM alive.
        watcher.setDaemon(true);
        thread = watcher;
        watcher.start();
    }

    public synchronized void stop() {
        running = false;
        Thread old = thread;
        thread = null;
        if (old != null) {
            // Interrupting wakes the sleep, and the catch returns at once instead of waiting for
            // the loop check.
            old.interrupt();
        }
    }

    public boolean hadRecentStall(long windowMs) {
        long stallTime = lastStallMs;
        // Zero means no stall has been recorded yet.
        return stallTime > 0L && System.currentTimeMillis() - stallTime <= windowMs;
    }

    @Override
    public void run() {
        long now = System.currentTimeMillis();
        long elapsed = now - lastRunMs;
        lastRunMs = now;
        // Skipped on the first run because that gap runs from construction.
        if (sampleCount > 0 && elapsed >= STALL_THRESHOLD_MS) {
            lastStallMs = now;
        }

        // A 50 ms gap gives 20 after the cap, a 100 ms gap gives 10; a zero gap counts as full
        // rate and avoids dividing by zero.
        double sample = elapsed > 0L ? Math.min(SAMPLE_COUNT, 1000D / (double) elapsed) : (double) SAMPLE_COUNT;

        // Rolling average over the last SAMPLE_COUNT ticks.
        if (sampleCount < SAMPLE_COUNT) {
            tpsSamples[sampleCount] = sample;
            sampleSum += sample;
            sampleCount++;
            // Once the buffer fills this wraps to 0, so the oldest slot is replaced next.
            sampleIndex = sampleCount % SAMPLE_COUNT;
        } else {
            // Removes the evicted sample before adding the new one, keeping sampleSum equal to the
            // buffer total.
            sampleSum -= tpsSamples[sampleIndex];
            tpsSamples[sampleIndex] = sample;
            sampleSum += sample;
            sampleIndex = (sampleIndex + 1) % SAMPLE_COUNT;
        }

        // sampleCount is at least one here, so the division is defined.
        tps = sampleSum / (double) sampleCount;
    }

    public double getCurrentTPS() {
        return tps;
    }

    public double getTPS() {
        return tps;
    }

    /**
     * Checks thresholds from highest to lowest and returns the factor of the first one tps
     * reaches, or the final value if it reaches none.
     */
    public double getScaleFactor() {
        double tpsValue = tps;
        if (tpsValue >= Double.longBitsToDouble(0x4ecdeee47fda510eL ^ 0xefeeee47fda510eL)) {
            return 1.0D;
        }
        if (tpsValue >= Double.longBitsToDouble(0x811b96c91f4c82eaL ^ 0xc12a96c91f4c82eaL)) {
            return Double.longBitsToDouble(0xaccdfacbcd963f94L ^ 0x933f9cadabf059f2L);
        }
        if (tpsValue >= Double.longBitsToDouble(0x9844cbebdf327fb0L ^ 0xd86acbebdf327fb0L)) {
            return Double.longBitsToDouble(0x1f906f5c1a0bbcd1L ^ 0x2065f6c58392254bL);
        }
        if (tpsValue >= Double.longBitsToDouble(0xa7215a027b178b59L ^ 0xe7095a027b178b59L)) {
            return Double.longBitsToDouble(0x4b97c6b012ca38b8L ^ 0x746da0d674ac5edeL);
        }
        if (tpsValue >= Double.longBitsToDouble(0xfe2680b9da474dcfL ^ 0xbe0280b9da474dcfL)) {
            return Double.longBitsToDouble(0xe847111c8cc58d10L ^ 0xa847111c8cc58d10L);
        }
        return Double.longBitsToDouble(0x18aa912516a52ceL ^ 0x418ea912516a52ceL);
    }

    public boolean isServerLagging() {
        return tps < Double.longBitsToDouble(0xd4b4bd6ee4dbd399L ^ 0x9484bd6ee4dbd399L);
    }

    // XORs the Base64-decoded bytes with a 16-byte key derived from a fixed LCG seed.
    private static byte[] decodeBytes(String s) {
        byte[] bs = Base64.getDecoder().decode(s);
        int length = bs.length;
        int index = -218019621;
        byte[] key = new byte[16];
        for (int i = 0; i < 16; i++) {
            // Linear congruential step; int overflow wraps, which the sequence relies on.
            index = index * 1103515245 + (int) 12345;
            // Keeps the top byte, the best-mixed bits of the state.
            key[i] = (byte) (index >>> 24);
        }
        for (int i = 0; i < length; i++) {
            bs[i] = (byte) (bs[i] ^ key[i % 16]);
        }
        return bs;
    }
}
