/*
 * A BasicQueryResult that also carries a sync id returned by getSyncId(); given a non-null list,
 * getPathInfo() returns it at once without waiting.
 */
package com.garvozo.gateway.tsdb.impl;

import com.garvozo.gateway.tsdb.api.PathInfo;
import com.garvozo.gateway.tsdb.api.SyncQueryResults;

import java.util.List;

public class BasicSyncQueryResults extends BasicQueryResult implements SyncQueryResults {

    long syncId;

    public BasicSyncQueryResults(long syncId, List<PathInfo> pathInfos) {
        super( pathInfos );
        this.syncId = syncId;
    }

    @Override
    public long getSyncId() {
        return syncId;
    }
}
