// Stand-in for the gateway host: the executor the host drives to run one history query.
package com.garvozo.ignition.gateway.sqltags.history.query;

import java.util.List;

/**
 * The host calls initialize, startReading, then processData while hasMore, then endReading, and
 * reads the results from the column nodes.
 */
public interface HistoryQueryExecutor {
    void initialize() throws Exception;

    List<? extends HistoryNode> getColumnNodes();

    int getEffectiveWindowSizeMS();

    void startReading() throws Exception;

    void endReading();

    boolean hasMore();

    /** Timestamp of the next point processData would consume, or -1 when there is none. */
    long nextTime();

    /** Consumes one point; returns its timestamp, or -1 at the end. */
    long processData() throws Exception;
}
