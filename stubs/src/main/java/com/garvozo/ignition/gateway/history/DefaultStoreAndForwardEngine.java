// Stand-in for the gateway host: buffers history data in a MemoryStore and forwards it, in order, to a sink.
package com.garvozo.ignition.gateway.history;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.history.RetryHistoricalData.RetryState;
import com.garvozo.ignition.gateway.history.sf.BasicDataTransaction;
import com.garvozo.ignition.gateway.history.stores.MemoryStore;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * storeData puts the data in the store and forwards at once (on the caller's thread) while the sink accepts;
 * whatever could not be forwarded is retried every {@code forwardPeriodMs} while started, or on {@link #forward()}.
 * A failed item stays at the head of the store with retry enabled; when the sink marked values bad, only those are
 * sent again. Values still marked bad after a successful store are dropped with a warning.
 */
public class DefaultStoreAndForwardEngine implements StoreAndForwardEngine {
    private final MemoryStore store;
    private final DataSink sink;
    private final long forwardPeriodMs;
    private final int maxForwardCount;
    private final QuarantineManager quarantineManager;
    private final Object forwardLock = new Object();
    private final LoggerEx log;
    private ScheduledExecutorService timer;
    private boolean failing;

    public DefaultStoreAndForwardEngine(MemoryStore store, DataSink sink, long forwardPeriodMs, int maxForwardCount,
                                        QuarantineManager quarantineManager) {
        this.store = store;
        this.sink = sink;
        this.forwardPeriodMs = forwardPeriodMs;
        this.maxForwardCount = maxForwardCount;
        this.quarantineManager = quarantineManager;
        this.log = LoggerEx.newBuilder().build("history.StoreAndForward." + sink.getPipelineName());
    }

    public DataSink getSink() {
        return sink;
    }

    public MemoryStore getStore() {
        return store;
    }

    @Override
    public String getPipelineName() {
        return sink.getPipelineName();
    }

    @Override
    public synchronized void startup() {
        sink.startup();
        if (timer == null) {
            timer = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "store-and-forward-" + getPipelineName());
                t.setDaemon(true);
                return t;
            });
            timer.scheduleWithFixedDelay(this::forwardQuietly, forwardPeriodMs, forwardPeriodMs, TimeUnit.MILLISECONDS);
        }
    }

    @Override
    public synchronized void shutdown() {
        if (timer != null) {
            timer.shutdownNow();
            timer = null;
        }
        sink.shutdown();
    }

    @Override
    public boolean isAccepting() {
        return sink.isAccepting();
    }

    @Override
    public boolean acceptsData(HistoryFlavor flavor) {
        return sink.acceptsData(flavor);
    }

    @Override
    public boolean isLicensedFor(HistoryFlavor flavor) {
        return sink.isLicensedFor(flavor);
    }

    @Override
    public void storeData(HistoricalData data) throws Exception {
        if (data == null) {
            return;
        }
        store.add(data);
        forward();
    }

    /** Forwards up to maxForwardCount stored items while the sink accepts; returns how many were stored. */
    public int forward() {
        int n = 0;
        synchronized (forwardLock) {
            while (n < maxForwardCount && sink.isAccepting()) {
                HistoricalData data = store.peek();
                if (data == null) {
                    break;
                }
                try {
                    sink.storeData(data);
                } catch (Exception e) {
                    if (!failing) {
                        log.warn(String.format("Error forwarding data to '%s', will retry.", getPipelineName()), e);
                    } else {
                        log.debug("Forwarding still failing.", e);
                    }
                    failing = true;
                    store.replaceFirst(retryPart(data));
                    break;
                }
                failing = false;
                store.removeFirst();
                n++;
                int bad = RetryHistoricalData.onlyRetryHistoricalData(data).map(RetryHistoricalData::badData)
                        .mapToInt(b -> b == null ? 0 : b.getDataCount()).sum();
                if (bad > 0) {
                    log.warnf("%d value(s) could not be stored to '%s' and were dropped.", bad, getPipelineName());
                }
            }
        }
        return n;
    }

    private void forwardQuietly() {
        try {
            forward();
        } catch (RuntimeException e) {
            log.error("Error forwarding stored history data.", e);
        }
    }

    // What to send again after a failure: the values a retryable item marked bad, or the whole item, with retry on.
    private static HistoricalData retryPart(HistoricalData data) {
        if (data instanceof DataTransaction) {
            BasicDataTransaction ret = new BasicDataTransaction();
            for (HistoricalData item : ((DataTransaction) data).getData()) {
                ret.addData(retryPart(item));
            }
            return ret;
        }
        if (data instanceof RetryHistoricalData) {
            HistoricalData bad = ((RetryHistoricalData) data).badData();
            HistoricalData next = bad != null && bad.getDataCount() > 0 ? bad : data;
            RetryHistoricalData.onlyRetryHistoricalData(next).forEach(r -> r.setRetry(RetryState.ENABLED));
            return next;
        }
        return data;
    }

    @Override
    @SuppressWarnings("rawtypes")
    public List getInfo() {
        return sink.getInfo();
    }

    @Override
    public QuarantineManager getQuarantineManager() {
        return quarantineManager;
    }

    @Override
    public String getLogName() {
        return sink.getLogName();
    }
}
