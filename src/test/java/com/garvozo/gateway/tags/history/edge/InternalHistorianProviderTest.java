/*
 * Checks that an internal SQLite historian profile, created from persisted records, is started by
 * the gateway as an EdgeHistorian provider, and that values, queries, browsing, annotations and
 * retirement all pass through it. Before each test a new gateway starts in its own temp directory
 * with one profile, "Local Hist", and a settings record with deliberately low limits. Tests write
 * through sink(), which reaches the historian directly, while storeHistory on the history manager
 * is refused because no licence is present. They then read the resulting .idb file over JDBC to
 * check the rows that were written. Each gateway is closed after its test.
 */
package com.garvozo.gateway.tags.history.edge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvozo.gateway.tags.history.module.TagHistorianGatewayHook;
import com.garvozo.gateway.tags.history.tsdb.HistorianProvider;
import com.garvozo.gateway.tags.history.tsdb.HistorianSink;
import com.garvozo.gateway.tsdb.historians.SQLiteHistorian;
import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.browsing.Result;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.history.AggregationMode;
import com.garvozo.ignition.common.sqltags.history.InterpolationMode;
import com.garvozo.ignition.common.sqltags.history.annotations.Annotation;
import com.garvozo.ignition.common.sqltags.model.BasicTagPath;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.common.sqltags.model.types.TimestampSource;
import com.garvozo.ignition.common.util.TimeUnits;
import com.garvozo.ignition.gateway.StandInGateway;
import com.garvozo.ignition.gateway.history.BasicDataStoreStatus;
import com.garvozo.ignition.gateway.history.DefaultStoreAndForwardEngine;
import com.garvozo.ignition.gateway.history.PackedHistoricalTagValue;
import com.garvozo.ignition.gateway.history.TagRetirementList;
import com.garvozo.ignition.gateway.history.sf.DefaultDataSinkInfo;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceInterface;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.ProfileStatus;
import com.garvozo.ignition.gateway.sqltags.TagHistoryManager;
import com.garvozo.ignition.gateway.sqltags.config.TagHistoryProviderRecord;
import com.garvozo.ignition.gateway.sqltags.model.BasicScanclassHistorySet;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J10 (SQLite), J11, J12: an EdgeHistorian profile started by the gateway from its records. */
class InternalHistorianProviderTest {
    /**
     * Milliseconds in one day: 24 * 60 * 60 * 1000 = 86,400,000.
     */
    private static final long DAY = 86_400_000L;

    /**
     * JUnit supplies a fresh directory for each test, so every gateway starts with no .idb file
     * and no earlier records.
     */
    @TempDir
    Path dir;
    private StandInGateway gw;
    private GatewayContext ctx;
    private TagHistoryManager thm;

    @BeforeEach
    void start() throws Exception {
        // The module id passed here must match the one the hook expects, or its setup is skipped
        // and no historian types are registered.
        gw = new StandInGateway(dir.toFile(), "gw1", "com.garvozo.taghistorian", new TagHistorianGatewayHook());
        ctx = gw.getContext();
        thm = ctx.getTagHistoryManager();
        // A profile whose own limits (1 day, 2 points) are lower than the fixed caps.
        PersistenceInterface p = ctx.getPersistenceInterface();
        // The profile is saved before the settings record because the settings record references
        // it.
        TagHistoryProviderRecord profile = p.createNew(TagHistoryProviderRecord.META);
        profile.setString(TagHistoryProviderRecord.Name, "Local Hist");
        profile.setString(TagHistoryProviderRecord.Type, InternalHistorianProviderType.TYPE_ID);
        p.save(profile);
        InternalHistorianSettingsRecord settings = p.createNew(InternalHistorianSettingsRecord.META);
        settings.setReference(InternalHistorianSettingsRecord.Profile, profile);
        // The settings record is saved before notifyRecordAdded, so it already exists when the
        // gateway is told about the profile.
        settings.setEnum(InternalHistorianSettingsRecord.TimeLimitUnits, TimeUnits.DAY);
        // A point limit of 2 is far below the fixed cap, so the first test can show that this
        // value is ignored.
        settings.setInt(InternalHistorianSettingsRecord.PointLimitSize, 2);
        p.save(settings);
        p.notifyRecordAdded(profile);
    }

