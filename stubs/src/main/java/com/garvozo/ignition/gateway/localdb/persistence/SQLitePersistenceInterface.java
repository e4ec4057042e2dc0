// Stand-in for the gateway host: the gateway's config DB, an SQLite file, serving records, plain SQL and schema updates.
package com.garvozo.ignition.gateway.localdb.persistence;

import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.localdb.LocalDBInterface;
import com.garvozo.ignition.gateway.localdb.SchemaUpdater;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.web.models.KeyValue;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.log4j.Logger;

import simpleorm.dataset.SQuery;

/**
 * One table per RecordMeta, one column per field (IdentityField: "<table>_ID"), created or extended on first use or
 * by updatePersistentRecords. Saving and committing run the records' checks and refuse invalid ones with
 * IllegalArgumentException. Listeners of a RecordMeta are told only through notifyRecordAdded / Updated / Deleted,
 * and only those of this interface's gateway (the one current, IgnitionGateway.get(), when it was made).
 */
public class SQLitePersistenceInterface implements PersistenceInterface, LocalDBInterface, SchemaUpdater, AutoCloseable {
    private static final Logger log = Logger.getLogger(SQLitePersistenceInterface.class);

    private final Connection conn;
    private final Set<RecordMeta<?>> ensured = new HashSet<>();
    private final GatewayContext gateway = IgnitionGateway.get();

    public SQLitePersistenceInterface(File file) throws SQLException {
        this(urlOf(file));
    }

    public SQLitePersistenceInterface(String jdbcUrl) throws SQLException {
        conn = DriverManager.getConnection(jdbcUrl);
        try (Statement st = conn.createStatement()) {
            st.execute("CREATE TABLE IF NOT EXISTS SRFEATURES (moduleid TEXT, featurekey TEXT)");
            // SRIDS keeps the last id handed out for each table; nextId reads it and advances it.
            st.execute("CREATE TABLE IF NOT EXISTS SRIDS (tablename TEXT PRIMARY KEY, lastid INTEGER)");
        }
    }

