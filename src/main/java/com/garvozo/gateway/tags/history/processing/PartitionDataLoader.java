/*
 * Streams raw values from a list of partition tables, in list order. nextValue reads the current
 * result set row by row, and when it runs out, opens the read query on the next table with the
 * start time as its parameter. One connection is opened on first use and kept for all tables,
 * together with a map from tag id to data type read from the tag table at that moment. close
 * releases the connection.
 */
package com.garvozo.gateway.tags.history.processing;

import com.garvozo.gateway.tags.history.partitions.Partition;
import com.garvozo.gateway.tags.history.storage.TagHistoryTables;
import com.garvozo.gateway.tags.history.util.RawTagValue;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.gateway.datasource.SRConnection;
import com.garvozo.ignition.gateway.db.DBTranslator;
import com.garvozo.ignition.gateway.util.DBUtilities;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the raw values of a list of partitions, oldest first, from a start time on, one value at a time.
 */
public class PartitionDataLoader {
    private final ConnectionProvider<SRConnection> cp;
    private final List<Partition> partitions;
    private long startTime = 0;
    /**
     * Index of the next partition to open; it only grows, so each table is read at most once.
     */
    private int next = 0;
    private Map<Integer, DataTypeClass> types = null;
    private SRConnection conn = null;
    private PreparedStatement stmt = null;
    private ResultSet rs = null;

    public PartitionDataLoader(ConnectionProvider<SRConnection> cp, List<Partition> partitions, DBTranslator translator) {
        this.cp = cp;
        this.partitions = partitions;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    /**
     * The next value, or null when all partitions are read.
     */
    public RawTagValue nextValue() throws Exception {
        // A loop rather than an if, so that empty tables are skipped: when the first of two tables
        // has no rows, openNext runs twice before a row is read.
        while (rs == null || !rs.next()) {
            if (!openNext()) {
                return null;
            }
        }
        int tagId = rs.getInt(1);
        DataTypeClass type = types.get(tagId);
        Object value;
        // The first non-null of the integer, float, string and date columns supplies the value.
        // The type comes from the tag table, or from that column when the tag id isn't listed
        // there.
        if (rs.getObject(2) != null) {
            value = rs.getLong(2);
            type = type == null ? DataTypeClass.Integer : type;
        } else if (rs.getObject(3) != null) {
            value = rs.getDouble(3);
            type = type == null ? DataTypeClass.Float : type;
        } else if (rs.getObject(4) != null) {
            value = rs.getString(4);
            type = type == null ? DataTypeClass.String : type;
        } else {
            value = rs.getTimestamp(5);
            type = type == null ? DataTypeClass.DateTime : type;
        }
        // Column 6 holds the timestamp, and column 7 holds the stored quality, which is mapped to
        // a quality code.
        return new RawTagValue(tagId, value, DataQuality.getQualityFor(rs.getInt(7)).getQualityCode(), rs.getLong(6), type);
    }

    private boolean openNext() throws Exception {
        closeResults();
        if (next >= partitions.size()) {
            return false;
        }
        if (conn == null) {
            conn = cp.getConnection();
            types = new HashMap<>();
            Dataset ds = conn.runQuery(cp.prepareQuery("SELECT $id$,$datatype$ FROM " + TagHistoryTables.TagRecord.TABLE));
            for (int i = 0; i < ds.getRowCount(); i++) {
                types.put(TypeUtilities.toInteger(ds.getValueAt(i, 0)), DataTypeClass.getTypeForValue(TypeUtilities.toInteger(ds.getValueAt(i, 1))));
            }
        }
        // The table name is formatted into the read query after the query's column names are
        // prepared; next++ moves on even if the query fails.
        stmt = conn.prepareStatement(String.format(cp.prepareQuery(TagHistoryTables.TagValues.queryReadFrom()), partitions.get(next++).getName()));
        stmt.setLong(1, startTime);
        rs = stmt.executeQuery();
        return true;
    }

    private void closeResults() {
        DBUtilities.close(rs);
        DBUtilities.close(stmt);
        rs = null;
        stmt = null;
    }

    public void close() {
        closeResults();
        DBUtilities.close(conn);
        conn = null;
    }
}
