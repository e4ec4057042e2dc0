/*
 * Adds a storage permission flag and a maximum grouping size to the remote provider settings.
 */
package com.garvozo.gateway.tags.history.distributed.client;

import com.garvozo.ignition.gateway.sqltags.distributed.RemoteProviderSettings;

public interface RemoteHistorianSettings extends RemoteProviderSettings {
    boolean isStorageAllowed();

    int maxGroupingSize();
}
