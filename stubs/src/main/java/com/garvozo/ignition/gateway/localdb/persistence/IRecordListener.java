// Stand-in for the gateway host: a listener told of records added, updated and deleted for one RecordMeta.
package com.garvozo.ignition.gateway.localdb.persistence;

import com.garvozo.ignition.gateway.web.models.KeyValue;

public interface IRecordListener<R extends PersistentRecord> {
    void recordUpdated(R record);

    void recordAdded(R record);

    void recordDeleted(KeyValue key);
}
