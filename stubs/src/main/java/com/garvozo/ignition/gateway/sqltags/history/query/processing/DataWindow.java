// Stand-in for the gateway host: a time window of values used by the legacy history columns.
package com.garvozo.ignition.gateway.sqltags.history.query.processing;

import com.garvozo.ignition.gateway.sqltags.history.query.HistoricalValue;

public interface DataWindow {
    long getStartTime();

    long getEndTime();

    void initialize(HistoricalValue entry);

    void finalize(HistoricalValue next);

    void addValue(HistoricalValue value);

    HistoricalValue getEntryValue();

    HistoricalValue getExitValue();

    HistoricalValue getValue(int level);

    boolean hasMore(int level);
}
