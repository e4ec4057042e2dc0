// Stand-in for the gateway host: something the sync manager sends on to another gateway, tracked by a sync id.
package com.garvozo.ignition.gateway.gan.sync;

public interface Syncable {
    String getKey();

    String getSyncType();

    int getSyncableCount(long syncId);

    SyncResult sync(long syncId) throws Exception;

    SyncSettings getSyncSettings();

    long getLastSyncId();

    void setLastSyncId(long syncId);
}
