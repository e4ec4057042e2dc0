/*
 * Test sink that keeps what it receives instead of storing it: each storeData call appends its
 * argument to the public got list in call order, and a test reads that list afterwards.
 */
package com.garvozo.gateway.tags.history;

import com.garvozo.ignition.gateway.history.DataSink;
import com.garvozo.ignition.gateway.history.HistoricalData;
import com.garvozo.ignition.gateway.history.HistoryFlavor;
import com.garvozo.ignition.gateway.history.QuarantineManager;

import java.util.ArrayList;
import java.util.List;

/**
 * A history sink for tests, registered under a provider's name, that keeps what the history manager hands it.
 */
public final class RecordingSink implements DataSink {
    private final String name;
    public final List<HistoricalData> got = new ArrayList<>();

    public RecordingSink(String name) {
        this.name = name;
    }

    /**
     * The name given at construction serves as the pipeline name.
     */
    public String getPipelineName() {
        return name;
    }

    public void startup() {
    }

    public void shutdown() {
    }

    /**
     * Accepting every flavor and reporting every license as held means nothing is filtered out
     * before storeData.
     */
    public boolean isAccepting() {
        return true;
    }

    public boolean acceptsData(HistoryFlavor flavor) {
        return true;
    }

    public boolean isLicensedFor(HistoryFlavor flavor) {
        return true;
    }

    public void storeData(HistoricalData data) {
        got.add(data);
    }

    public List<Object> getInfo() {
        return List.of();
    }

    public QuarantineManager getQuarantineManager() {
        return null;
    }
}
