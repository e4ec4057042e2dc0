// Stand-in for the gateway host: a boolean field of a persistent record (stored as 0 / 1).
package com.garvozo.ignition.gateway.localdb.persistence;

import simpleorm.dataset.SFieldFlags;

public class BooleanField extends FieldMeta<Boolean> {
    public BooleanField(RecordMeta<?> meta, String name, SFieldFlags... flags) {
        super(meta, name, flags);
    }

    public BooleanField setDefault(boolean value) {
        defaultValue = value;
        return this;
    }

    @Override
    String columnType() {
        return "INTEGER";
    }

    @Override
    Boolean coerce(Object value) {
        if (value == null || value instanceof Boolean) {
            return (Boolean) value;
        }
        // Any nonzero number is true; a string is true only when it reads "true", in any case.
        return value instanceof Number n ? n.longValue() != 0 : Boolean.parseBoolean(value.toString().trim());
    }
}
