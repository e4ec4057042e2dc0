// Stand-in for the gateway host: a unit of work whose record changes reach the DB on commit.
package com.garvozo.ignition.gateway.localdb.persistence;

import java.util.List;

import simpleorm.dataset.SQuery;

public interface PersistenceSession extends AutoCloseable {
    <R extends PersistentRecord> List<R> query(SQuery<R> query);

    <R extends PersistentRecord> R queryOne(SQuery<R> query);

    <R extends PersistentRecord> R createWithGeneratedKey(RecordMeta<R> meta);

    <R extends PersistentRecord> R create(RecordMeta<R> meta, Object... keys);

    void commit();

    void commitAndDetachDataSet();

    @Override
    void close();
}
