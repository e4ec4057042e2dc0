/*
 * Adapts a DataSink to the StoreAndForwardEngine interface by forwarding every call to the wrapped
 * sink unchanged. Data stored here goes straight to the sink, with no buffering, retry or queue of
 * its own. Lifecycle, licensing, acceptance checks, info and quarantine access all come from the
 * sink as well.
 */
package com.garvozo.gateway.tags.history.tsdb.localhistorian;

import com.garvozo.ignition.gateway.history.DataSink;
import com.garvozo.ignition.gateway.history.DataSinkInformation;
import com.garvozo.ignition.gateway.history.HistoricalData;
import com.garvozo.ignition.gateway.history.HistoryFlavor;
import com.garvozo.ignition.gateway.history.QuarantineManager;
import com.garvozo.ignition.gateway.history.StoreAndForwardEngine;

import java.util.List;

public class LocalHistorianSFEngine implements StoreAndForwardEngine {

    /**
     * Package-private and set only in the constructor; every method reads it, so the engine's
     * state is the sink's state.
     */
    DataSink localHistorian;

    public LocalHistorianSFEngine(DataSink sink) {
        localHistorian = sink;
    }

    @Override
    public void storeData(HistoricalData data) throws Exception {
        // Exceptions from the sink reach the caller as they are, since nothing here catches or
        // retries them.
        localHistorian.storeData(data);
    }

    @Override
    public boolean acceptsData(HistoryFlavor dataType) {
        return localHistorian.acceptsData(dataType);
    }

    @Override
    public boolean isLicensedFor(HistoryFlavor dataType) {
        return localHistorian.isLicensedFor(dataType);
    }

    @Override
    public String getPipelineName() {
        return localHistorian.getPipelineName();
    }

    @Override
    public void startup() {
        localHistorian.startup();
    }

    @Override
    public void shutdown() {
        localHistorian.shutdown();
    }

    @Override
    public boolean isAccepting() {
        return localHistorian.isAccepting();
    }

    @Override
    public List<DataSinkInformation> getInfo() {
        return localHistorian.getInfo();
    }

    @Override
    public QuarantineManager getQuarantineManager() {
        return localHistorian.getQuarantineManager();
    }

    @Override
    public String getLogName() {
        return localHistorian.getLogName();
    }
}
