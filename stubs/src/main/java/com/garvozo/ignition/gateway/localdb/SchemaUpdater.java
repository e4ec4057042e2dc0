// Stand-in for the gateway host: creates or extends the config DB tables of persistent records.
package com.garvozo.ignition.gateway.localdb;

import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;

public interface SchemaUpdater {
    boolean tableExists(RecordMeta<?> meta) throws Exception;

    /** Creates each record's table, or adds the columns it lacks. */
    void updatePersistentRecords(RecordMeta<?>... metas) throws Exception;
}
