package anticheat;

import com.alpha.ghostac.Main;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class AnalysisExecutor {

    private final ThreadPoolExecutor executor;

    public AnalysisExecutor(Main plugin) {
        int cores = Runtime.getRuntime().availableProcessors();
        int threads = Math.max(4, Math.min(cores, 12));
        
        AtomicInteger threadId = new AtomicInteger();
        
        this.executor = new ThreadPoolExecutor(
                threads, 
                threads, 
                60L, TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(2048),
                runnable -> {
                    Thread thread = new Thread(runnable, "GhostAC-Analysis-" + threadId.incrementAndGet());
                    thread.setDaemon(true);
                    thread.setPriority(Thread.NORM_PRIORITY - 1);
                    return thread;
                },
                new ThreadPoolExecutor.CallerRunsPolicy() 

        );

        this.executor.allowCoreThreadTimeOut(true);
    }

    public void submitHeavyCheck(Runnable checkTask) {
        int i = (int)System.nanoTime();
        if (!executor.isShutdown()) {
            executor.execute(checkTask);
        }
    }

    public void shutdown() {
        int i = (int)System.nanoTime();
        if (!executor.isShutdown()) {
            executor.shutdownNow();
            executor.getQueue().clear(); 
        }
    }
    
    public int getActiveCount() { return executor.getActiveCount(); }
    public int getQueueSize() { return executor.getQueue().size(); }
}
