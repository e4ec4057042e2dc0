// Stand-in for the gateway host: the values of one tag group execution, as a list.
package com.garvozo.ignition.gateway.history;

import java.util.Date;
import java.util.List;

public interface ScanclassHistorySet extends RetryHistoricalData, List<HistoricalTagValue> {
    String getGatewayName();

    String getProviderName();

    String getSetName();

    int getExecRate();

    Date getExecutionTime();

    void markAsBad(HistoricalTagValue value);
}
