// Stand-in server (stubs/): the scheduler, 20 ticks a second; sync tasks on the main thread, async on a pool.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/** Keeps tasks by the tick they are due; the main loop calls heartbeat once a tick. */
final class StandinScheduler implements BukkitScheduler {
    private final List<Task> tasks = new ArrayList<>();
    private final AtomicInteger ids = new AtomicInteger();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "standin-async");
        t.setDaemon(true);
        return t;
    });
    private long currentTick;

    final class Task implements BukkitTask {
        private final int id = ids.incrementAndGet();
        private final Plugin owner;
        private final Runnable body;
        private final boolean sync;
        private final long period;
        private long due;
        private volatile boolean cancelled;

        Task(Plugin owner, Runnable body, boolean sync, long delay, long period) {
            this.owner = owner;
            this.body = body;
            this.sync = sync;
            this.period = period;
            this.due = currentTick + Math.max(0, delay);
        }

        @Override
        public int getTaskId() {
            return id;
        }

        @Override
        public Plugin getOwner() {
            return owner;
        }

        @Override
        public boolean isSync() {
            return sync;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }

        private void run() {
            try {
                body.run();
            } catch (Throwable t) {
                System.err.println("[WARNING] Task #" + id + " for " + owner.getName() + " threw " + t);
                t.printStackTrace();
            }
        }
    }

    /**
     * CraftBukkit throws IllegalPluginAccessException when a disabled plug-in schedules a task;
     * this stub accepts it.
     */
    private synchronized Task add(Plugin plugin, Runnable task, boolean sync, long delay, long period) {
        Task t = new Task(plugin, task, sync, delay, period);
        tasks.add(t);
        return t;
    }

    /** Runs what is due at this tick; called on the main thread. */
    void heartbeat() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            tasks.removeIf(t -> t.cancelled);
            for (Task t : tasks) {
                if (t.due <= currentTick) {
                    due.add(t);
                    if (t.period > 0) {
                        t.due = currentTick + t.period;
                    } else {
                        t.cancelled = true;
                    }
                }
            }
        }
        for (Task t : due) {
            if (t.sync) {
                t.run();
            } else {
                pool.execute(t::run);
            }
        }
    }

    synchronized long currentTick() {
        return currentTick;
    }

    void shutdown() {
        pool.shutdownNow();
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return add(plugin, task, true, 0, 0);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return add(plugin, task, true, delay, 0);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // Any period below 1 becomes 1, so here a negative period repeats every tick. CraftBukkit
        // gives only a period of 0 that treatment and runs a task with a negative period once.
        return add(plugin, task, true, delay, Math.max(1, period));
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return add(plugin, task, false, 0, 0);
    }

    @Override
    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) {
        return add(plugin, task, false, delay, 0);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return add(plugin, task, false, delay, Math.max(1, period));
    }

    @Override
    public synchronized void cancelTask(int taskId) {
        for (Task t : tasks) {
            if (t.id == taskId) {
                t.cancelled = true;
            }
        }
    }

    @Override
    public synchronized void cancelTasks(Plugin plugin) {
        for (Task t : tasks) {
            if (t.owner == plugin) {
                t.cancelled = true;
            }
        }
    }
}
