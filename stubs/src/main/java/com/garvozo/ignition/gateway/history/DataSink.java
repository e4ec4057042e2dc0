// Stand-in for the gateway host: a destination for history data, registered under a pipeline name.
package com.garvozo.ignition.gateway.history;

import java.util.List;

public interface DataSink {
    String getPipelineName();

    void startup();

    void shutdown();

    boolean isAccepting();

    boolean acceptsData(HistoryFlavor flavor);

    boolean isLicensedFor(HistoryFlavor flavor);

    void storeData(HistoricalData data) throws Exception;

    @SuppressWarnings("rawtypes")
    List getInfo();

    QuarantineManager getQuarantineManager();

    default String getLogName() {
        return getPipelineName();
    }
}