    @AfterEach
    void stop() throws Exception {
        gw.close();
    }

    /**
     * getSink returns the store-and-forward engine that wraps the pipeline, and its getSink gives
     * the HistorianSink inside it. Storing here bypasses the engine, which is the path the first
     * test shows being refused. The casts fail if the pipeline is wrapped any other way.
     */
    private HistorianSink sink() {
        return (HistorianSink) ((DefaultStoreAndForwardEngine) ctx.getHistoryManager().getSink("Local Hist")).getSink();
    }

    /**
     * Builds one set in the exempt scan class, with rate 0, holding Float values for one tag with
     * good quality. The value at index i is 10 * (i + 1), so three times give 10.0, 20.0 and 30.0.
     */
    private static BasicScanclassHistorySet set(String tag, InterpolationMode mode, long... times) {
        BasicScanclassHistorySet set = new BasicScanclassHistorySet("gw1", "default", "_exempt_", 0);
        for (int i = 0; i < times.length; i++) {
            set.add(new PackedHistoricalTagValue(new BasicTagPath("gw1", "default", tag), DataTypeClass.Float, mode,
                    TimestampSource.Value, 10.0 * (i + 1), DataQuality.GOOD_DATA, new Date(times[i])));
        }
        return set;
    }

    /**
     * The "drv" component combines the gateway and the tag provider as "gw1:default", matching the
     * values built by set().
     */
    private static QualifiedPath path(String tag) {
        return new QualifiedPath().extend("histprov", "Local Hist").extend("drv", "gw1:default").extend("tag", tag);
    }

