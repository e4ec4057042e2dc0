// Stand-in for the gateway host: the primary key of a persistent record, kept after the record is deleted.
package com.garvozo.ignition.gateway.web.models;

import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;

public class KeyValue {
    private final Object[] values;

    public KeyValue(PersistentRecord record) {
        values = record.getKeyValues();
    }

    public long getAsLong() {
        return ((Number) values[0]).longValue();
    }
}
