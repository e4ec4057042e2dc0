// Stand-in for the gateway host: runs several executors as one, merged in time order.
package com.garvozo.ignition.gateway.sqltags.history.query;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Every call goes to all sub-executors; processData() advances the one whose next point is
 * earliest. The column list is the one given, in the caller's order. The callback runs once,
 * when reading ends.
 */
public class AggregateHistoryQueryExecutor implements HistoryQueryExecutor {
    private final List<HistoryQueryExecutor> executors;
    private final List<HistoryNode> columns;
    private final Runnable onFinished;
    private final Set<HistoryQueryExecutor> exhausted = new HashSet<>();
    private boolean finished;

    protected AggregateHistoryQueryExecutor(List<HistoryQueryExecutor> executors, List<HistoryNode> columns, Runnable onFinished) {
        this.executors = new ArrayList<>(executors);
        this.columns = new ArrayList<>(columns);
        this.onFinished = onFinished;
    }

    public static HistoryQueryExecutor create(List<HistoryQueryExecutor> executors, List<HistoryNode> columns, Runnable onFinished) {
        return new AggregateHistoryQueryExecutor(executors, columns, onFinished);
    }

    @Override
    public void initialize() throws Exception {
        for (HistoryQueryExecutor e : executors) {
            e.initialize();
        }
    }

    @Override
    public List<? extends HistoryNode> getColumnNodes() {
        return columns;
    }

    /** The smallest window any sub-executor reports, or -1 when none reports one. */
    @Override
    public int getEffectiveWindowSizeMS() {
        int ret = -1;
        for (HistoryQueryExecutor e : executors) {
            int w = e.getEffectiveWindowSizeMS();
            if (w > 0 && (ret < 0 || w < ret)) {
                ret = w;
            }
        }
        return ret;
    }

    @Override
    public void startReading() throws Exception {
        for (HistoryQueryExecutor e : executors) {
            e.startReading();
        }
    }

    @Override
    public void endReading() {
        RuntimeException error = null;
        for (HistoryQueryExecutor e : executors) {
            try {
                e.endReading();
            } catch (RuntimeException ex) {
                error = error == null ? ex : error;
            }
        }
        if (!finished) {
            finished = true;
            if (onFinished != null) {
                onFinished.run();
            }
        }
        if (error != null) {
            throw error;
        }
    }

    @Override
    public boolean hasMore() {
        return earliest() != null;
    }

    @Override
    public long nextTime() {
        HistoryQueryExecutor e = earliest();
        return e == null ? -1 : e.nextTime();
    }

    @Override
    public long processData() throws Exception {
        HistoryQueryExecutor e;
        while ((e = earliest()) != null) {
            long ts = e.processData();
            if (ts >= 0) {
                return ts;
            }
            exhausted.add(e);
        }
        return -1;
    }

    private HistoryQueryExecutor earliest() {
        HistoryQueryExecutor ret = null;
        long best = Long.MAX_VALUE;
        for (HistoryQueryExecutor e : executors) {
            if (exhausted.contains(e) || !e.hasMore()) {
                continue;
            }
            long t = e.nextTime();
            if (ret == null || (t >= 0 && t < best)) {
                ret = e;
                best = t < 0 ? Long.MAX_VALUE : t;
            }
        }
        return ret;
    }
}
