package com.garvozo.gateway.tags.history.thsplitter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvozo.gateway.tags.history.edge.InternalHistorianProviderType;
import com.garvozo.gateway.tags.history.edge.InternalHistorianSettingsRecord;
import com.garvozo.gateway.tags.history.module.TagHistorianGatewayHook;
import com.garvozo.gateway.tags.history.thsplitter.config.SplitterSettings;
import com.garvozo.gateway.tags.history.tsdb.HistorianSink;
import com.garvozo.gateway.tags.history.RecordingSink;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.browsing.Result;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.sqltags.history.InterpolationMode;
import com.garvozo.ignition.common.sqltags.model.BasicTagPath;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.common.sqltags.model.types.TimestampSource;
import com.garvozo.ignition.common.util.TimeUnits;
import com.garvozo.ignition.gateway.StandInGateway;
import com.garvozo.ignition.gateway.history.DefaultStoreAndForwardEngine;
import com.garvozo.ignition.gateway.history.HistoricalData;
import com.garvozo.ignition.gateway.history.PackedHistoricalTagValue;
import com.garvozo.ignition.gateway.history.TagRetirementList;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceInterface;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.sqltags.TagHistoryManager;
import com.garvozo.ignition.gateway.sqltags.config.TagHistoryProviderRecord;
import com.garvozo.ignition.gateway.sqltags.model.BasicScanclassHistorySet;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J17 and the splitter's part of J10: a splitter profile over two connections. */
class TagHistorySplitterProviderTest {
    /**
     * One hour in milliseconds, used to place points inside and outside the one-day query limit.
     */
    private static final long HOUR = 3_600_000L;

    /**
     * JUnit gives each test a fresh directory, so the gateway's files are not shared between
     * tests.
     */
    @TempDir
    Path dir;
    private StandInGateway gw;
    private GatewayContext ctx;
    private TagHistoryManager thm;

    @BeforeEach
    void start() throws Exception {
        // The system name "gw1" must match the one used in the tag paths of set() and valueAt().
        gw = new StandInGateway(dir.toFile(), "gw1", "com.garvozo.taghistorian", new TagHistorianGatewayHook());
        ctx = gw.getContext();
        thm = ctx.getTagHistoryManager();
    }

    @AfterEach
    void stop() throws Exception {
        // Runs before JUnit deletes the temporary directory, so the gateway is closed while its
        // files still exist.
        gw.close();
    }

    /**
     * Only creates and saves the provider record; callers add a settings record and then call
     * notifyRecordAdded themselves.
     */
    private TagHistoryProviderRecord profile(String name, String type) {
        PersistenceInterface p = ctx.getPersistenceInterface();
        TagHistoryProviderRecord r = p.createNew(TagHistoryProviderRecord.META);
        r.setString(TagHistoryProviderRecord.Name, name);
        r.setString(TagHistoryProviderRecord.Type, type);
        p.save(r);
        return r;
    }

    /** A splitter profile over a and b, with a query limit of one day. */
    private void splitter(String name, String a, String b) {
        PersistenceInterface p = ctx.getPersistenceInterface();
        TagHistoryProviderRecord r = profile(name, TagHistorySplitterProviderType.TYPE_ID);
        SplitterSettings s = p.createNew(SplitterSettings.META);
        s.setReference(SplitterSettings.Profile, r);
        s.setString(SplitterSettings.ConnectionA, a);
        s.setString(SplitterSettings.ConnectionB, b);
        s.setBoolean(SplitterSettings.QueryLimitEnabled, true);
        s.setEnum(SplitterSettings.QueryLimitUnits, TimeUnits.DAY);
        p.save(s);
        // Called last, after the settings record is saved, so the settings exist when the gateway
        // is told about the profile.
        p.notifyRecordAdded(r);
    }

    /**
     * A set holding one good-quality Float value, analog interpolation, for tag gw1/default/t1 at
     * time t.
     */
    private static BasicScanclassHistorySet set(double value, long t) {
        BasicScanclassHistorySet set = new BasicScanclassHistorySet("gw1", "default", "_exempt_", 0);
        set.add(new PackedHistoricalTagValue(new BasicTagPath("gw1", "default", "t1"), DataTypeClass.Float,
                InterpolationMode.Analog, TimestampSource.Value, value, DataQuality.GOOD_DATA, new Date(t)));
        return set;
    }

