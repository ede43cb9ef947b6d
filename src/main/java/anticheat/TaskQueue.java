/*
 * Collects Runnables from any thread and runs them in batches when drain is called. offer appends
 * a task, offerLatest replaces everything pending with one task, and clear discards pending work,
 * all under one lock. drain swaps the pending and draining deques under that lock and then runs
 * the batch without holding it, so tasks offered during a run wait for the next drain.
 */
package anticheat;

import java.util.ArrayDeque;
import java.util.concurrent.locks.ReentrantLock;

public final class TaskQueue {
    private final ReentrantLock lock = new ReentrantLock();
    private ArrayDeque<Runnable> pending = new ArrayDeque<>();
    private ArrayDeque<Runnable> draining = new ArrayDeque<>();

    public TaskQueue() {
    }

    public void offer(Runnable t) {
        if (t == null) {
            return;
        }
        lock.lock();
        try {
            pending.addLast(t);
        } finally {
            lock.unlock();
        }
    }

    /**
     * A null task still empties the queue, leaving nothing pending.
     */
    public void offerLatest(Runnable t) {
        lock.lock();
        try {
            pending.clear();
            if (t == null) {
                return;
            }
            pending.addLast(t);
        } finally {
            lock.unlock();
        }
    }

    public void clear() {
        lock.lock();
        try {
            pending.clear();
        } finally {
            lock.unlock();
        }
    }

    /**
     * If a task throws, the tasks left in the batch go back to the front of pending in their
     * original order, ahead of anything offered meanwhile, and the exception still propagates. For
     * example, if b throws in the batch a, b, c, d, then c and d run first on the next drain.
     */
    public void drain() {
        lock.lock();
        try {
            if (pending.isEmpty()) {
                return;
            }
            // swap the queues so tasks run outside the lock
            ArrayDeque<Runnable> tmp = pending;
            pending = draining;
            draining = tmp;
        } finally {
            lock.unlock();
        }
        try {
            while (!draining.isEmpty()) {
                Object polled = draining.pollFirst();
                Runnable t = (Runnable) polled;
                if (t != null) {
                    t.run();
                }
            }
        } finally {
            if (!draining.isEmpty()) {
                lock.lock();
                try {
                    while (!draining.isEmpty()) {
                        pending.addFirst(draining.pollLast());
                    }
                } finally {
                    lock.unlock();
                }
            }
        }
    }

    public void offerAndDrain(Runnable t) {
        offer(t);
        drain();
    }
}
