/*
 * Exercises the SQL datasource historian end to end through the gateway: partitioned storage, raw,
 * seeded and aggregated queries, scan-class staleness and density, browsing, annotations and tag
 * retirement. start() opens a gateway and adds the datasource "hist", backed by a SQLite file in
 * the temp directory; the hook creates its profile. Tests write straight into the provider's sink
 * field and check the result with SQL through rows(), which opens the same file. edit() changes
 * the profile's settings and returns the provider fetched after the update, so it only works after
 * start(). The helpers val, y and fast build values, and raw, blocks and paths render results as
 * compact strings for assertions.
 */
package com.garvozo.gateway.tags.history.module;

import static org.junit.jupiter.api.Assertions.*;

import com.garvozo.gateway.tags.history.config.TagHistorianSettingsRecord;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.browsing.Result;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.history.AggregationMode;
import com.garvozo.ignition.common.sqltags.history.InterpolationMode;
import com.garvozo.ignition.common.sqltags.history.annotations.Annotation;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.common.sqltags.model.types.TimestampSource;
import com.garvozo.ignition.common.sqltags.parser.TagPathParser;
import com.garvozo.ignition.common.util.TimeUnits;
import com.garvozo.ignition.common.util.TimelineList;
import com.garvozo.ignition.gateway.StandInGateway;
import com.garvozo.ignition.gateway.datasource.records.DatasourceRecord;
import com.garvozo.ignition.gateway.history.PackedHistoricalTagValue;
import com.garvozo.ignition.gateway.history.TagRetirementList;
import com.garvozo.ignition.gateway.history.sf.BasicDataTransaction;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceInterface;
import com.garvozo.ignition.gateway.sqltags.TagHistoryManager;
import com.garvozo.ignition.gateway.sqltags.config.TagHistoryProviderRecord;
import com.garvozo.ignition.gateway.sqltags.model.BasicScanclassHistorySet;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import simpleorm.dataset.SQuery;

/** The SQL ("datasource") historian through the gateway: store, query, browse, annotations, retirement. */
class TagHistoryProviderTest {
    /**
     * Consecutive month starts: FEB - JAN is 2,678,400,000 ms (31 days) and MAR - FEB is
     * 2,505,600,000 ms (29 days). Monthly partitions are expected to start and end exactly on
     * these values.
     */
    static final long JAN = 1_704_067_200_000L; // 2024-01-01T00:00Z
    static final long FEB = 1_706_745_600_000L; // 2024-02-01T00:00Z
    static final long MAR = 1_709_251_200_000L; // 2024-03-01T00:00Z
    static final long DAY = 86_400_000L;

    @TempDir
    Path dir;
    /**
     * Stays null until start() runs, so close() skips a test that failed earlier.
     */
    StandInGateway gw;
    /**
     * Set by start() and used by rows(), so it points at the same database file the historian
     * writes to.
     */
    String url;

    @AfterEach
    void close() throws Exception {
        if (gw != null) {
            gw.close();
        }
    }

    /** Starts the gateway and adds the datasource "hist": the hook makes its profile, the manager starts it. */
    TagHistoryProvider start() throws Exception {
        // The gateway's data lives under dir/gw, apart from hist.db, so the history database holds
        // only the historian's tables.
        gw = new StandInGateway(dir.resolve("gw").toFile(), "gw1", "com.garvozo.taghistorian", new TagHistorianGatewayHook());
        url = "jdbc:sqlite:" + dir.resolve("hist.db");
        PersistenceInterface pi = gw.getContext().getPersistenceInterface();
        DatasourceRecord ds = pi.createNew(DatasourceRecord.META);
        ds.setString(DatasourceRecord.Name, "hist");
        ds.setString(DatasourceRecord.ConnectURL, url);
        pi.save(ds);
        pi.notifyRecordAdded(ds);
        return provider();
    }

