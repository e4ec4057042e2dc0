// Stand-in for the gateway host: a Long field of a persistent record.
package com.garvozo.ignition.gateway.localdb.persistence;

import simpleorm.dataset.SFieldFlags;

public class LongField extends FieldMeta<Long> {
    public LongField(RecordMeta<?> meta, String name, SFieldFlags... flags) {
        super(meta, name, flags);
    }

    @Override
    String columnType() {
        return "INTEGER";
    }

    @Override
    Long coerce(Object value) {
        return value == null ? null : value instanceof Number n ? n.longValue() : Long.valueOf(value.toString().trim());
    }
}
