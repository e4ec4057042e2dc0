// Stand-in for the gateway host: the outcome of one sync run; on success, the sync id to start from next time.
package com.garvozo.ignition.gateway.gan.sync;

import com.garvozo.ignition.common.model.values.QualityCode;

public final class SyncResult {
    private final boolean success;
    private final long syncId;
    private final QualityCode quality;

    private SyncResult(boolean success, long syncId, QualityCode quality) {
        this.success = success;
        this.syncId = syncId;
        this.quality = quality;
    }

    public static SyncResult success(long newSyncId) {
        return new SyncResult(true, newSyncId, QualityCode.Good);
    }

    public static SyncResult failure(QualityCode quality) {
        return new SyncResult(false, -1, quality);
    }

    public boolean isSuccess() {
        return success;
    }

    /** The id to sync from next; -1 for a failure. */
    public long getSyncId() {
        return syncId;
    }

    public QualityCode getQuality() {
        return quality;
    }
}