    /** Changes the profile's settings and restarts its provider, as the gateway does on a profile edit. */
    TagHistoryProvider edit(Consumer<TagHistorianSettingsRecord> change) {
        PersistenceInterface pi = gw.getContext().getPersistenceInterface();
        // The profile carries the datasource's name, "hist".
        TagHistoryProviderRecord profile = pi.queryOne(new SQuery<>(TagHistoryProviderRecord.META).eq(TagHistoryProviderRecord.Name, "hist"));
        // The settings record shares its profile's id.
        TagHistorianSettingsRecord settings = pi.find(TagHistorianSettingsRecord.META, profile.getId());
        change.accept(settings);
        pi.save(settings);
        // The update is announced for the profile, not the settings record. Tests then use the
        // provider returned here, which is fetched again after the notification.
        pi.notifyRecordUpdated(profile);
        return provider();
    }

    TagHistoryProvider provider() {
        return (TagHistoryProvider) mgr().getTagHistoryProvider("hist");
    }

    TagHistoryManager mgr() {
        return gw.getContext().getTagHistoryManager();
    }

    /**
     * Prefixes "[default]" so every value belongs to the default tag provider. Each uses Analog
     * mode, its value timestamp and good quality.
     */
    static PackedHistoricalTagValue val(String path, DataTypeClass type, Object v, long t) {
        return new PackedHistoricalTagValue(TagPathParser.parseSafe("[default]" + path), type, InterpolationMode.Analog,
                TimestampSource.Value, v, DataQuality.GOOD_DATA, new Date(t));
    }

    /** An Integer value of a/y, Analog_Compressed: queries read its post value. */
    static PackedHistoricalTagValue y(long v, long t) {
        // Integer values go to the intvalue column, unlike the Float values from val().
        return new PackedHistoricalTagValue(TagPathParser.parseSafe("[default]a/y"), DataTypeClass.Integer,
                InterpolationMode.Analog_Compressed, TimestampSource.Value, v, DataQuality.GOOD_DATA, new Date(t));
    }

    static BasicScanclassHistorySet set(PackedHistoricalTagValue... values) {
        BasicScanclassHistorySet s = new BasicScanclassHistorySet("gw1", "default", "_exempt_", 0);
        s.addAll(List.of(values));
        return s;
    }

    /** One value of a/x stamped with the execution of the scan class "fast" (rate 200 ms). */
    static BasicScanclassHistorySet fast(double v) {
        // Rate 200 ms. The value is stamped with the set's own execution time
        // (TimestampSource.System), so each call records one execution of "fast".
        BasicScanclassHistorySet s = new BasicScanclassHistorySet("gw1", "default", "fast", 200);
        s.add(new PackedHistoricalTagValue(TagPathParser.parseSafe("[default]a/x"), DataTypeClass.Float, InterpolationMode.Analog,
                TimestampSource.System, v, DataQuality.GOOD_DATA, s.getExecutionTime()));
        return s;
    }

    static QualifiedPath path(String tag) {
        return new QualifiedPath().extend("histprov", "hist").extend("drv", "gw1:default").extend("tag", tag);
    }

