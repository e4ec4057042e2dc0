// Stand-in for the gateway host: status information that a sink reports.
package com.garvozo.ignition.gateway.history;

import com.garvozo.ignition.common.StatMetric;
import com.garvozo.ignition.common.i18n.LocalizedString;

import java.util.List;

public interface DataSinkInformation<T> {
    DataStoreStatus getDataStoreStatus();

    String getDescriptionKey();

    boolean isAvailable();

    boolean isDataStore();

    List<LocalizedString> getMessages();

    StatMetric getStorageMetric();
}