    /**
     * The file name is the profile name "Local Hist", lowercased with the space replaced by an
     * underscore. The file must already exist, so if the historian never created it the test fails
     * here rather than at the SQL step. Returns every tagdata timestamp in ascending order.
     */
    private List<Long> stored() throws Exception {
        List<Long> ts = new ArrayList<>();
        Path idb = dir.resolve("local/tag-historian/local_hist.idb");
        assertTrue(Files.isRegularFile(idb));
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + idb);
             ResultSet rs = c.createStatement().executeQuery("SELECT t_stamp FROM tagdata ORDER BY t_stamp")) {
            while (rs.next()) {
                ts.add(rs.getLong(1));
            }
        }
        return ts;
    }

    /**
     * Without a licence the profile is DEMO_EXPIRED. Even so, storage through the sink still
     * works, bounded by the fixed edge caps rather than the profile's own limits.
     */
    @Test
    void unlicensedProfileStoresIntoIdbUnderFixedCaps() throws Exception {
        assertTrue(thm.getTagHistoryProvider("Local Hist") instanceof InternalHistorianProviderType.EdgeHistorian);
        assertEquals(ProfileStatus.DEMO_EXPIRED, thm.getTagHistoryProvider("Local Hist").getStatus());
        long now = System.currentTimeMillis();
        // The licensed path stays refused.
        assertThrows(IllegalStateException.class,
                () -> ctx.getHistoryManager().storeHistory("Local Hist", set("a", InterpolationMode.Analog, now)));
        // stored() also shows that the .idb file exists after the refused call, even though it
        // holds no rows.
        assertTrue(stored().isEmpty());

        // Just past the check: the 36-day-old value goes (35-day cap), the 20-day-old one stays although the
        // profile says 1 day, and the point cap is 10,000,000, not the profile's 2.
        sink().storeData(set("a", InterpolationMode.Analog, now - 36 * DAY, now - 20 * DAY, now - 7_200_000, now - 3_600_000));
        assertEquals(List.of(now - 20 * DAY, now - 7_200_000, now - 3_600_000), stored());
        BasicDataStoreStatus status = (BasicDataStoreStatus) ((DefaultDataSinkInfo) sink().getInfo().get(0)).getDataStoreStatus();
        assertEquals(TagHistorianGatewayHook.EDGE_POINT_LIMIT, status.getMaxRecords());
        // The pending count of 3 matches the three rows that were kept.
        assertEquals(3, status.getPendingCount());
    }

    /**
     * One test walks one store through raw and averaged queries, browsing, the annotation
     * lifecycle and retirement, with the later steps relying on the data stored by the earlier
     * ones.
     */
    @Test
    void queryBrowseAnnotateAndRetire() throws Exception {
        // Starting one day back keeps every value well inside the 35-day cap.
        long s = System.currentTimeMillis() - DAY;
        // folder/t1 gets 10, 20, 30 and 40 at s, s+1000, s+2000 and s+3000. It is the only tag
        // stored as Analog_Compressed.
        sink().storeData(set("folder/t1", InterpolationMode.Analog_Compressed, s, s + 1000, s + 2000, s + 3000));
        sink().storeData(set("t2", InterpolationMode.Discrete, s + 500));
        sink().storeData(set("t3", InterpolationMode.Analog, s, s + 1000, s + 2000));

        // The last two arguments are 0, which gives raw values, not blocks. The path "nope" was
        // never stored.
        List<List<QualifiedValue>> raw = thm.queryValues("Local Hist", List.of(path("folder/t1"), path("nope")),
                new Date(s), new Date(s + 3000), null, 0, 0);
        // Only 10, 20 and 30 come back: the value 40, stamped exactly at the end time s+3000, is
        // not included.
        assertEquals(List.of(10.0, 20.0, 30.0), raw.get(0).stream().map(v -> ((Number) v.getValue()).doubleValue()).toList());
        assertTrue(raw.get(0).stream().allMatch(v -> v.getQuality().isGood()));
        // The unknown path still gets a list, whose first value has bad quality, rather than an
        // empty result.
        assertFalse(raw.get(1).get(0).getQuality().isGood());
        // Time-weighted: (15 + 25) / 2 with the post value at the end (Analog_Compressed only); without it the
        // last value holds: (15 + 20) / 2.
        List<List<QualifiedValue>> avg = thm.queryValues("Local Hist", List.of(path("folder/t1"), path("t3")),
                new Date(s), new Date(s + 2000), AggregationMode.Average, 1, 0);
        // The query asks for one Average block over s..s+2000, so each tag gets a single value at
        // index 0.
        assertEquals(20.0, ((Number) avg.get(0).get(0).getValue()).doubleValue(), 1e-9);
        assertEquals(17.5, ((Number) avg.get(1).get(0).getValue()).doubleValue(), 1e-9);

        // Browsing from a null path gives the driver level, with one entry whose "drv" component
        // is "default".
        List<Result> top = new ArrayList<>(thm.browse("Local Hist", null, null).getResults());
        assertEquals(1, top.size());
        assertEquals("default", top.get(0).getPath().getPathComponent("drv"));
        List<Result> level1 = new ArrayList<>(thm.browse("Local Hist", top.get(0).getPath(), null).getResults());
        // The three entries are the folder, t2 and t3; the folder is the only one with children.
        assertEquals(3, level1.size());
        Result folder = level1.stream().filter(Result::hasChildren).findFirst().orElseThrow();
        Result t1 = thm.browse("Local Hist", folder.getPath(), null).getResults().iterator().next();
        assertEquals("folder/t1", t1.getPath().getPathComponent("tag"));

        // Annotations: stored, queried in range, deleted; an unknown tag is refused.
        Annotation a = Annotation.newBuilder().path(path("folder/t1")).type("note").start(new Date(s + 100))
                .end(new Date(s + 200)).data("hello").build();
        Annotation bad = Annotation.newBuilder().path(path("nope")).type("note").start(new Date(s)).build();
        // storeAnnotations returns one value per input, in input order. The first holds the new
        // storage id, and the second reports that its tag is unknown.
        List<QualifiedValue> ids = thm.storeAnnotations(List.of(a, bad));
        assertNotNull(ids.get(0).getValue());
        assertEquals(QualityCode.Bad_NotFound, ids.get(1).getQuality());
        // The annotation spans s+100 to s+200, so a window of s to s+1000 overlaps it.
        List<Annotation> found = thm.queryAnnotations("Local Hist", List.of(path("folder/t1")), new Date(s), new Date(s + 1000), null);
        assertEquals(1, found.size());
        assertEquals("hello", found.get(0).getData());
        assertEquals(ids.get(0).getValue(), found.get(0).getStorageId());
        // A window starting at s+300 begins after the annotation ends, so nothing is found.
        assertTrue(thm.queryAnnotations("Local Hist", List.of(path("folder/t1")), new Date(s + 300), new Date(s + 1000), null).isEmpty());
        // An update rewrites the row; an update of an unknown id is inserted under that id; a delete hides it.
        thm.storeAnnotations(List.of(Annotation.newBuilder().copy(found.get(0)).data("changed").lastUpdated(new Date()).build(),
                Annotation.newBuilder().storageId("ghost").path(path("folder/t1")).type("note").start(new Date(s + 150))
                        .lastUpdated(new Date()).build()));
        // Results are compared as a set, so their order does not matter. "ghost" was stored with
        // no data, so it renders as "ghost=null".
        assertEquals(Set.of(ids.get(0).getValue() + "=changed", "ghost=null"), thm.queryAnnotations("Local Hist",
                List.of(path("folder/t1")), new Date(s), new Date(s + 1000), null).stream()
                .map(x -> x.getStorageId() + "=" + x.getData()).collect(Collectors.toSet()));
        thm.storeAnnotations(List.of(Annotation.newBuilder().copy(found.get(0)).delete().build()));
        assertEquals(List.of("ghost"), thm.queryAnnotations("Local Hist", List.of(path("folder/t1")), new Date(s),
                new Date(s + 1000), null).stream().map(Annotation::getStorageId).toList());
        // A row stored without an annotation id (an older database) gets one, and keeps it.
        Path idb = dir.resolve("local/tag-historian/local_hist.idb");
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + idb)) {
            // Clears the id directly in SQLite, so the next query meets a row with no annotation
            // id.
            c.createStatement().executeUpdate("UPDATE annotations SET annotationid = NULL WHERE annotationid = 'ghost'");
        }
        // The second query must return the same id as this one, which shows the id assigned on the
        // first read was kept, not made up again on each query.
        List<Annotation> upgraded = thm.queryAnnotations("Local Hist", List.of(path("folder/t1")), new Date(s), new Date(s + 1000), null);
        assertEquals(1, upgraded.size());
        assertNotNull(upgraded.get(0).getStorageId());
        assertEquals(upgraded.get(0).getStorageId(), thm.queryAnnotations("Local Hist", List.of(path("folder/t1")),
                new Date(s), new Date(s + 1000), null).get(0).getStorageId());

        // J10: retirement through the sink marks the tag retired; it leaves the browse tree.
        TagRetirementList retire = new TagRetirementList("gw1");
        retire.add(new BasicTagPath("gw1", "default", "t2"));
        sink().storeData(retire);
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + idb);
             ResultSet rs = c.createStatement().executeQuery(
                     "SELECT d.retired FROM tagdetails d JOIN tags t ON t.id = d.tagid WHERE t.tagpath = '[default]t2'")) {
            assertTrue(rs.next());
            // Any positive value in retired counts as marked.
            assertTrue(rs.getLong(1) > 0);
        }
        thm.browse("Local Hist", null, null);
        // After retirement only the folder and t3 remain at the driver level.
        assertEquals(2, thm.browse("Local Hist", top.get(0).getPath(), null).getResults().size());
    }

    @Test
    void historianThatFailsToInitializeLeavesTheProviderErrored() throws Exception {
        // Built directly rather than from records, so no profile record backs it.
        HistorianProvider broken = new HistorianProvider(ctx, "broken");
        BasicPropertySet props = new BasicPropertySet();
        // Only the implementation class is set. Without a file path, initialize throws.
        props.set(HistorianProvider.IMPLEMENTATION, SQLiteHistorian.class.getCanonicalName());
        assertThrows(IllegalArgumentException.class, () -> broken.initialize(props)); // no file path
        // startup is still called after the failed initialize. It must leave the provider ERRORED
        // and register no sink under "broken".
        broken.startup();
        assertEquals(ProfileStatus.ERRORED, broken.getStatus());
        assertNull(ctx.getHistoryManager().getSink("broken"));
    }
}