    /**
     * Opens a new JDBC connection for each call. Each row holds the objects returned by getObject,
     * so assertions compare against Integer for small numbers and Long for millisecond stamps.
     */
    List<List<Object>> rows(String sql) throws Exception {
        List<List<Object>> ret = new ArrayList<>();
        try (Connection c = DriverManager.getConnection(url); ResultSet rs = c.createStatement().executeQuery(sql)) {
            while (rs.next()) {
                List<Object> row = new ArrayList<>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.add(rs.getObject(i));
                }
                ret.add(row);
            }
        }
        return ret;
    }

    /** value@time for raw rows, value/quality for blocks. */
    static List<String> raw(List<QualifiedValue> values) {
        return values.stream().map(v -> v.getValue() + "@" + v.getTimestamp().getTime()).collect(Collectors.toList());
    }

    /**
     * The quality renders by its name, for example "Good" or "Bad_Stale".
     */
    static List<String> blocks(List<QualifiedValue> values) {
        return values.stream().map(v -> v.getValue() + "/" + v.getQuality()).collect(Collectors.toList());
    }

    /**
     * A trailing "/" marks an entry that has children, so "a/" is a folder and "b" is a tag.
     */
    static List<String> paths(List<Result> results) {
        return results.stream().map(r -> r.getPath().getPathComponent("tag") + (r.hasChildren() ? "/" : ""))
                .collect(Collectors.toList());
    }

    /**
     * The values fall on both sides of the FEB boundary, so they land in two monthly partitions
     * that the queries have to read together.
     */
    @Test
    void storesTwoTagsInMonthlyPartitionsAndQueriesThemRawSeededAndAggregated() throws Exception {
        TagHistoryProvider p = start();
        assertNotNull(p, "the datasource got a profile and a running provider");
        // Three values in the first month: a/x 1.5 at +1000, a/y 7 at +2000 and a/x 3.5 at +3000.
        p.sink.storeData(set(val("a/x", DataTypeClass.Float, 1.5, JAN + 1000), y(7L, JAN + 2000),
                val("a/x", DataTypeClass.Float, 3.5, JAN + 3000)));
        // one transaction: the second value of a/x at the same millisecond is dropped
        BasicDataTransaction tx = new BasicDataTransaction();
        tx.addData(set(val("a/x", DataTypeClass.Float, 2.5, FEB + 1000), y(9L, FEB + 3000)));
        tx.addData(set(val("a/x", DataTypeClass.Float, 99.0, FEB + 1000)));
        p.sink.storeData(tx);

        assertEquals(List.of(List.of(1, "gw1"), List.of(2, "gw1")), rows("SELECT id, name FROM sqlth_drv WHERE provider IS NULL OR provider='default'"));
        // Tag ids follow the order in which tags first appear: a/x is 1 and a/y is 2.
        assertEquals(List.of(List.of(1, "a/x", 1, 2), List.of(2, "a/y", 0, 0)), rows("SELECT id, tagpath, datatype, querymode FROM sqlth_te ORDER BY id"));
        // Each monthly partition runs from its month start to the next month start, and its name
        // ends in the year and month.
        assertEquals(List.of(List.of("sqlth_d1_2024_01", 1, JAN, FEB, 0), List.of("sqlth_d1_2024_02", 1, FEB, MAR, 0)),
                rows("SELECT pname, drvid, start_time, end_time, blocksize FROM sqlth_partitions ORDER BY start_time"));
        // coalesce reads intvalue for a/y, which gives 7, and floatvalue for a/x, which gives 1.5
        // and 3.5.
        assertEquals(List.of(List.of(1, 1.5, 192, JAN + 1000), List.of(2, 7, 192, JAN + 2000), List.of(1, 3.5, 192, JAN + 3000)),
                rows("SELECT tagid, coalesce(intvalue, floatvalue), dataintegrity, t_stamp FROM sqlth_d1_2024_01 ORDER BY t_stamp"));
        // Two rows, 2.5 and 9; the duplicate 99.0 at FEB+1000 is not among them.
        assertEquals(2, rows("SELECT * FROM sqlth_d1_2024_02").size());

        List<QualifiedPath> both = List.of(path("a/x"), path("a/y"));
        // The window starts at JAN+1500, so 1.5 at JAN+1000 is left out.
        List<List<QualifiedValue>> res = mgr().queryValues("hist", both, new Date(JAN + 1500), new Date(FEB + 10_000), null, 0, 0);
        assertEquals(List.of("3.5@" + (JAN + 3000), "2.5@" + (FEB + 1000)), raw(res.get(0)));
        assertEquals(List.of("7@" + (JAN + 2000), "9@" + (FEB + 3000)), raw(res.get(1)));
        // flag 16: the bounding values, the seeds from the older partition and the post value
        res = mgr().queryValues("hist", both, new Date(FEB), new Date(FEB + 2000), null, 0, 16);
        // With flag 16, the window FEB..FEB+2000 still returns 3.5 and 7 from the older partition
        // as seeds. a/y also gets 9 at FEB+3000, which lies after the window end.
        assertEquals(List.of("3.5@" + (JAN + 3000), "2.5@" + (FEB + 1000)), raw(res.get(0)));
        assertEquals(List.of("7@" + (JAN + 2000), "9@" + (FEB + 3000)), raw(res.get(1)));

        // Two Maximum blocks of 2000 ms over JAN..JAN+4000: the first holds only 1.5 (at +1000)
        // and the second only 3.5 (at +3000).
        res = mgr().queryValues("hist", both, new Date(JAN), new Date(JAN + 4000), AggregationMode.Maximum, 2, 0);
        assertEquals(List.of("1.5/Good", "3.5/Good"), blocks(res.get(0)));
        res = mgr().queryValues("hist", List.of(path("a/nope")), new Date(JAN), new Date(JAN + 4000), null, 0, 0);
        // The quality codes are compared, not the QualifiedValue objects.
        assertEquals(QualityCode.Bad_NotFound.getCode(), res.get(0).get(0).getQuality().getCode());
    }

    @Test
    void fixedSpanAndUnpartitionedStorageFollowTheProfileSettings() throws Exception {
        start();
        // With day-sized partitions, 1.0 at JAN+1000 and 2.0 at JAN+DAY+1000 fall in two
        // partitions, each one day long.
        TagHistoryProvider p = edit(s -> s.setEnum(TagHistorianSettingsRecord.PartitionSizeUnits, TimeUnits.DAY));
        p.sink.storeData(set(val("a/x", DataTypeClass.Float, 1.0, JAN + 1000), val("a/x", DataTypeClass.Float, 2.0, JAN + DAY + 1000)));
        assertEquals(List.of(List.of("sqlth_d1_202401010000", JAN, JAN + DAY), List.of("sqlth_d1_202401020000", JAN + DAY, JAN + 2 * DAY)),
                rows("SELECT pname, start_time, end_time FROM sqlth_partitions ORDER BY start_time"));
        assertEquals(List.of(List.of(2.0)), rows("SELECT floatvalue FROM sqlth_d1_202401020000"));

        // With partitioning turned off, FEB and MAR go into sqlth_d1_all, which starts where the
        // last day partition ends (JAN + 2 DAY) and runs to Long.MAX_VALUE. 1.5 at JAN+5000 still
        // lands in the existing day partition that covers its time.
        p = edit(s -> s.setBoolean(TagHistorianSettingsRecord.PartitioningEnabled, false));
        p.sink.storeData(set(val("a/x", DataTypeClass.Float, 3.0, FEB), val("a/x", DataTypeClass.Float, 4.0, MAR),
                val("a/x", DataTypeClass.Float, 1.5, JAN + 5000)));
        assertEquals(List.of(List.of(1.0), List.of(1.5)), rows("SELECT floatvalue FROM sqlth_d1_202401010000 ORDER BY t_stamp"));
        assertEquals(List.of(List.of("sqlth_d1_all", JAN + 2 * DAY, Long.MAX_VALUE)),
                rows("SELECT pname, start_time, end_time FROM sqlth_partitions WHERE start_time > " + (JAN + DAY)));
        assertEquals(List.of(List.of(3.0), List.of(4.0)), rows("SELECT floatvalue FROM sqlth_d1_all ORDER BY t_stamp"));
        // One query spans the day partition, both partition types and sqlth_d1_all, and returns
        // all five values in time order.
        List<List<QualifiedValue>> res = mgr().queryValues("hist", List.of(path("a/x")), new Date(JAN), new Date(MAR + 1), null, 0, 0);
        assertEquals(List.of("1.0@" + (JAN + 1000), "1.5@" + (JAN + 5000), "2.0@" + (JAN + DAY + 1000), "3.0@" + FEB, "4.0@" + MAR),
                raw(res.get(0)));
    }

    @Test
    void scanClassGapComesBackStaleAndDensityFollowsTheExecutions() throws Exception {
        TagHistoryProvider p = start();
        p.sink.storeData(set(val("w/up", DataTypeClass.Float, 0.0, 1000))); // initialises the sink; exempt: no executions
        p.sink.storeData(fast(1.0));
        p.sink.storeData(fast(2.0));
        // The pause is much longer than the 200 ms rate, so the next two values start a second
        // run, which gets its own execution record.
        Thread.sleep(1000);
        p.sink.storeData(fast(3.0));
        p.sink.storeData(fast(4.0));

        List<List<Object>> sce = rows("SELECT s.start_time, s.end_time, s.rate FROM sqlth_sce s JOIN sqlth_scinfo i ON s.scid=i.id WHERE i.scname='fast' ORDER BY 1");
        assertEquals(2, sce.size(), "one execution record per run of the scan class: " + sce);
        assertEquals(2, rows("SELECT * FROM sqlth_sce").size());
        // s is the start of the first run and e is the end of the second.
        long s = (Long) sce.get(0).get(0), e = (Long) sce.get(1).get(1);
        // Block width w = (secondStart - s) / 9, and the query ends at s + 10w, so the second run
        // starts at or just after the start of block 9. For example, if the second run starts at
        // s+1800, then w = 200, end = s+2000, and block 9 covers s+1800..s+2000.
        long end = s + 10 * (((Long) sce.get(1).get(0) - s) / 9); // the last of 10 blocks holds the second run

        List<List<QualifiedValue>> res = mgr().queryValues("hist", List.of(path("a/x")), new Date(s), new Date(end), AggregationMode.Average, 10, 0);
        List<String> avg = blocks(res.get(0));
        assertTrue(avg.get(0).endsWith("/Good") && avg.get(9).endsWith("/Good"), avg.toString());
        // Block 5 lies in the gap between the two runs, where no execution was recorded, so it has
        // no value and Bad_Stale quality.
        assertEquals("null/Bad_Stale", avg.get(5), avg.toString());
        // flag 4: scan class executions are not read, so no block is stale
        res = mgr().queryValues("hist", List.of(path("a/x")), new Date(s), new Date(end), AggregationMode.Average, 10, 4);
        // Flag 4 must leave no block marked stale.
        assertTrue(blocks(res.get(0)).stream().noneMatch(b -> b.endsWith("Bad_Stale")), res.toString());

        // The window reaches 1000 ms past either end, so it fully contains both execution records.
        // Each density segment matches one record's start and end.
        List<TimelineList.TimeSegment> density = mgr().queryDensity("hist", List.of(path("a/x")), new Date(s - 1000), new Date(e + 1000))
                .getTimelines().get(0).getSegments();
        assertEquals(List.of(sce.get(0).subList(0, 2), sce.get(1).subList(0, 2)),
                density.stream().map(d -> List.<Object>of(d.getStart(), d.getEnd())).collect(Collectors.toList()));
    }

    @Test
    void browseListsSystemProviderFoldersAndTags() throws Exception {
        TagHistoryProvider p = start();
        p.sink.storeData(set(val("a/x", DataTypeClass.Float, 1.0, JAN), val("a/y", DataTypeClass.Float, 1.0, JAN),
                val("b", DataTypeClass.Float, 1.0, JAN)));
        QualifiedPath prov = new QualifiedPath().extend("histprov", "hist");
        // Browsing the provider root lists one driver, "gw1:default".
        List<Result> drv = new ArrayList<>(mgr().browse("hist", prov, null).getResults());
        assertEquals(List.of(prov.extend("drv", "gw1:default")), drv.stream().map(Result::getPath).collect(Collectors.toList()));
        // At the driver level, "a" is a folder and "b" is a tag.
        assertEquals(List.of("a/", "b"), paths(new ArrayList<>(mgr().browse("hist", drv.get(0).getPath(), null).getResults())));
        // path("A") lists folder a, so path matching in browse ignores case.
        assertEquals(List.of("a/x", "a/y"), paths(new ArrayList<>(mgr().browse("hist", path("A"), null).getResults())));
        BrowseFilter filter = new BrowseFilter();
        // The name filter "y" keeps a/y and drops a/x.
        filter.setNameFilters(List.of("y"));
        assertEquals(List.of("a/y"), paths(new ArrayList<>(mgr().browse("hist", path("a"), filter).getResults())));
        // An unknown folder gives an empty list, not an error.
        assertEquals(List.of(), paths(new ArrayList<>(mgr().browse("hist", path("nope"), null).getResults())));
    }

    @Test
    void annotationsAreStoredUpdatedDeletedAndQueriedByOverlap() throws Exception {
        TagHistoryProvider p = start();
        p.sink.storeData(set(val("a/x", DataTypeClass.Float, 1.0, JAN)));
        // The annotation spans JAN to JAN+500.
        Annotation a = Annotation.newBuilder().path(path("a/x")).type("note").start(new Date(JAN)).end(new Date(JAN + 500)).data("hello").build();
        Annotation unknown = Annotation.newBuilder().path(path("a/nope")).type("note").start(new Date(JAN)).build();
        List<QualifiedValue> stored = mgr().storeAnnotations(List.of(a, unknown));
        String id = (String) stored.get(0).getValue();
        assertNotNull(id);
        // The annotation on the unknown tag is not stored; its slot reports Bad_NotFound.
        assertEquals(QualityCode.Bad_NotFound.getCode(), stored.get(1).getQuality().getCode());

        // a query window inside the annotation's range still finds it
        List<Annotation> found = mgr().queryAnnotations("hist", List.of(path("a/x")), new Date(JAN + 100), new Date(JAN + 200), null);
        assertEquals(1, found.size());
        assertEquals(id, found.get(0).getStorageId());
        assertEquals(path("a/x"), found.get(0).getPath());
        assertEquals("hello", found.get(0).getData());
        assertEquals(JAN + 500, found.get(0).getRangeEnd().getTime());
        // JAN+600..JAN+900 starts after the annotation ends, so nothing overlaps.
        assertEquals(List.of(), mgr().queryAnnotations("hist", List.of(path("a/x")), new Date(JAN + 600), new Date(JAN + 900), null));

        // an update of an id that isn't stored becomes an insert
        mgr().storeAnnotations(List.of(Annotation.newBuilder().copy(a).storageId(id).data("changed").lastUpdated(new Date()).build(),
                Annotation.newBuilder().copy(a).storageId("other").lastUpdated(new Date()).build()));
        // Rows are ordered by their row id, so the rewritten original comes before the newly
        // inserted "other".
        assertEquals(List.of(List.of(id, "changed"), List.of("other", "hello")),
                rows("SELECT annotationid, datavalue FROM sqlth_annotations ORDER BY id"));
        // The delete only needs the storage id. Afterwards a query over the full range returns
        // only "other".
        mgr().storeAnnotations(List.of(Annotation.newBuilder().copy(a).storageId(id).delete().build()));
        found = mgr().queryAnnotations("hist", List.of(path("a/x")), new Date(JAN), new Date(JAN + 900), null);
        assertEquals(List.of("other"), found.stream().map(Annotation::getStorageId).collect(Collectors.toList()));
    }

    @Test
    void retiredTagGetsItsRetiredTimeAndANewEntryWhenItReturns() throws Exception {
        TagHistoryProvider p = start();
        p.sink.storeData(set(val("a/x", DataTypeClass.Float, 1.0, JAN), val("a/y", DataTypeClass.Float, 1.0, JAN)));
        TagRetirementList retire = new TagRetirementList("gw1");
        retire.add(TagPathParser.parseSafe("[default]a/x"));
        // Taken before the retirement is stored, so the retired stamp must be at least this value.
        long before = System.currentTimeMillis();
        p.sink.storeData(retire);
        List<List<Object>> te = rows("SELECT id, tagpath, retired FROM sqlth_te ORDER BY id");
        assertTrue((Long) te.get(0).get(2) >= before, te.toString());
        // a/y was not retired, so its column stays null.
        assertNull(te.get(1).get(2));
        assertEquals(List.of("a/y"), paths(new ArrayList<>(mgr().browse("hist", path("a"), null).getResults())));

        // One second ahead, so the value returning after retirement is newer than anything stored
        // before.
        long back = System.currentTimeMillis() + 1000;
        p.sink.storeData(set(val("a/x", DataTypeClass.Float, 2.0, back)));
        // The returning tag gets a new entry, id 3, whose created time equals the stamp of its
        // first new value.
        assertEquals(List.of(List.of(3, "a/x", back)), rows("SELECT id, tagpath, created FROM sqlth_te WHERE retired IS NULL AND tagpath='a/x'"));
        // One path still returns values from both entries: 1.0 from the retired entry and 2.0 from
        // the new one.
        List<List<QualifiedValue>> res = mgr().queryValues("hist", List.of(path("a/x")), new Date(JAN), new Date(back + 1), null, 0, 0);
        assertEquals(List.of("1.0@" + JAN, "2.0@" + back), raw(res.get(0)));
    }
}
