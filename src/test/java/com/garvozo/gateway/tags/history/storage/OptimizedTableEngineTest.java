package com.garvozo.gateway.tags.history.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvozo.gateway.tags.history.config.TagHistorianSettingsRecord;
import com.garvozo.gateway.tags.history.module.TagHistorianGatewayHook;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.sqltags.history.AggregationMode;
import com.garvozo.ignition.common.sqltags.history.InterpolationMode;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.common.sqltags.model.types.TimestampSource;
import com.garvozo.ignition.common.sqltags.parser.TagPathParser;
import com.garvozo.ignition.common.util.TimeUnits;
import com.garvozo.ignition.gateway.StandInGateway;
import com.garvozo.ignition.gateway.datasource.records.DatasourceRecord;
import com.garvozo.ignition.gateway.history.PackedHistoricalTagValue;
import com.garvozo.ignition.gateway.history.DefaultStoreAndForwardEngine;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceInterface;
import com.garvozo.ignition.gateway.model.BasicExecutionManager;
import com.garvozo.ignition.gateway.sqltags.config.TagHistoryProviderRecord;
import com.garvozo.ignition.gateway.sqltags.model.BasicScanclassHistorySet;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import simpleorm.dataset.SQuery;

/**
 * J6: pre-processed ("optimized") partitions and pruning of the SQL historian, on an SQLite datasource.
 */
class OptimizedTableEngineTest {
    private static final String DS = "hist";

    @TempDir
    File dir;
    private StandInGateway gw;

    @AfterEach
    void close() throws Exception {
        if (gw != null) {
            gw.close();
        }
    }

    @Test
    void catchUpWritesWindowRowsThatWideQueriesRead() throws Exception {
        // One window of 10 s from base; the value at base+10000 opens the next window and so completes it.
        long base = YearMonth.now(ZoneOffset.UTC).atDay(1).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli() + 60_000;
        TagHistoryDatasourceSink sink = startSink(s -> {});
        sink.storeData(set(base, 10.0, base + 2000, 4.0, base + 5000, 16.0, base + 6000, 12.0, base + 8000, 7.0,
                base + 10_000, 9.0));

        // Pre-processing switched on afterwards: the engine catches up on the stored raw rows.
        sink = startSink(s -> {
            s.setBoolean(TagHistorianSettingsRecord.OptimizedPartitionsEnabled, true);
            s.setInt(TagHistorianSettingsRecord.OptimizedWindowSizeSec, 10);
        });
        sink.maybeInit();
        String table = waitFor("SELECT pname FROM sqlth_partitions WHERE blocksize=10000");
        waitFor("SELECT t_stamp FROM " + table + " WHERE vtype=0"); // the average is the window's last row
        // vtype: 0x40 entry, 1 min, 2 max, 4 exit, 0 time-weighted average; 0x20 on the one of min (4.0 at 2 s) and
        // max (16.0 at 5 s) that came first.
        assertEquals(List.of("0x40 10.0", "0x21 4.0", "0x2 16.0", "0x4 7.0", "0x0 8.6"),
                rows("SELECT printf('0x%x', vtype) || ' ' || round(floatvalue, 6) FROM " + table
                        + " WHERE t_stamp=" + base + " ORDER BY rowid"));

        // A query of one block of 10 s reads the block's entry, max, min and exit rows, not the five raw values;
        // blocks of 5 s are narrower than the pre-processed block and count the raw values.
        assertEquals(List.of(4.0, 16.0, 4.0), List.of(query(AggregationMode.Minimum, base, 10_000, 1).get(0),
                query(AggregationMode.Maximum, base, 10_000, 1).get(0), query(AggregationMode.Count, base, 10_000, 1).get(0)));
        assertEquals(List.of(2.0, 3.0), query(AggregationMode.Count, base, 10_000, 2));
        // The block past the last written window (the open one of 9.0) is read from the raw values.
        assertEquals(List.of(4.0, 1.0), query(AggregationMode.Count, base, 20_000, 2));
        assertEquals(9.0, query(AggregationMode.Minimum, base, 20_000, 2).get(1));

        // Caught up, the engine takes new values as they are stored: 3.0 joins the open window of 9.0, and 5.0
        // completes it. 20.0, on the boundary of a later window, opens that window. The rows the writer still
        // holds are written when the engine stops.
        sink.storeData(set(base + 14_000, 3.0, base + 20_000, 5.0, base + 40_000, 20.0, base + 45_000, 30.0,
                base + 50_000, 1.0));
        gw.close();
        gw = null;
        assertEquals(List.of("0x5 3.0", "0x62 9.0", "0x0 5.4"),
                rows("SELECT printf('0x%x', vtype) || ' ' || round(floatvalue, 6) FROM " + table
                        + " WHERE t_stamp=" + (base + 10_000) + " ORDER BY rowid"));
        assertEquals(List.of("0x61 20.0", "0x6 30.0", "0x0 25.0"),
                rows("SELECT printf('0x%x', vtype) || ' ' || round(floatvalue, 6) FROM " + table
                        + " WHERE t_stamp=" + (base + 40_000) + " ORDER BY rowid"));
    }

