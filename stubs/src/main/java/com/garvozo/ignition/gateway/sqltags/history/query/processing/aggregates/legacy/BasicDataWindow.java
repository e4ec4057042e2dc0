// Stand-in for the gateway host: shared body of the legacy data windows (types only; no query path uses them).
package com.garvozo.ignition.gateway.sqltags.history.query.processing.aggregates.legacy;

import com.garvozo.ignition.gateway.sqltags.history.query.HistoricalValue;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.DataWindow;

abstract class BasicDataWindow implements DataWindow {
    private final long startTime;
    private final long endTime;
    private HistoricalValue entry;
    private HistoricalValue exit;

    BasicDataWindow(long startTime, long endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }

    @Override
    public long getStartTime() {
        return startTime;
    }

    @Override
    public long getEndTime() {
        return endTime;
    }

    @Override
    public void initialize(HistoricalValue entry) {
        this.entry = entry;
    }

    @Override
    public void finalize(HistoricalValue next) {
    }

    @Override
    public void addValue(HistoricalValue value) {
        if (entry == null) {
            entry = value;
        }
        exit = value;
    }

    @Override
    public HistoricalValue getEntryValue() {
        return entry;
    }

    @Override
    public HistoricalValue getExitValue() {
        return exit == null ? entry : exit;
    }

    @Override
    public HistoricalValue getValue(int level) {
        return getExitValue();
    }

    @Override
    public boolean hasMore(int level) {
        return false;
    }
}
