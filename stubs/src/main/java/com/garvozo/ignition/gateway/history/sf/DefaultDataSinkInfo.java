// Stand-in for the gateway host: settable status information of a sink.
package com.garvozo.ignition.gateway.history.sf;

import com.garvozo.ignition.common.StatMetric;
import com.garvozo.ignition.common.i18n.LocalizedString;
import com.garvozo.ignition.gateway.history.DataSink;
import com.garvozo.ignition.gateway.history.DataSinkInformation;
import com.garvozo.ignition.gateway.history.DataStoreStatus;

import java.util.ArrayList;
import java.util.List;

/**
 * Holder of sink status: each setter stores a value its getter returns unchanged; addMessage
 * appends to the list getMessages returns, and unset fields stay null or false.
 */
public class DefaultDataSinkInfo implements DataSinkInformation<DataSink> {
    private final List<LocalizedString> messages = new ArrayList<>();
    private String descriptionKey;
    private boolean available;
    private boolean store;
    private DataStoreStatus status;
    private StatMetric storageMetric;

    public void setDescriptionKey(String descriptionKey) {
        this.descriptionKey = descriptionKey;
    }

    public void setIsAvailable(boolean available) {
        this.available = available;
    }

    public void setIsStore(boolean store) {
        this.store = store;
    }

    public void setStatus(DataStoreStatus status) {
        this.status = status;
    }

    public void addMessage(LocalizedString message) {
        messages.add(message);
    }

    public void setStorageMetric(StatMetric storageMetric) {
        this.storageMetric = storageMetric;
    }

    @Override
    public DataStoreStatus getDataStoreStatus() {
        return status;
    }

    @Override
    public String getDescriptionKey() {
        return descriptionKey;
    }

    @Override
    public boolean isAvailable() {
        return available;
    }

    @Override
    public boolean isDataStore() {
        return store;
    }

    @Override
    public List<LocalizedString> getMessages() {
        return messages;
    }

    @Override
    public StatMetric getStorageMetric() {
        return storageMetric;
    }
}
