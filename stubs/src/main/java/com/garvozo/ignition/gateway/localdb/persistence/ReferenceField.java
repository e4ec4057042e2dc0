// Stand-in for the gateway host: a reference to another record, held in a LongField key of this record.
package com.garvozo.ignition.gateway.localdb.persistence;

public class ReferenceField<R extends PersistentRecord> extends FieldMeta<R> {
    private final RecordMeta<R> target;
    private final LongField keyField;

    public ReferenceField(RecordMeta<?> meta, RecordMeta<R> target, String name, LongField keyField) {
        super(meta, name);
        this.target = target;
        this.keyField = keyField;
    }

    RecordMeta<R> getTarget() {
        return target;
    }

    LongField getKeyField() {
        return keyField;
    }

    @Override
    String columnType() {
        return null;
    }

    @Override
    R coerce(Object value) {
        throw new UnsupportedOperationException("Reference field '" + getName() + "' has no column");
    }
}
