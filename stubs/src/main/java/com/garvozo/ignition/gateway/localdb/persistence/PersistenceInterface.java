// Stand-in for the gateway host: access to the persistent records of the gateway's config DB.
package com.garvozo.ignition.gateway.localdb.persistence;

import com.garvozo.ignition.gateway.web.models.KeyValue;

import java.util.List;

import simpleorm.dataset.SQuery;

public interface PersistenceInterface {
    PersistenceSession getSession();

    <R extends PersistentRecord> List<R> query(SQuery<R> query);

    <R extends PersistentRecord> R queryOne(SQuery<R> query);

    <R extends PersistentRecord> R createNew(RecordMeta<R> meta);

    <R extends PersistentRecord> R createNew(RecordMeta<R> meta, Object dataSet);

    <R extends PersistentRecord> R find(RecordMeta<R> meta, Object... keys);

    void save(PersistentRecord record);

    void notifyRecordAdded(PersistentRecord record);

    void notifyRecordUpdated(PersistentRecord record);

    void notifyRecordDeleted(RecordMeta<?> meta, KeyValue key);
}
