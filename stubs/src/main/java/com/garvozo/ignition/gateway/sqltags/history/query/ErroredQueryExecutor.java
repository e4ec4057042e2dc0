// Stand-in for the gateway host: an executor that returns no data (provider unable to query).
package com.garvozo.ignition.gateway.sqltags.history.query;

import java.util.Collections;
import java.util.List;

public class ErroredQueryExecutor implements HistoryQueryExecutor {
    public ErroredQueryExecutor() {
    }

    @Override
    public void initialize() {
    }

    @Override
    public List<? extends HistoryNode> getColumnNodes() {
        return Collections.emptyList();
    }

    @Override
    public int getEffectiveWindowSizeMS() {
        return -1;
    }

    @Override
    public void startReading() {
    }

    @Override
    public void endReading() {
    }

    @Override
    public boolean hasMore() {
        return false;
    }

    @Override
    public long nextTime() {
        return -1;
    }

    @Override
    public long processData() {
        return -1;
    }
}
