// Stand-in for the gateway host: one row of a config table; unset fields read as their defaults.
package com.garvozo.ignition.gateway.localdb.persistence;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import simpleorm.dataset.SQueryMode;

public abstract class PersistentRecord {
    final Map<FieldMeta<?>, Object> values = new HashMap<>();
    SQLitePersistenceInterface db;
    SQLitePersistenceInterface.Session session;
    boolean persisted;
    boolean dirty;
    boolean deleted;
    Object[] storedKey;

    public PersistentRecord() {
    }

    public abstract RecordMeta<?> getMeta();

    @SuppressWarnings("unchecked")
    <T> T value(FieldMeta<T> field) {
        return values.containsKey(field) ? (T) values.get(field) : field.getDefault();
    }

    void put(FieldMeta<?> field, Object value) {
        values.put(field, value);
        dirty = true;
    }

    public boolean getBoolean(BooleanField field) {
        Boolean b = value(field);
        return b != null && b;
    }

    public int getInt(IntField field) {
        Integer i = value(field);
        return i == null ? 0 : i;
    }

    public Long getLong(LongField field) {
        return value(field);
    }

    public String getString(StringField field) {
        return value(field);
    }

    public <E extends Enum<E>> E getEnum(EnumField<E> field) {
        return value(field);
    }

    public void setBoolean(BooleanField field, boolean value) {
        put(field, value);
    }

    public void setInt(IntField field, int value) {
        put(field, value);
    }

    public void setLong(LongField field, Long value) {
        put(field, value);
    }

    public void setString(StringField field, String value) {
        put(field, value);
    }

    public <E extends Enum<E>> void setEnum(EnumField<E> field, E value) {
        put(field, value);
    }

    /** The referenced record, read from the DB by the key held in the field's key column; null when unset or missing. */
    public <R extends PersistentRecord> R findReference(ReferenceField<R> field, SQueryMode mode) {
        Long key = getLong(field.getKeyField());
        return key == null || db == null ? null : db.find(field.getTarget(), key);
    }

    public <R extends PersistentRecord> void setReference(ReferenceField<R> field, R target) {
        Object key = target == null ? null : target.getKeyValues()[0];
        put(field.getKeyField(), field.getKeyField().coerce(key));
    }

    /** The session the record belongs to, or the persistence interface for a record outside any session. */
    public Object getDataSet() {
        return session != null ? session : db;
    }

    /** In a session the row is deleted on commit; otherwise at once. */
    public void deleteRecord() {
        deleted = true;
        if (session == null && db != null && persisted) {
            db.delete(this);
        }
    }

    /** Values of the primary key fields, in declaration order. */
    public Object[] getKeyValues() {
        List<FieldMeta<?>> keys = getMeta().keyFields();
        Object[] ret = new Object[keys.size()];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = value(keys.get(i));
        }
        return ret;
    }

    /** Runs every field's checks (mandatory values, validators) in declaration order; empty when valid. Also run on save and commit. */
    public List<String> validate() {
        List<String> errors = new ArrayList<>();
        for (FieldMeta<?> field : getMeta().getFields()) {
            check(field, errors);
        }
        return errors;
    }

    private <T> void check(FieldMeta<T> field, List<String> errors) {
        field.validate(value(field), errors);
    }
}
