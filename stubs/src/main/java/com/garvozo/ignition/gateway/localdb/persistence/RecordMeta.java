// Stand-in for the gateway host: the description of one kind of persistent record: its table, fields and listeners.
package com.garvozo.ignition.gateway.localdb.persistence;

import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import simpleorm.dataset.SFieldFlags;

public class RecordMeta<R extends PersistentRecord> {
    private final Class<R> recordClass;
    private final String tableName;
    private final List<FieldMeta<?>> fields = new CopyOnWriteArrayList<>();
    // Each listener with the gateway whose context was current (IgnitionGateway.get()) when it was added.
    private final List<Map.Entry<IRecordListener<R>, GatewayContext>> listeners = new CopyOnWriteArrayList<>();

    public RecordMeta(Class<R> recordClass, String tableName) {
        this.recordClass = recordClass;
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    public List<FieldMeta<?>> getFields() {
        return Collections.unmodifiableList(fields);
    }

    public void addRecordListener(IRecordListener<R> listener) {
        // The gateway that is current when the listener is added is kept with it, so only
        // persistence interfaces made under that same gateway call it.
        listeners.add(new AbstractMap.SimpleImmutableEntry<>(listener, IgnitionGateway.get()));
    }

    public void removeRecordListener(IRecordListener<R> listener) {
        listeners.removeIf(e -> listener.equals(e.getKey()));
    }

    void addField(FieldMeta<?> field) {
        fields.add(field);
    }

    /** The listeners that belong to that gateway. */
    List<IRecordListener<R>> getListeners(GatewayContext gateway) {
        return listeners.stream().filter(e -> e.getValue() == gateway).map(Map.Entry::getKey).toList();
    }

    /** Fields stored in a column of the record's table, in declaration order. */
    List<FieldMeta<?>> columnFields() {
        List<FieldMeta<?>> ret = new ArrayList<>();
        for (FieldMeta<?> f : fields) {
            if (f.columnType() != null) {
                ret.add(f);
            }
        }
        return ret;
    }

    List<FieldMeta<?>> keyFields() {
        List<FieldMeta<?>> ret = new ArrayList<>();
        for (FieldMeta<?> f : fields) {
            if (f.hasFlag(SFieldFlags.SPRIMARY_KEY) && f.columnType() != null) {
                ret.add(f);
            }
        }
        return ret;
    }

    IdentityField identityField() {
        for (FieldMeta<?> f : fields) {
            if (f instanceof IdentityField id) {
                return id;
            }
        }
        return null;
    }

    R newRecord() {
        try {
            // The record class needs a no-argument constructor; setAccessible lets a non-public
            // one be used.
            var ctor = recordClass.getDeclaredConstructor();
            ctor.setAccessible(true);
            return ctor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create a record of " + recordClass.getName(), e);
        }
    }
}
