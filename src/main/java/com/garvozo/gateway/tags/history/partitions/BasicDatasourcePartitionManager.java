/*
 * Keeps one system's history partitions in an in-memory list, refilled from the partitions table
 * by reload, and answers which partition tables hold a time or a range. getPartition searches the
 * cached list first, reloads on a miss, and only then asks spanFor for a span, which clip trims
 * before createPartition builds and registers the table. Range queries, the older and most recent
 * lookups and drops always reload first, so they see rows written by other managers. reload and
 * every public method other than initialize are synchronized on the instance.
 */
package com.garvozo.gateway.tags.history.partitions;

import com.garvozo.gateway.tags.history.storage.TagHistoryTables;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.db.schema.ColumnProperty;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.datasource.Datasource;
import com.garvozo.ignition.gateway.datasource.SRConnection;
import com.garvozo.ignition.gateway.db.schema.DBTableSchema;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.util.DBUtilities;
import com.garvozo.ignition.gateway.util.QueryCache;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Reads the partitions of one system from sqlth_partitions. This manager only reads; the managers that extend it
 * also create the partition a value needs, each by its own span rule.
 */
public class BasicDatasourcePartitionManager implements PartitionManager {
    protected final GatewayContext context;
    protected final String datasource;
    /**
     * Bound as the only parameter of the partition select, and stored in each new partition row.
     */
    protected final int systemId;
    protected final LoggerEx log;
    private final QueryCache qCache;
    /**
     * Every partition of the system, of any block size, oldest first.
     */
    private List<Partition> partitions = new ArrayList<>();

    public BasicDatasourcePartitionManager(GatewayContext context, String queryId, String datasource, int systemId) {
        this.context = context;
        this.datasource = datasource;
        this.systemId = systemId;
        // Log lines are identified by the query id when one is given, otherwise by the datasource
        // name.
        this.log = LoggerEx.newBuilder().identObject(queryId == null ? datasource : queryId)
                .build("tags.history.partitions");
        Datasource ds = context.getDatasourceManager().getDatasource(datasource);
        // The quote character is null when the datasource or its translator is missing at
        // construction.
        this.qCache = new QueryCache(ds == null || ds.getTranslator() == null ? null : ds.getTranslator().getColumnQuoteChar());
    }

    /**
     * Passes a null query id, so managers built this way log under the datasource name.
     */
    protected BasicDatasourcePartitionManager(GatewayContext context, String datasource, int systemId) {
        this(context, null, datasource, systemId);
    }

    @Override
    public void initialize() throws Exception {
        reload();
    }

    @Override
    public synchronized void shutdown() {
        // With the cache emptied, the next getPartition misses and reloads from the database.
        partitions = new ArrayList<>();
    }

    protected synchronized List<Partition> reload() throws Exception {
        List<Partition> loaded = new ArrayList<>();
        SRConnection conn = null;
        // The new list is built aside and assigned only after every row is read, so a failed query
        // leaves the previous cache in place, and the connection is closed either way.
        try {
            conn = context.getDatasourceManager().getConnection(datasource);
            Dataset ds = conn.runPrepQuery(qCache.getQuery("sel_partitions", TagHistoryTables.Partitions.querySelectForSystem()), systemId);
            for (int i = 0; i < ds.getRowCount(); i++) {
                // Result column 1 is not read. Columns 0, 2, 3, 4 and 5 become the name, start,
                // end, block size and flags value, in constructor order.
                loaded.add(new Partition(TypeUtilities.toString(ds.getValueAt(i, 0)),
                        TypeUtilities.toLong(ds.getValueAt(i, 2)), TypeUtilities.toLong(ds.getValueAt(i, 3)),
                        TypeUtilities.toInteger(ds.getValueAt(i, 4)), TypeUtilities.toInteger(ds.getValueAt(i, 5))));
            }
        } finally {
            DBUtilities.close(conn);
        }
        partitions = loaded;
        return loaded;
    }

    /**
     * Returns the first match in list order, or null.
     */
    private static Partition find(List<Partition> list, long time, long windowSize) {
        for (Partition p : list) {
            if (p.isMatch(time, windowSize)) {
                return p;
            }
        }
        return null;
    }