    @Test
    void pruneTaskDropsPartitionsOlderThanPruneAge() throws Exception {
        long now = System.currentTimeMillis();
        TagHistoryDatasourceSink sink = startSink(s -> {
            s.setBoolean(TagHistorianSettingsRecord.PruningEnabled, true);
            s.setInt(TagHistorianSettingsRecord.PruneAge, 1);
            s.setEnum(TagHistorianSettingsRecord.PruneAgeUnits, TimeUnits.MONTH);
        });
        sink.storeData(set(now - 100L * 86_400_000L, 1.0, now, 2.0));
        List<String> before = rows("SELECT pname FROM sqlth_partitions ORDER BY start_time");
        assertEquals(2, before.size());

        BasicExecutionManager exec = (BasicExecutionManager) gw.getContext().getExecutionManager();
        assertTrue(exec.runNow("TagHistoryDatasourceSink", "prune_task[" + DS + "]"));
        assertEquals(before.subList(1, 2), rows("SELECT pname FROM sqlth_partitions"));
        assertEquals(before.subList(1, 2), rows("SELECT name FROM sqlite_master WHERE name GLOB 'sqlth_d[0-9]*' AND type='table'"));

        // Settings with pruning off take the task away.
        PersistenceInterface pi = gw.getContext().getPersistenceInterface();
        TagHistoryProviderRecord profile = pi.queryOne(new SQuery<>(TagHistoryProviderRecord.META).eq(TagHistoryProviderRecord.Name, DS));
        TagHistorianSettingsRecord off = pi.find(TagHistorianSettingsRecord.META, profile.getId());
        off.setBoolean(TagHistorianSettingsRecord.PruningEnabled, false);
        sink.updateSettings(profile, off);
        assertFalse(exec.isRegistered("TagHistoryDatasourceSink", "prune_task[" + DS + "]"));
    }

    /**
     * (Re)starts the gateway on the same folder; the first start adds the datasource, whose profile the hook makes.
     * The settings are then changed and the provider restarted.
     */
    private TagHistoryDatasourceSink startSink(Consumer<TagHistorianSettingsRecord> settings) throws Exception {
        if (gw == null) {
            gw = new StandInGateway(new File(dir, "gw"), "gw1", "com.garvozo.taghistorian", new TagHistorianGatewayHook());
            PersistenceInterface pi = gw.getContext().getPersistenceInterface();
            DatasourceRecord ds = pi.createNew(DatasourceRecord.META);
            ds.setString(DatasourceRecord.Name, DS);
            ds.setString(DatasourceRecord.ConnectURL, "jdbc:sqlite:" + new File(dir, "hist.db"));
            pi.save(ds);
            pi.notifyRecordAdded(ds);
        }
        PersistenceInterface pi = gw.getContext().getPersistenceInterface();
        TagHistoryProviderRecord profile = pi.queryOne(new SQuery<>(TagHistoryProviderRecord.META)
                .eq(TagHistoryProviderRecord.Name, DS));
        TagHistorianSettingsRecord rec = pi.find(TagHistorianSettingsRecord.META, profile.getId());
        settings.accept(rec);
        pi.save(rec);
        pi.notifyRecordUpdated(profile);
        return (TagHistoryDatasourceSink) ((DefaultStoreAndForwardEngine) gw.getContext().getHistoryManager()
                .getSink(DS)).getSink();
    }

    /** The blocks' values of [default]opt/t1 over [start, start + span). */
    private List<Double> query(AggregationMode mode, long start, long span, int blocks) throws Exception {
        QualifiedPath path = new QualifiedPath().extend("prov", "default").extend("tag", "opt/t1");
        List<Double> ret = new ArrayList<>();
        for (QualifiedValue v : gw.getContext().getTagHistoryManager().queryValues(DS, List.of(path), new Date(start),
                new Date(start + span), mode, blocks, 0).get(0)) {
            ret.add(((Number) v.getValue()).doubleValue());
        }
        return ret;
    }

    /** Float values of the tag [default]opt/t1, as time/value pairs. */
    private static BasicScanclassHistorySet set(Object... timeValue) throws Exception {
        BasicScanclassHistorySet set = new BasicScanclassHistorySet("gw1", "default", "_exempt_", 0);
        for (int i = 0; i < timeValue.length; i += 2) {
            set.add(new PackedHistoricalTagValue(TagPathParser.parse("opt/t1"), DataTypeClass.Float,
                    InterpolationMode.Analog, TimestampSource.Value, timeValue[i + 1], DataQuality.GOOD_DATA,
                    new Date((Long) timeValue[i])));
        }
        return set;
    }

    private List<String> rows(String sql) throws Exception {
        List<String> ret = new ArrayList<>();
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + new File(dir, "hist.db"));
             ResultSet rs = c.createStatement().executeQuery(sql)) {
            while (rs.next()) {
                ret.add(rs.getString(1));
            }
        }
        return ret;
    }

    /** The first row's first column, once the query returns one (the engine works on its own threads). */
    private String waitFor(String sql) throws Exception {
        for (int i = 0; i < 150; i++) {
            List<String> r = rows(sql);
            if (!r.isEmpty()) {
                return r.get(0);
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No row for: " + sql);
    }
}
