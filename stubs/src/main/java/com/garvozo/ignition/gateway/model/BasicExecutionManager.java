// Stand-in for the gateway host: an ExecutionManager on a scheduled thread pool.
package com.garvozo.ignition.gateway.model;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

public class BasicExecutionManager implements ExecutionManager {
    public static final long DEFAULT_PERIOD_MS = TimeUnit.HOURS.toMillis(1);

    private static final Logger LOG = Logger.getLogger(BasicExecutionManager.class);

    private final ScheduledExecutorService executor;
    private final long periodMs;
    private final Map<String, Registered> registered = new ConcurrentHashMap<>();

    public BasicExecutionManager() {
        this(DEFAULT_PERIOD_MS);
    }

    /** @param periodMs the period of tasks given to {@link #register}; the first run comes one period after registering. */
    public BasicExecutionManager(long periodMs) {
        if (periodMs <= 0) {
            throw new IllegalArgumentException("period must be positive: " + periodMs);
        }
        this.periodMs = periodMs;
        AtomicInteger count = new AtomicInteger();
        ScheduledThreadPoolExecutor pool = new ScheduledThreadPoolExecutor(4, r -> {
            Thread t = new Thread(r, "gateway-exec-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
        pool.setRemoveOnCancelPolicy(true);
        this.executor = pool;
    }

    @Override
    public void executeOnce(Runnable task) {
        executor.execute(logged(task, "one-off task"));
    }

    @Override
    public ScheduledFuture<?> executeOnce(Runnable task, long delay, TimeUnit unit) {
        return executor.schedule(logged(task, "delayed task"), delay, unit);
    }

    @Override
    public synchronized void register(String owner, String name, Runnable task) {
        String key = key(owner, name);
        Registered entry = new Registered(task);
        Registered old = registered.put(key, entry);
        if (old != null) {
            old.future.cancel(false);
        }
        entry.future = executor.scheduleWithFixedDelay(logged(entry, key), periodMs, periodMs, TimeUnit.MILLISECONDS);
    }

    @Override
    public synchronized void unRegister(String owner, String name) {
        Registered entry = registered.remove(key(owner, name));
        if (entry != null) {
            entry.future.cancel(false);
        }
    }

    public boolean isRegistered(String owner, String name) {
        return registered.containsKey(key(owner, name));
    }

    /** Runs one registered task now, in the calling thread; false if none is registered under that key. */
    public boolean runNow(String owner, String name) {
        Registered entry = registered.get(key(owner, name));
        if (entry == null) {
            return false;
        }
        entry.run();
        return true;
    }

    /** Runs every registered task now, in the calling thread. */
    public void runRegisteredNow() {
        for (Registered entry : new ArrayList<>(registered.values())) {
            entry.run();
        }
    }

    /** Cancels all tasks, pending ones included, and stops the threads. */
    public synchronized void shutdown() {
        registered.clear();
        executor.shutdownNow();
    }

    private static String key(String owner, String name) {
        return owner + "/" + name;
    }

    // A periodic task must survive its own exceptions, and a failed one-off task must not vanish unseen.
    private static Runnable logged(Runnable task, String what) {
        return () -> {
            try {
                task.run();
            } catch (Throwable t) {
                LOG.error("Error running " + what + ".", t);
            }
        };
    }

    private static final class Registered implements Runnable {
        private final Runnable task;
        private volatile ScheduledFuture<?> future;

        Registered(Runnable task) {
            this.task = task;
        }

        // Synchronized so a run requested by the host never overlaps a scheduled run.
        @Override
        public synchronized void run() {
            task.run();
        }
    }
}
