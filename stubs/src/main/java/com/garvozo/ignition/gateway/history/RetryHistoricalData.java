// Stand-in for the gateway host: history data that can be retried value by value after a failed store.
package com.garvozo.ignition.gateway.history;

import java.util.stream.Stream;

public interface RetryHistoricalData extends HistoricalData {
    enum RetryState { ENABLED, ATTEMPTED }

    boolean retryEnabled();

    void setRetry(RetryState state);

    void setFailureReason(Exception reason);

    void markAllAsBad();

    HistoricalData badData();

    static Stream<RetryHistoricalData> onlyRetryHistoricalData(HistoricalData data) {
        if (data instanceof DataTransaction) {
            return ((DataTransaction) data).getData().stream().flatMap(RetryHistoricalData::onlyRetryHistoricalData);
        }
        return data instanceof RetryHistoricalData ? Stream.of((RetryHistoricalData) data) : Stream.empty();
    }
}
