// Stand-in for the gateway host: a settable data store status.
package com.garvozo.ignition.gateway.history;

import com.garvozo.ignition.common.StatMetric;

public class BasicDataStoreStatus implements DataStoreStatus {
    private final boolean store;
    private final StatMetric storageMetric = new StatMetric();
    private int pendingCount;
    private int maxRecords;

    public BasicDataStoreStatus() {
        this(true);
    }

    public BasicDataStoreStatus(boolean store) {
        this.store = store;
    }

    public boolean isStore() {
        return store;
    }

    public int getPendingCount() {
        return pendingCount;
    }

    public void setPendingCount(int pendingCount) {
        this.pendingCount = pendingCount;
    }

    public int getMaxRecords() {
        return maxRecords;
    }

    public void setMaxRecords(int maxRecords) {
        this.maxRecords = maxRecords;
    }

    public StatMetric getStorageMetric() {
        return storageMetric;
    }
}