    @Override
    public synchronized Partition getPartition(long time, long windowSize) throws Exception {
        Partition ret = find(partitions, time, windowSize);
        if (ret == null) {
            // A cache miss reloads once, which picks up partitions other managers have added.
            ret = find(reload(), time, windowSize);
        }
        if (ret == null) {
            // The base class returns null here, so it never creates a partition and getPartition
            // can return null.
            long[] span = spanFor(time);
            if (span != null) {
                ret = createPartition(time, clip(span, time, windowSize), windowSize);
            }
        }
        return ret;
    }

    /**
     * The span [start, end) that a new partition holding the time gets. Null: this manager creates no partitions.
     */
    protected long[] spanFor(long time) {
        return null;
    }

    /**
     * The name part after the system id of a new partition table starting at the given time.
     */
    protected String nameFor(long start) {
        return Long.toString(start);
    }

    /**
     * Narrows a span so that it doesn't overlap the partitions of the same block size made before (the span rule may
     * have changed since).
     */
    private long[] clip(long[] span, long time, long windowSize) {
        // Example: span [0, 100), time 50, and same-size partitions [0, 30) and [80, 200) give
        // [30, 80). Partitions of other block sizes never narrow it.
        long start = span[0], end = span[1];
        for (Partition p : partitions) {
            if (p.getBlockSize() != windowSize) {
                continue;
            }
            // Only partitions that end at or before the time can raise the start, and only ones
            // that start after it can lower the end.
            if (p.getEnd() <= time && p.getEnd() > start) {
                start = p.getEnd();
            }
            if (p.getStart() > time && p.getStart() < end) {
                end = p.getStart();
            }
        }
        return new long[]{start, end};
    }

    private Partition createPartition(long time, long[] span, long windowSize) throws Exception {
        // Example: system 3, span start 1000 and a 60000 ms window give sqlth_d3_1000_w60, with
        // the window in whole seconds. Raw partitions get no _w suffix.
        String base = "sqlth_d" + systemId + "_" + nameFor(span[0]) + (windowSize > 0 ? "_w" + (windowSize / 1000) : "");
        String name = base;
        // Suffixes _2, _3 and so on are tried until no cached partition has the name, compared
        // ignoring case.
        for (int i = 2; isNameTaken(name); i++) {
            name = base + "_" + i;
        }
        SRConnection conn = null;
        try {
            conn = context.getDatasourceManager().getConnection(datasource);
            Datasource ds = context.getDatasourceManager().getDatasource(datasource);
            DBTableSchema schema = new DBTableSchema(name, ds.getTranslator());
            schema.addRequiredColumn("tagid", DataType.Int4, EnumSet.of(ColumnProperty.Indexed));
            schema.addRequiredColumn("intvalue", DataType.Int8, null);
            schema.addRequiredColumn("floatvalue", DataType.Float8, null);
            schema.addRequiredColumn("stringvalue", DataType.String, null);
            schema.addRequiredColumn("datevalue", DataType.DateTime, null);
            schema.addRequiredColumn("dataintegrity", DataType.Int4, null);
            schema.addRequiredColumn("t_stamp", DataType.Int8, EnumSet.of(ColumnProperty.Indexed));
            if (windowSize > 0) {
                schema.addRequiredColumn("vtype", DataType.Int4, null);
            }
            // Creates the table or adds missing columns before any row refers to it.
            schema.verifyAndUpdate(conn);
            // Another manager of the same datasource may have made it in the meantime.
            Partition made = find(reload(), time, windowSize);
            // The row is inserted only when the reload still finds no partition for the time, and
            // a further reload then returns the stored row.
            if (made == null) {
                conn.runPrepUpdate(qCache.getQuery("ins_partition", TagHistoryTables.Partitions.queryInsert()),
                        name, systemId, span[0], span[1], (int) windowSize, 0);
                made = find(reload(), time, windowSize);
                log.debugf("Created partition %s.", made);
            }
            return made;
        } finally {
            DBUtilities.close(conn);
        }
    }

    private boolean isNameTaken(String name) {
        return partitions.stream().anyMatch(p -> p.getName().equalsIgnoreCase(name));
    }

