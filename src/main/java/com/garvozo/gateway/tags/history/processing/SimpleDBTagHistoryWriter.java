/*
 * Buffers tag values and writes them to one partition table in a single batched insert. The first
 * value put into an empty buffer schedules a flush on a shared thread after MAX_WAIT_MS, and
 * reaching MAX_ROWS flushes at once; both flushes take the same lock as putValue. A failed flush
 * keeps the rows, so the next flush retries them.
 */
package com.garvozo.gateway.tags.history.processing;

import com.garvozo.gateway.tags.history.storage.TagHistoryTables;
import com.garvozo.gateway.tags.history.util.RawTagValue;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.datasource.SRConnection;
import com.garvozo.ignition.gateway.util.DBUtilities;

import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Writes values into one partition table, in batches. It flushes by itself once enough rows are held or a few seconds
 * after the first row it holds, so that rows reach the table without another caller flushing.
 */
public class SimpleDBTagHistoryWriter implements DataHandler {
    static final int MAX_ROWS = 500;
    static final long MAX_WAIT_MS = 5000;
    /**
     * One daemon thread serves every writer, so a slow insert delays the timed flushes of the
     * others, and the thread doesn't keep the JVM alive.
     */
    private static final ScheduledExecutorService FLUSHER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "tag-history-writer-flush");
        t.setDaemon(true);
        return t;
    });

    private final ConnectionProvider<SRConnection> cp;
    private final String tableName;
    private final boolean writeVType;
    private final List<RawTagValue> rows = new ArrayList<>();
    private final LoggerEx log = LoggerEx.newBuilder().build("tags.history.processing.writer");

    public SimpleDBTagHistoryWriter(ConnectionProvider<SRConnection> cp, String tableName, boolean writeVType, String quoteChar) {
        this.cp = cp;
        this.tableName = tableName;
        this.writeVType = writeVType;
    }

    @Override
    public synchronized void putValue(RawTagValue value) throws Exception {
        if (rows.isEmpty()) {
            // The flush is scheduled only when the buffer goes from empty to non-empty. If the
            // size limit flushes first, the timer still fires later and flushes whatever has
            // arrived since, or returns at once on an empty buffer.
            FLUSHER.schedule(this::flushQuietly, MAX_WAIT_MS, TimeUnit.MILLISECONDS);
        }
        rows.add(value);
        if (rows.size() >= MAX_ROWS) {
            flush();
        }
    }

    /**
     * This runs on the flush thread, where no caller would see an exception, so the exception is
     * logged instead.
     */
    private void flushQuietly() {
        try {
            flush();
        } catch (Exception e) {
            log.error(String.format("Error writing pre-processed values to '%s'.", tableName), e);
        }
    }

    @Override
    public synchronized void flush() throws Exception {
        if (rows.isEmpty()) {
            return;
        }
        SRConnection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = cp.getConnection();
            stmt = conn.prepareStatement(cp.prepareQuery(TagHistoryTables.TagValues.queryInsert(tableName, writeVType)));
            for (RawTagValue v : rows) {
                // Parameters follow the insert's order: tag id, then the integer, float, string
                // and date values, then quality and timestamp, then the value type when writeVType
                // is set.
                int j = 1;
                stmt.setInt(j++, v.getTagID());
                Object value = v.getValue();
                // Only the column of the value's type is filled, as the sink does.
                DataTypeClass type = value == null ? null : v.getDataType();
                stmt.setObject(j++, type == DataTypeClass.Integer ? TypeUtilities.toLong(value) : null, Types.BIGINT);
                stmt.setObject(j++, type == DataTypeClass.Float ? TypeUtilities.toDouble(value) : null, Types.DOUBLE);
                stmt.setObject(j++, type == DataTypeClass.String ? TypeUtilities.toString(value) : null, Types.VARCHAR);
                stmt.setObject(j++, type == DataTypeClass.DateTime ? new Timestamp(TypeUtilities.toDate(value).getTime()) : null,
                        Types.TIMESTAMP);
                // Quality codes and the stored data integrity share one integer space.
                stmt.setInt(j++, v.getQuality().getCode());
                stmt.setLong(j++, v.getTimestamp());
                if (writeVType) {
                    stmt.setInt(j, v.getValueType());
                }
                stmt.addBatch();
            }
            stmt.executeBatch();
            // The rows are cleared only after executeBatch succeeds; on an exception they stay for
            // the next flush.
            rows.clear();
        } finally {
            DBUtilities.close(conn, stmt);
        }
    }
}
