// Stand-in for the gateway host: runs registered Syncables every execution delay (inside their schedule), or on demand.
package com.garvozo.ignition.gateway.gan.sync;

import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.util.Timeline;

import java.time.LocalTime;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class SyncManager {
    /** The shortest delay between two scheduled runs of one Syncable. */
    public static final long MIN_DELAY_MS = 100;

    private static final Logger LOG = Logger.getLogger("gateway.SyncManager");

    private final ScheduledExecutorService scheduler;
    private final Map<String, Entry> entries = new ConcurrentHashMap<>();
    private volatile boolean running = true;

    public SyncManager() {
        ScheduledThreadPoolExecutor pool = new ScheduledThreadPoolExecutor(1, r -> {
            Thread t = new Thread(r, "gateway-sync");
            t.setDaemon(true);
            return t;
        });
        pool.setRemoveOnCancelPolicy(true);
        scheduler = pool;
    }

    /** False if the manager is shut down or another Syncable is registered under the same key. */
    public synchronized boolean register(Syncable syncable) {
        if (!running || entries.containsKey(syncable.getKey())) {
            return false;
        }
        Entry entry = new Entry(syncable);
        entries.put(syncable.getKey(), entry);
        entry.scheduleNext();
        return true;
    }

    public synchronized void deregister(Syncable syncable) {
        Entry entry = entries.get(syncable.getKey());
        if (entry != null && entry.syncable == syncable) {
            entries.remove(syncable.getKey());
            entry.cancel();
        }
    }

    public boolean isRegistered(String key) {
        return entries.containsKey(key);
    }

    /**
     * Runs the Syncable registered under the key now, in the calling thread, whether or not it is enabled or
     * inside its schedule. Null if none is registered.
     */
    public SyncResult syncNow(String key) {
        Entry entry = entries.get(key);
        return entry == null ? null : entry.runSync();
    }

    /** The result of the last run of the Syncable registered under the key; null if it has not run. */
    public SyncResult getLastResult(String key) {
        Entry entry = entries.get(key);
        return entry == null ? null : entry.lastResult;
    }

    public synchronized void shutdown() {
        running = false;
        entries.values().forEach(Entry::cancel);
        entries.clear();
        scheduler.shutdownNow();
    }

    private final class Entry {
        private final Syncable syncable;
        private volatile ScheduledFuture<?> future;
        private volatile boolean cancelled;
        private volatile SyncResult lastResult;

        Entry(Syncable syncable) {
            this.syncable = syncable;
        }

        void scheduleNext() {
            if (cancelled || !running) {
                return;
            }
            long delay = Math.max(MIN_DELAY_MS, syncable.getSyncSettings().getExecutionDelayMS());
            future = scheduler.schedule(this::scheduledRun, delay, TimeUnit.MILLISECONDS);
        }

        void cancel() {
            cancelled = true;
            ScheduledFuture<?> f = future;
            if (f != null) {
                f.cancel(false);
            }
        }

        private void scheduledRun() {
            try {
                SyncSettings settings = syncable.getSyncSettings();
                // A schedule holds ranges of the day, in milliseconds since local midnight.
                long msOfDay = LocalTime.now().toNanoOfDay() / 1_000_000L;
                boolean due = settings.isEnabled()
                    && (!settings.isScheduleEnabled() || settings.getSchedule() == null
                        || settings.getSchedule().contains(msOfDay));
                if (due) {
                    runSync();
                }
            } catch (Throwable t) {
                LOG.error("Error checking sync settings of '" + syncable.getKey() + "'.", t);
            } finally {
                scheduleNext();
            }
        }

        // Synchronized so a run on demand never overlaps a scheduled one.
        synchronized SyncResult runSync() {
            SyncResult result;
            try {
                result = syncable.sync(syncable.getLastSyncId());
                if (result != null && result.isSuccess()) {
                    syncable.setLastSyncId(result.getSyncId());
                }
            } catch (Exception e) {
                LOG.error("Error syncing '" + syncable.getKey() + "' (" + syncable.getSyncType() + ").", e);
                result = SyncResult.failure(QualityCode.Error_Exception.derive(String.valueOf(e.getMessage())));
            }
            lastResult = result;
            return result;
        }
    }
}