    @Override
    public synchronized List<Partition> getPartitions(long start, long end, long windowSize) throws Exception {
        // A partition overlaps when it starts at or before end and ends after start, so one
        // starting exactly at end is kept.
        List<Partition> overlapping = reload().stream()
                .filter(p -> p.getStart() <= end && p.getEnd() > start).collect(Collectors.toList());
        // Picks the largest positive block size not above the window, or 0 if there is none.
        // Example: a 90000 window with blocks 60000 and 120000 picks 60000.
        int block = windowSize <= 0 ? 0 : overlapping.stream().mapToInt(Partition::getBlockSize)
                .filter(b -> b > 0 && b <= windowSize).max().orElse(0);
        // At the same start, a pre-processed partition comes first, so that the raw ones it covers are skipped by the
        // reader.
        List<Partition> ret = new ArrayList<>();
        SRConnection conn = null;
        try {
            // Only raw partitions and those of the chosen block size reach the result.
            for (Partition p : overlapping.stream().filter(p -> p.getBlockSize() == 0 || p.getBlockSize() == block)
                    .sorted(Comparator.comparingLong(Partition::getStart).thenComparing(p -> -p.getBlockSize()))
                    .collect(Collectors.toList())) {
                if (p.getBlockSize() > 0) {
                    // A pre-processed table holds the windows written so far, each stamped with its start: it ends
                    // with the last of them, and the raw partitions serve the time after it.
                    conn = conn == null ? context.getDatasourceManager().getConnection(datasource) : conn;
                    // The connection is opened on the first pre-processed partition and reused for
                    // the rest.
                    Object last = conn.runScalarQuery(qCache.getQuery(null, "SELECT max($t_stamp$) FROM " + p.getName()));
                    if (last == null) {
                        // An empty pre-processed table holds no windows, so it is left out and the
                        // raw partitions cover its time.
                        continue;
                    }
                    // Example: block 60000 and a last stamp of 500000 end the copy at 560000,
                    // unless the stored end is earlier.
                    p = new Partition(p.getName(), p.getStart(), Math.min(p.getEnd(), TypeUtilities.toLong(last) + p.getBlockSize()),
                            p.getBlockSize(), p.getFlags().getValue());
                }
                ret.add(p);
            }
        } finally {
            DBUtilities.close(conn);
        }
        return ret;
    }

    /**
     * The partition holding the time, then older ones, newest first, up to count.
     */
    public synchronized List<Partition> getOlderPartitions(long time, long windowSize, int count) throws Exception {
        // Keeps partitions of the same block size that start at or before the time. A negative
        // count makes Stream.limit throw.
        return newestFirst(reload().stream().filter(p -> p.getBlockSize() == windowSize && p.getStart() <= time), count);
    }

    @Override
    public synchronized List<Partition> getMostRecentPartitions(int count, long windowSize) throws Exception {
        return newestFirst(reload().stream().filter(p -> p.getBlockSize() == windowSize), count);
    }

    private static List<Partition> newestFirst(Stream<Partition> s, int count) {
        // Sorts by start in descending order, so the newest partition comes first.
        return s.sorted(Comparator.comparingLong(Partition::getStart).reversed()).limit(count).collect(Collectors.toList());
    }

    @Override
    public synchronized List<Partition> dropPartitionsEndingBefore(long cutoff) throws Exception {
        // Taken once, so every partition in the loop is checked against the same instant.
        long now = System.currentTimeMillis();
        List<Partition> dropped = new ArrayList<>();
        SRConnection conn = null;
        try {
            conn = context.getDatasourceManager().getConnection(datasource);
            for (Partition p : reload()) {
                // Partitions of any block size qualify once they end at or before cutoff, unless
                // holds reports the current time inside them.
                if (p.getEnd() <= cutoff && !p.holds(now)) {
                    // The table goes before its row. If the delete then fails, the exception
                    // leaves the loop with the table already gone.
                    conn.runPrepUpdate("DROP TABLE IF EXISTS " + p.getName());
                    conn.runPrepUpdate(qCache.getQuery("del_partition", TagHistoryTables.Partitions.queryDelete()), p.getName());
                    dropped.add(p);
                }
            }
        } finally {
            DBUtilities.close(conn);
            // Reloading in finally brings the cache in line with whatever was dropped, even when a
            // statement failed.
            reload();
        }
        return dropped;
    }
}