    private static String urlOf(File file) {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            // Missing parent folders are made first, because the SQLite JDBC driver creates the
            // file but not its folders.
            parent.mkdirs();
        }
        return "jdbc:sqlite:" + file.getAbsolutePath();
    }

    @Override
    public synchronized void close() throws SQLException {
        conn.close();
    }

    // ---- LocalDBInterface

    @Override
    public synchronized Object runScalarQuery(String sql) throws SQLException {
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            return rs.next() ? rs.getObject(1) : null;
        }
    }

    @Override
    public synchronized int runPrepUpdate(String sql, Object... args) throws SQLException {
        try (PreparedStatement ps = prepare(sql, Arrays.asList(args))) {
            return ps.executeUpdate();
        }
    }

    // ---- SchemaUpdater

    @Override
    public synchronized boolean tableExists(RecordMeta<?> meta) throws SQLException {
        return !columnsOf(meta.getTableName()).isEmpty();
    }

    @Override
    public synchronized void updatePersistentRecords(RecordMeta<?>... metas) throws SQLException {
        for (RecordMeta<?> meta : metas) {
            updateTable(meta);
            ensured.add(meta);
        }
    }

    private void ensureTable(RecordMeta<?> meta) throws SQLException {
        // Each meta is checked once for the life of this interface, so a table dropped later
        // through plain SQL is not made again.
        if (!ensured.contains(meta)) {
            updateTable(meta);
            ensured.add(meta);
        }
    }

    private Set<String> columnsOf(String table) throws SQLException {
        Set<String> cols = new HashSet<>();
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("PRAGMA table_info(" + quote(table) + ")")) {
            while (rs.next()) {
                cols.add(rs.getString("name").toLowerCase(Locale.ROOT));
            }
        }
        return cols;
    }

    private void updateTable(RecordMeta<?> meta) throws SQLException {
        Set<String> existing = columnsOf(meta.getTableName());
        try (Statement st = conn.createStatement()) {
            if (existing.isEmpty()) {
                StringBuilder sql = new StringBuilder("CREATE TABLE ").append(quote(meta.getTableName())).append(" (");
                String sep = "";
                for (FieldMeta<?> f : meta.columnFields()) {
                    sql.append(sep).append(quote(f.getName())).append(' ').append(f.columnType());
                    sep = ", ";
                }
                List<FieldMeta<?>> keys = meta.keyFields();
                if (!keys.isEmpty()) {
                    sql.append(", PRIMARY KEY (");
                    sep = "";
                    for (FieldMeta<?> k : keys) {
                        sql.append(sep).append(quote(k.getName()));
                        sep = ", ";
                    }
                    sql.append(')');
                }
                st.execute(sql.append(')').toString());
            } else {
                for (FieldMeta<?> f : meta.columnFields()) {
                    // Only missing columns are added; existing ones are never dropped or retyped,
                    // and the table's primary key stays as it was created.
                    if (!existing.contains(f.getName().toLowerCase(Locale.ROOT))) {
                        st.execute("ALTER TABLE " + quote(meta.getTableName()) + " ADD COLUMN " + quote(f.getName()) + ' ' + f.columnType());
                    }
                }
            }
        }
    }

    // ---- PersistenceInterface

    @Override
    public PersistenceSession getSession() {
        return new Session();
    }

    @Override
    public synchronized <R extends PersistentRecord> List<R> query(SQuery<R> query) {
        return select(query, null);
    }

    @Override
    public synchronized <R extends PersistentRecord> R queryOne(SQuery<R> query) {
        List<R> found = select(query, null);
        return found.isEmpty() ? null : found.get(0);
    }

    @Override
    public synchronized <R extends PersistentRecord> R createNew(RecordMeta<R> meta) {
        return newRecord(meta, null);
    }

    /** The new record joins dataSet when it is a session of this DB (see PersistentRecord.getDataSet()). */
    @Override
    public synchronized <R extends PersistentRecord> R createNew(RecordMeta<R> meta, Object dataSet) {
        // A session of another interface, or any other object, is ignored, and the record is made
        // outside any session.
        return newRecord(meta, dataSet instanceof Session s && s.owner() == this ? s : null);
    }

    @Override
    public synchronized <R extends PersistentRecord> R find(RecordMeta<R> meta, Object... keys) {
        List<R> found = select(keyQuery(meta, keys), null);
        return found.isEmpty() ? null : found.get(0);
    }

    @Override
    public synchronized void save(PersistentRecord record) {
        try {
            // The id is given before validation, so an IdentityField key never fails the
            // required-key check.
            assignId(record);
            refuseInvalid(List.of(record));
            write(record);
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot save a record of " + record.getMeta().getTableName(), e);
        }
    }

    @Override
    public void notifyRecordAdded(PersistentRecord record) {
        fire(record.getMeta(), l -> l.recordAdded(record));
    }

    @Override
    public void notifyRecordUpdated(PersistentRecord record) {
        fire(record.getMeta(), l -> l.recordUpdated(record));
    }

    @Override
    public void notifyRecordDeleted(RecordMeta<?> meta, KeyValue key) {
        fire(meta, l -> l.recordDeleted(key));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void fire(RecordMeta<?> meta, Consumer<IRecordListener<PersistentRecord>> call) {
        for (IRecordListener listener : meta.getListeners(gateway)) {
            try {
                call.accept(listener);
            } catch (RuntimeException e) {
                log.error("Record listener of " + meta.getTableName() + " failed", e);
            }
        }
    }

    // ---- record I/O (callers hold the lock)

    private <R extends PersistentRecord> R newRecord(RecordMeta<R> meta, Session session) {
        R r = meta.newRecord();
        r.db = this;
        r.session = session;
        r.dirty = true;
        assignId(r);
        if (session != null) {
            session.records.add(r);
        }
        return r;
    }

    private void assignId(PersistentRecord r) {
        IdentityField id = r.getMeta().identityField();
        // An id that is already set, by a caller or from a loaded row, is kept.
        if (id != null && r.value(id) == null) {
            r.values.put(id, nextId(r.getMeta(), id));
        }
    }

    /** Ids are never reused, not even those of deleted rows: the last one given per table is kept in SRIDS. */
    private long nextId(RecordMeta<?> meta, IdentityField id) {
        try {
            ensureTable(meta);
            Object max = runScalarQuery("SELECT max(" + quote(id.getName()) + ") FROM " + quote(meta.getTableName()));
            Object last = null;
            try (PreparedStatement ps = prepare("SELECT lastid FROM SRIDS WHERE tablename = ?", List.of(meta.getTableName()));
                 ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    last = rs.getObject(1);
                }
            }
            // Example: rows up to id 7 and SRIDS holding 9, after ids 8 and 9 were deleted, give
            // 10.
            long next = Math.max(max == null ? 0L : ((Number) max).longValue(), last == null ? 0L : ((Number) last).longValue()) + 1;
            runPrepUpdate("INSERT OR REPLACE INTO SRIDS (tablename, lastid) VALUES (?, ?)", meta.getTableName(), next);
            return next;
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot generate an id for " + meta.getTableName(), e);
        }
    }

    private <R extends PersistentRecord> SQuery<R> keyQuery(RecordMeta<R> meta, Object... keys) {
        List<FieldMeta<?>> keyFields = meta.keyFields();
        if (keys.length != keyFields.size()) {
            throw new IllegalArgumentException(meta.getTableName() + " has " + keyFields.size() + " key field(s), got " + keys.length);
        }
        SQuery<R> q = new SQuery<>(meta);
        for (int i = 0; i < keys.length; i++) {
            q.eq(keyFields.get(i), keys[i]);
        }
        return q;
    }

    private <R extends PersistentRecord> List<R> select(SQuery<R> query, Session session) {
        RecordMeta<R> meta = query.getMeta();
        StringBuilder sql = new StringBuilder("SELECT * FROM ").append(quote(meta.getTableName()));
        List<Object> args = new ArrayList<>();
        String sep = " WHERE ";
        for (SQuery.Condition c : query.getConditions()) {
            if (c.field().columnType() == null) {
                throw new IllegalArgumentException("Field '" + c.field().getName() + "' has no column to filter on");
            }
            sql.append(sep).append(quote(c.field().getName())).append(" = ?");
            args.add(c.value());
            sep = " AND ";
        }
        sql.append(" ORDER BY rowid");
        try {
            // Making the table first lets a query on a kind of record that was never stored give
            // an empty list instead of an SQL error.
            ensureTable(meta);
            List<R> ret = new ArrayList<>();
            try (PreparedStatement ps = prepare(sql.toString(), args); ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                Map<String, Integer> cols = new HashMap<>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    cols.put(md.getColumnName(i).toLowerCase(Locale.ROOT), i);
                }
                while (rs.next()) {
                    ret.add(load(meta, rs, cols, session));
                }
            }
            return ret;
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot query " + meta.getTableName(), e);
        }
    }

    private <R extends PersistentRecord> R load(RecordMeta<R> meta, ResultSet rs, Map<String, Integer> cols, Session session) throws SQLException {
        R r = meta.newRecord();
        for (FieldMeta<?> f : meta.columnFields()) {
            Integer idx = cols.get(f.getName().toLowerCase(Locale.ROOT));
            Object v = idx == null ? null : rs.getObject(idx);
            // A null column, or a column missing from the table, leaves the field unset, so the
            // field reads as its default.
            Object value = v == null ? null : f.coerce(v);
            if (value != null) {
                r.values.put(f, value);
            }
        }
        r.db = this;
        r.session = session;
        r.persisted = true;
        // The key as stored is kept, so a later write or delete still finds the row after the key
        // fields have changed.
        r.storedKey = r.getKeyValues();
        if (session != null) {
            session.records.add(r);
        }
        return r;
    }

    private void refuseInvalid(List<PersistentRecord> records) {
        List<String> errors = new ArrayList<>();
        for (PersistentRecord r : records) {
            errors.addAll(r.validate());
        }
        if (!errors.isEmpty()) {
            throw new IllegalArgumentException(String.join("; ", errors));
        }
    }

    private void write(PersistentRecord r) throws SQLException {
        RecordMeta<?> meta = r.getMeta();
        ensureTable(meta);
        List<FieldMeta<?>> cols = meta.columnFields();
        List<Object> args = new ArrayList<>();
        for (FieldMeta<?> f : cols) {
            args.add(r.value(f));
        }
        boolean updated = false;
        List<FieldMeta<?>> keys = meta.keyFields();
        // An update is tried only for a row that was read or written before; if no row matches,
        // the record is inserted instead.
        if (r.persisted && r.storedKey != null && !keys.isEmpty()) {
            StringBuilder sql = new StringBuilder("UPDATE ").append(quote(meta.getTableName())).append(" SET ");
            String sep = "";
            for (FieldMeta<?> f : cols) {
                sql.append(sep).append(quote(f.getName())).append(" = ?");
                sep = ", ";
            }
            List<Object> updArgs = new ArrayList<>(args);
            appendKeyWhere(sql, keys, r.storedKey, updArgs);
            try (PreparedStatement ps = prepare(sql.toString(), updArgs)) {
                updated = ps.executeUpdate() > 0;
            }
        }
        if (!updated) {
            StringBuilder sql = new StringBuilder("INSERT INTO ").append(quote(meta.getTableName())).append(" (");
            StringBuilder marks = new StringBuilder();
            String sep = "";
            for (FieldMeta<?> f : cols) {
                sql.append(sep).append(quote(f.getName()));
                marks.append(sep).append('?');
                sep = ", ";
            }
            sql.append(") VALUES (").append(marks).append(')');
            try (PreparedStatement ps = prepare(sql.toString(), args)) {
                ps.executeUpdate();
            }
        }
        r.db = this;
        r.persisted = true;
        r.dirty = false;
        r.storedKey = r.getKeyValues();
    }

    void delete(PersistentRecord r) {
        synchronized (this) {
            try {
                deleteRow(r);
            } catch (SQLException e) {
                throw new IllegalStateException("Cannot delete a record of " + r.getMeta().getTableName(), e);
            }
        }
    }

    private void deleteRow(PersistentRecord r) throws SQLException {
        RecordMeta<?> meta = r.getMeta();
        List<FieldMeta<?>> keys = meta.keyFields();
        if (keys.isEmpty()) {
            throw new IllegalStateException(meta.getTableName() + " has no key to delete by");
        }
        ensureTable(meta);
        StringBuilder sql = new StringBuilder("DELETE FROM ").append(quote(meta.getTableName()));
        List<Object> args = new ArrayList<>();
        appendKeyWhere(sql, keys, r.storedKey != null ? r.storedKey : r.getKeyValues(), args);
        try (PreparedStatement ps = prepare(sql.toString(), args)) {
            ps.executeUpdate();
        }
        r.persisted = false;
    }

    private static void appendKeyWhere(StringBuilder sql, List<FieldMeta<?>> keys, Object[] key, List<Object> args) {
        String sep = " WHERE ";
        for (int i = 0; i < keys.size(); i++) {
            sql.append(sep).append(quote(keys.get(i).getName())).append(" = ?");
            args.add(key[i]);
            sep = " AND ";
        }
    }

    private PreparedStatement prepare(String sql, List<Object> args) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(sql);
        for (int i = 0; i < args.size(); i++) {
            // Booleans are bound as 1 or 0 and enums by constant name, the forms that the field
            // classes read back.
            ps.setObject(i + 1, toSql(args.get(i)));
        }
        return ps;
    }

    private static Object toSql(Object v) {
        if (v instanceof Boolean b) {
            return b ? 1 : 0;
        }
        return v instanceof Enum<?> e ? e.name() : v;
    }

    private static String quote(String name) {
        return '"' + name.replace("\"", "\"\"") + '"';
    }

    /** Records queried or created in a session are written (or deleted) together, in one transaction, on commit. */
    final class Session implements PersistenceSession {
        final List<PersistentRecord> records = new ArrayList<>();

        SQLitePersistenceInterface owner() {
            return SQLitePersistenceInterface.this;
        }

        @Override
        public <R extends PersistentRecord> List<R> query(SQuery<R> query) {
            synchronized (owner()) {
                return select(query, this);
            }
        }

        @Override
        public <R extends PersistentRecord> R queryOne(SQuery<R> query) {
            List<R> found = query(query);
            return found.isEmpty() ? null : found.get(0);
        }

        @Override
        public <R extends PersistentRecord> R createWithGeneratedKey(RecordMeta<R> meta) {
            if (meta.identityField() == null) {
                throw new IllegalArgumentException(meta.getTableName() + " has no generated key");
            }
            synchronized (owner()) {
                return newRecord(meta, this);
            }
        }

        @Override
        public <R extends PersistentRecord> R create(RecordMeta<R> meta, Object... keys) {
            List<FieldMeta<?>> keyFields = meta.keyFields();
            if (keys.length != keyFields.size()) {
                throw new IllegalArgumentException(meta.getTableName() + " has " + keyFields.size() + " key field(s), got " + keys.length);
            }
            synchronized (owner()) {
                R r = newRecord(meta, this);
                for (int i = 0; i < keys.length; i++) {
                    r.values.put(keyFields.get(i), keyFields.get(i).coerce(keys[i]));
                }
                return r;
            }
        }

        @Override
        public void commit() {
            synchronized (owner()) {
                List<PersistentRecord> toWrite = new ArrayList<>();
                for (PersistentRecord r : records) {
                    if (!r.deleted && (r.dirty || !r.persisted)) {
                        toWrite.add(r);
                    }
                }
                // Validation runs before any SQL, so an invalid record leaves the DB untouched.
                refuseInvalid(toWrite);
                try {
                    // Tables are made outside the transaction, so that a rollback cannot undo them.
                    for (PersistentRecord r : records) {
                        ensureTable(r.getMeta());
                    }
                    // Auto-commit is off only for this loop; the finally block turns it back on
                    // for plain queries and save.
                    conn.setAutoCommit(false);
                    try {
                        for (PersistentRecord r : records) {
                            if (r.deleted) {
                                if (r.persisted) {
                                    deleteRow(r);
                                }
                            } else if (toWrite.contains(r)) {
                                write(r);
                            }
                        }
                        conn.commit();
                    } catch (SQLException | RuntimeException e) {
                        conn.rollback();
                        throw e;
                    } finally {
                        conn.setAutoCommit(true);
                    }
                } catch (SQLException e) {
                    throw new IllegalStateException("Cannot commit the session", e);
                }
                // Deleted records leave the session only after a successful commit; the others
                // stay and are checked again at the next commit.
                records.removeIf(r -> r.deleted);
            }
        }

        @Override
        public void commitAndDetachDataSet() {
            commit();
            close();
        }

        /** Uncommitted changes are dropped; the records stay usable outside the session. */
        @Override
        public void close() {
            synchronized (owner()) {
                for (PersistentRecord r : records) {
                    r.session = null;
                }
                records.clear();
            }
        }
    }
}
