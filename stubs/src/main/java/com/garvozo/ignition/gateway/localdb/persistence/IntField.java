// Stand-in for the gateway host: an int field of a persistent record.
package com.garvozo.ignition.gateway.localdb.persistence;

import simpleorm.dataset.SFieldFlags;

public class IntField extends FieldMeta<Integer> {
    public IntField(RecordMeta<?> meta, String name, SFieldFlags... flags) {
        super(meta, name, flags);
    }

    public IntField setDefault(int value) {
        defaultValue = value;
        return this;
    }

    @Override
    String columnType() {
        return "INTEGER";
    }

    @Override
    Integer coerce(Object value) {
        // A non-numeric string throws NumberFormatException from Integer.valueOf.
        return value == null ? null : value instanceof Number n ? n.intValue() : Integer.valueOf(value.toString().trim());
    }
}