    @Test
    void storageGoesToBothConnections() throws Exception {
        RecordingSink a = new RecordingSink("a");
        RecordingSink b = new RecordingSink("b");
        // The sinks are registered before the splitter profile, under the names that the profile
        // then uses as its connections.
        ctx.getHistoryManager().registerSink(a);
        ctx.getHistoryManager().registerSink(b);
        splitter("split", "a", "b");

        BasicScanclassHistorySet values = set(1.0, System.currentTimeMillis());
        TagRetirementList retire = new TagRetirementList("gw1");
        retire.add(new BasicTagPath("gw1", "default", "old"));
        // The order of these two calls fixes what the sinks hold: index 0 is the value set and
        // index 1 is the retirement list.
        ctx.getHistoryManager().storeHistory("split", values);
        ctx.getHistoryManager().storeHistory("split", retire);
        // Connection A gets the very same set instance, while B gets a different object that
        // carries the same value.
        assertSame(values, a.got.get(0));
        assertNotSame(values, b.got.get(0));
        assertEquals(1.0, ((BasicScanclassHistorySet) b.got.get(0)).iterator().next().getValue());
        // Each retired path is compared through toStringPartial, which for gw1/default/old gives
        // "old".
        assertEquals(List.of("old"), ((TagRetirementList) a.got.get(1)).stream().map(p -> p.toStringPartial()).toList());
        assertEquals(List.of("old"), ((TagRetirementList) b.got.get(1)).stream().map(p -> p.toStringPartial()).toList());

        // The settings refuse the same connection twice.
        assertThrows(IllegalArgumentException.class, () -> splitter("same", "a", "a"));
    }

    /**
     * An internal-historian profile whose settings record holds only the profile reference.
     */
    private void internal(String name) {
        PersistenceInterface p = ctx.getPersistenceInterface();
        TagHistoryProviderRecord r = profile(name, InternalHistorianProviderType.TYPE_ID);
        InternalHistorianSettingsRecord s = p.createNew(InternalHistorianSettingsRecord.META);
        s.setReference(InternalHistorianSettingsRecord.Profile, r);
        p.save(s);
        p.notifyRecordAdded(r);
    }

    private HistorianSink sink(String name) {
        // Unwraps the store-and-forward engine registered under the profile name to reach its
        // historian sink. Writing there skips the splitter, so each connection can hold its own
        // values. A sink of another type throws ClassCastException.
        return (HistorianSink) ((DefaultStoreAndForwardEngine) ctx.getHistoryManager().getSink(name)).getSink();
    }

    private Object valueAt(long t) throws Exception {
        QualifiedPath path = new QualifiedPath().extend("histprov", "split").extend("drv", "gw1:default").extend("tag", "t1");
        // The window [t, t+1) is one millisecond wide; the value comes from the first row of the
        // first path.
        List<List<QualifiedValue>> rows = thm.queryValues("split", List.of(path), new Date(t), new Date(t + 1), null, 0, 0);
        return rows.get(0).get(0).getValue();
    }

    @Test
    void queriesGoToAOrToBBeyondTheQueryLimit() throws Exception {
        internal("ia");
        internal("ib");
        splitter("split", "ia", "ib");
        // One hour ago lies inside the one-day limit; 48 hours ago lies outside it.
        long recent = System.currentTimeMillis() - HOUR;
        long old = System.currentTimeMillis() - 48 * HOUR;
        // Different values in each connection, stored just past the licence check.
        sink("ia").storeData(set(1.5, recent));
        sink("ia").storeData(set(1.5, old));
        sink("ib").storeData(set(2.5, recent));
        sink("ib").storeData(set(2.5, old));

        // Connection A holds 1.5 and B holds 2.5 at both times, so the value shows who answered: A
        // for recent data, B for old data.
        assertEquals(1.5, valueAt(recent));
        assertEquals(2.5, valueAt(old));
        List<Result> browsed = new ArrayList<>(thm.browse("split", new QualifiedPath().extend("histprov", "split"), null).getResults());
        // Every result must sit under the splitter's own histprov name, not under ia or ib.
        assertTrue(!browsed.isEmpty() && browsed.stream().allMatch(r -> "split".equals(r.getPath().getPathComponent("histprov"))));
    }
}
