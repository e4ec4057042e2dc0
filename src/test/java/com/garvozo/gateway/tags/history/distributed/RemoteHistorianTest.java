/*
 * Runs two test gateways in one process, on separate temporary directories, and checks the remote
 * historian paths between them. It covers queries and browsing through a remote profile on gwA
 * that is served by a provider on gwB. It also covers sample sets that a remote sink on gwA builds
 * and gwB's storage intent receives into a recording sink, and the trial check that refuses
 * storage and sync through the network. Both gateways share process-wide state through
 * IgnitionGateway, so the helpers set the current context before creating a profile or closing a
 * gateway. Each test starts both gateways fresh and stops them afterwards.
 */
package com.garvozo.gateway.tags.history.distributed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvozo.gateway.tags.history.distributed.client.RemoteHistorianProvider;
import com.garvozo.gateway.tags.history.distributed.client.RemoteHistorianProviderType;
import com.garvozo.gateway.tags.history.distributed.client.RemoteHistorianSettingsRecord;
import com.garvozo.gateway.tags.history.distributed.client.RemoteHistorianSink;
import com.garvozo.gateway.tags.history.distributed.common.SampleSetCodec;
import com.garvozo.gateway.tags.history.distributed.common.TagHistoryStorageService;
import com.garvozo.gateway.tags.history.distributed.server.TagHistoryStorageIntent;
import com.garvozo.gateway.tags.history.edge.InternalHistorianProviderType;
import com.garvozo.gateway.tags.history.edge.InternalHistorianSettingsRecord;
import com.garvozo.gateway.tags.history.module.TagHistorianGatewayHook;
import com.garvozo.gateway.tags.history.tsdb.HistorianProvider;
import com.garvozo.gateway.tags.history.tsdb.HistorianSink;
import com.garvozo.gateway.tsdb.historians.SQLiteHistorian;
import com.garvozo.gateway.tags.history.tsdb.localhistorian.InternalHistorianProvider;
import com.garvozo.gateway.tags.history.util.SampleSetProto.SampleSetPB;
import com.garvozo.gateway.tsdb.api.HistorianProperties;
import com.garvozo.gateway.tags.history.RecordingSink;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.browsing.Result;
import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.history.InterpolationMode;
import com.garvozo.ignition.common.sqltags.history.annotations.Annotation;
import com.garvozo.ignition.common.sqltags.model.BasicTagPath;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.common.sqltags.model.types.TimestampSource;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.StandInGateway;
import com.garvozo.ignition.gateway.history.AnnotationHistoricalData;
import com.garvozo.ignition.gateway.gan.sync.SyncResult;
import com.garvozo.ignition.gateway.history.DefaultStoreAndForwardEngine;
import com.garvozo.ignition.gateway.history.HistoricalData;
import com.garvozo.ignition.gateway.history.HistoricalTagValue;
import com.garvozo.ignition.gateway.history.PackedHistoricalTagValue;
import com.garvozo.ignition.gateway.history.ScanclassHistorySet;
import com.garvozo.ignition.gateway.history.TagRetirementList;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceInterface;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.ProfileStatus;
import com.garvozo.ignition.gateway.sqltags.config.TagHistoryProviderRecord;
import com.garvozo.ignition.gateway.sqltags.model.BasicScanclassHistorySet;
import com.garvozo.metro.api.ServerId;

import java.io.ByteArrayInputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J10, J13, J15, J16: two gateways in one process, gwA sending to or reading from gwB. */
class RemoteHistorianTest {
    private static final String MODULE = "com.garvozo.taghistorian";
    /**
     * Base timestamp in epoch milliseconds. Sample i of a set built by set is stamped T0 + i.
     */
    private static final long T0 = 1_700_000_000_000L;

    @TempDir
    Path dir;
    private StandInGateway gwB;
    private StandInGateway gwA;
    private GatewayContext a;
    private GatewayContext b;
    /**
     * Registered only on gwB. Storage that reaches gwB's intent lands here, and the tests read its
     * got list to see what arrived and in which order.
     */
    private final RecordingSink target = new RecordingSink("target");

    @BeforeEach
    void start() throws Exception {
        // gwB is started and given the recording sink before gwA is created.
        gwB = new StandInGateway(dir.resolve("b").toFile(), "gwB", MODULE, new TagHistorianGatewayHook());
        b = gwB.getContext();
        b.getHistoryManager().registerSink(target);
        gwA = new StandInGateway(dir.resolve("a").toFile(), "gwA", MODULE, new TagHistorianGatewayHook());
        a = gwA.getContext();
    }

    @AfterEach
    void stop() throws Exception {
        // Each gateway's context is set before that gateway is closed. gwB is null when a test has
        // already closed it.
        IgnitionGateway.set(a);
        gwA.close();
        if (gwB != null) {
            IgnitionGateway.set(b);
            gwB.close();
        }
    }

    /** Saves a profile with its settings record on that gateway and tells the gateway. */
    private static void profile(GatewayContext ctx, String name, String type, PersistentRecord settings,
                                Consumer<TagHistoryProviderRecord> link) {
        // The target gateway's context is set first because both gateways live in the same
        // process.
        IgnitionGateway.set(ctx);
        PersistenceInterface p = ctx.getPersistenceInterface();
        TagHistoryProviderRecord r = p.createNew(TagHistoryProviderRecord.META);
        r.setString(TagHistoryProviderRecord.Name, name);
        r.setString(TagHistoryProviderRecord.Type, type);
        // The profile row is saved first so it has an id before link points the settings record at
        // it.
        p.save(r);
        // Profiles with no settings record, such as the simulator profile, skip the link and the
        // second save.
        if (settings != null) {
            link.accept(r);
            p.save(settings);
        }
        // The gateway is told about the profile only after both rows are saved, so it sees the
        // profile with its settings already stored.
        p.notifyRecordAdded(r);
    }

    /**
     * Adds a profile named remote on gwA that points to the given server and provider, with
     * storage allowed or refused.
     */
    private void remoteProfile(String server, String provider, boolean storage) {
        RemoteHistorianSettingsRecord s = a.getPersistenceInterface().createNew(RemoteHistorianSettingsRecord.META);
        s.setString(RemoteHistorianSettingsRecord.ServerName, server);
        s.setString(RemoteHistorianSettingsRecord.ProviderName, provider);
        s.setBoolean(RemoteHistorianSettingsRecord.AllowStorage, storage);
        profile(a, "remote", new RemoteHistorianProviderType().getName(), s,
                r -> s.setReference(RemoteHistorianSettingsRecord.Profile, r));
    }

    /**
     * Builds one scan class set of good-quality Float values for a tag of provider default on gwA.
     * Value i is stamped T0 + i, so set("t1", 1.5, 2.5) gives 1.5 at T0 and 2.5 at T0 + 1.
     */
    private static BasicScanclassHistorySet set(String tag, double... values) {
        BasicScanclassHistorySet set = new BasicScanclassHistorySet("gwA", "default", "_exempt_", 0);
        for (int i = 0; i < values.length; i++) {
            set.add(new PackedHistoricalTagValue(new BasicTagPath("gwA", "default", tag), DataTypeClass.Float,
                    InterpolationMode.Analog, TimestampSource.Value, values[i], DataQuality.GOOD_DATA, new Date(T0 + i)));
        }
        return set;
    }

    /**
     * Turns each value into a list of its value as text, its timestamp in milliseconds and its
     * good flag. This lets the results of the two gateways be compared by content rather than by
     * object.
     */
    private static List<Object> rows(List<QualifiedValue> col) {
        List<Object> ret = new ArrayList<>();
        col.forEach(v -> ret.add(List.of(String.valueOf(v.getValue()), v.getTimestamp().getTime(), v.getQuality().isGood())));
        return ret;
    }

    @Test
    void queryAndBrowseThroughRemoteProfile() throws Exception {
        // A simulator profile on gwB with no settings record, which gwA's remote profile then
        // names as its provider.
        profile(b, "history_sim_b", "history_sim", null, null);
        remoteProfile("gwB", "history_sim_b", false);
        QualifiedPath onA = new QualifiedPath().extend("histprov", "remote").extend("tag", "ramp_60s_100_1s");
        QualifiedPath onB = new QualifiedPath().extend("histprov", "history_sim_b").extend("tag", "ramp_60s_100_1s");

        // The same 5000 ms window is queried through gwA's remote profile and directly on gwB. gwB
        // returns 5 rows, and gwA's rows must match them one for one.
        List<List<QualifiedValue>> viaA = a.getTagHistoryManager().queryValues("remote", List.of(onA),
                new Date(T0), new Date(T0 + 5000), null, 0, 0);
        List<List<QualifiedValue>> atB = b.getTagHistoryManager().queryValues("history_sim_b", List.of(onB),
                new Date(T0), new Date(T0 + 5000), null, 0, 0);
        assertEquals(5, atB.get(0).size());
        assertEquals(rows(atB.get(0)), rows(viaA.get(0)));
        assertEquals(ProfileStatus.State.Good, a.getTagHistoryManager().getTagHistoryProvider("remote").getStatus().getState());

        List<Result> browsed = new ArrayList<>(a.getTagHistoryManager()
                .browse("remote", new QualifiedPath().extend("histprov", "remote"), null).getResults());
        // Browse results carry gwA's profile name in the histprov part of the path, not gwB's
        // provider name.
        assertTrue(browsed.stream().anyMatch(r -> r.getPath().equals(onA)));
        assertTrue(browsed.stream().allMatch(r -> "remote".equals(r.getPath().getPathComponent("histprov"))));

        // gwB leaves the network: the profile turns errored and its queries report bad quality.
        IgnitionGateway.set(b);
        // gwB is set to null so that stop doesn't close it a second time.
        gwB.close();
        gwB = null;
        assertEquals(ProfileStatus.State.Errored, a.getTagHistoryManager().getTagHistoryProvider("remote").getStatus().getState());
        IgnitionGateway.set(a);
        // With gwB gone, the query still returns rows instead of throwing, but its first value has
        // bad quality.
        viaA = a.getTagHistoryManager().queryValues("remote", List.of(onA), new Date(T0), new Date(T0 + 5000), null, 0, 0);
        assertFalse(viaA.get(0).get(0).getQuality().isGood());
        // A call on the service of the gateway that can't be reached fails, naming that gateway.
        Exception e = assertThrows(IllegalStateException.class, () -> a.getTagHistoryManager()
                .queryDensity("remote", List.of(onA), new Date(T0), new Date(T0 + 5000)));
        assertTrue(e.getMessage().contains("gateway 'gwB'"), e.getMessage());
    }

    @Test
    void profileWithoutServerOffersNoAggregatesAndStoresNoAnnotations() {
        remoteProfile(" ", "target", true); // blank
        // With no server, the provider offers an empty aggregate list, and storing an annotation
        // returns a Bad_NotConnected result for it instead of throwing.
        RemoteHistorianProvider p = (RemoteHistorianProvider) a.getTagHistoryManager().getTagHistoryProvider("remote");
        assertEquals(List.of(), p.getAvailableAggregates());
        Annotation note = Annotation.newBuilder().storageId("n1").type("note")
                .path(new QualifiedPath().extend("histprov", "remote").extend("tag", "t1")).start(new Date(T0)).build();
        assertEquals(QualityCode.Bad_NotConnected, p.storeAnnotations(List.of(note)).get(0).getQuality());
    }

    /** A sink of the remote profile's kind that keeps what it would send instead of sending it. */
    private RemoteHistorianSink capturing(List<SampleSetPB> sent) {
        // Server gwB and provider target are fixed here. Only executeSend is replaced, so the sink
        // still builds each sample set as it would for sending, and the test keeps it and returns
        // an OK result.
        RemoteHistorianSink sink = new RemoteHistorianSink(a, ServerId.fromString("gwB"), "target", "probe", 0) {
            @Override
            protected StorageResult executeSend(SampleSetPB sampleSet) {
                sent.add(sampleSet);
                return StorageResult.ok();
            }
        };
        // The sink is started before the test hands it data.
        sink.startup();
        return sink;
    }

    @Test
    void sampleSetsEncodeDecodeAndReachTheNamedHistorian() throws Exception {
        List<SampleSetPB> sent = new ArrayList<>();
        RemoteHistorianSink client = capturing(sent);
        TagRetirementList retire = new TagRetirementList("gwA");
        retire.add(new BasicTagPath("gwA", "default", "old"));
        Annotation note = Annotation.newBuilder().storageId("n1").type("note").data("hello")
                .path(new QualifiedPath().extend("histprov", "target").extend("tag", "t1"))
                .start(new Date(T0)).end(new Date(T0 + 10)).build();
        BasicScanclassHistorySet values1 = set("t1", 1.5, 2.5);
        // A Float value that is null, with a bad quality, travels with the others.
        values1.add(new PackedHistoricalTagValue(new BasicTagPath("gwA", "default", "t1"), DataTypeClass.Float,
                InterpolationMode.Analog, TimestampSource.Value, null, DataQuality.BAD_DATA, new Date(T0 + 2)));
        // Values, retirements and annotations are each sent as one sample set, so these three
        // calls give three sets, in this order.
        client.storeData(values1);
        client.storeData(retire);
        client.storeData(new AnnotationHistoricalData(List.of(note)));
        assertEquals(3, sent.size());
        assertTrue(sent.get(1).getIsretire());

        SampleSetCodec codec = new SampleSetCodec();
        TagHistoryStorageIntent intent = new TagHistoryStorageIntent(b);
        b.getGatewayAreaNetworkManager().registerIntent(intent);
        for (SampleSetPB pb : sent) {
            // Each set is encoded and decoded again, must equal the original, and is then handed
            // to gwB's intent as if it came from gwA.
            SampleSetPB decoded = (SampleSetPB) codec.decode(codec.encode(pb));
            assertEquals(pb, decoded);
            assertEquals(StorageResult.Result.OK, intent.receive(ServerId.fromString("gwA"), decoded).getResult());
        }
        // A header with bit 0 clear carries the protobuf uncompressed.
        byte[] raw = sent.get(0).toByteArray();
        // A new byte array is all zeros, so leaving index 0 unwritten puts a header byte of 0
        // before the raw protobuf.
        byte[] plain = new byte[raw.length + 1];
        System.arraycopy(raw, 0, plain, 1, raw.length);
        assertEquals(sent.get(0), codec.decode(new ByteArrayInputStream(plain)));

        // The intent passed all three sets to the target sink, in the order they were sent.
        assertEquals(3, target.got.size());
        ScanclassHistorySet values = (ScanclassHistorySet) target.got.get(0);
        assertEquals("default", values.getProviderName());
        List<Object> got = new ArrayList<>();
        for (HistoricalTagValue v : values) {
            got.add(List.of(v.getSource().toStringPartial(), v.getValue(), v.getTimestamp().getTime(), v.getTypeClass(),
                    v.getQuality().isGood()));
        }
        // The null Float value arrives as 0.0, keeping its bad quality and its timestamp T0 + 2.
        assertEquals(List.of(List.of("t1", 1.5, T0, DataTypeClass.Float, true), List.of("t1", 2.5, T0 + 1, DataTypeClass.Float, true),
                List.of("t1", 0.0, T0 + 2, DataTypeClass.Float, false)), got);
        TagRetirementList retired = (TagRetirementList) target.got.get(1);
        assertEquals("old", retired.get(0).toStringPartial());
        Annotation stored = ((AnnotationHistoricalData) target.got.get(2)).get(0);
        assertEquals(List.of("n1", "note", "hello", T0, T0 + 10, note.getPath()), List.of(stored.getStorageId(),
                stored.getType(), stored.getData(), stored.getRangeStart().getTime(), stored.getRangeEnd().getTime(), stored.getPath()));

        // Security settings of gwB that forbid the target: the intent refuses, the service says no.
        TagHistoryStorageService service = a.getGatewayAreaNetworkManager().getServiceManager()
                .getService(ServerId.fromString("gwB"), TagHistoryStorageService.class).get();
        assertTrue(service.canAcceptData("target"));
        // From here on, the predicate allows every provider except target.
        b.getGatewayAreaNetworkManager().setSecurityConfig(provider -> !"target".equals(provider));
        assertThrows(SecurityException.class, () -> intent.receive(ServerId.fromString("gwA"), sent.get(0)));
        // The refused set never reaches the sink, which still holds only the three earlier items.
        assertEquals(3, target.got.size());
        assertFalse(service.canAcceptData("target"));
    }

    @Test
    void storageThroughTheNetworkIsRefusedByTheTrialCheck() throws Exception {
        remoteProfile("gwB", "target", true);
        TagRetirementList retire = new TagRetirementList("gwA");
        retire.add(new BasicTagPath("gwA", "default", "old"));
        // Both a value set and a retirement list are refused. The trial message is on the cause of
        // the thrown exception, not on the exception itself.
        for (HistoricalData data : List.of(set("t1", 1.0), retire)) {
            Exception e = assertThrows(Exception.class, () -> a.getHistoryManager().storeHistory("remote", data));
            assertTrue(String.valueOf(e.getCause()).contains("trial"), String.valueOf(e));
        }
        assertTrue(target.got.isEmpty());
        // The refusal also leaves the remote profile in the errored state.
        assertEquals(ProfileStatus.State.Errored, a.getTagHistoryManager().getTagHistoryProvider("remote").getStatus().getState());
    }

    /**
     * Returns a new record on each call, because one is saved with the edge profile and another is
     * handed to the provider directly. Sync is enabled and aimed at gwB's target provider.
     */
    private InternalHistorianSettingsRecord syncSettings() {
        InternalHistorianSettingsRecord s = a.getPersistenceInterface().createNew(InternalHistorianSettingsRecord.META);
        s.setBoolean(InternalHistorianSettingsRecord.RemoteSyncEnabled, true);
        s.setString(InternalHistorianSettingsRecord.RemoteServerName, "gwB");
        s.setString(InternalHistorianSettingsRecord.RemoteProviderName, "target");
        s.setInt(InternalHistorianSettingsRecord.SendFrequency, 3600);
        return s;
    }

    @Test
    void syncOfInternalHistorianIsRefusedByTheTrialCheck() throws Exception {
        // The profile as the gateway starts it: no edge plugin, so no sync is set up.
        InternalHistorianSettingsRecord s = syncSettings();
        profile(a, "edge", InternalHistorianProviderType.TYPE_ID, s, r -> s.setReference(InternalHistorianSettingsRecord.Profile, r));
        assertFalse(a.getSyncManager().isRegistered("edge"));

        // The internal historian provider itself syncs its stored rows to gwB's intent, where the trial check refuses.
        InternalHistorianProvider local = new InternalHistorianProvider(a, "local");
        BasicPropertySet props = new BasicPropertySet();
        props.set(HistorianProvider.IMPLEMENTATION, SQLiteHistorian.class.getCanonicalName());
        props.set(HistorianProperties.Name, "local");
        props.set(SQLiteHistorian.FILE_PATH, dir.resolve("local.idb").toString());
        local.initialize(props);
        local.configureRemoteSync(syncSettings());
        local.startup();
        try {
            assertTrue(a.getSyncManager().isRegistered("local"));
            // The history manager's sink for local is a store-and-forward engine. Its inner sink
            // is used here to store two rows directly, so the sync has data to send.
            HistorianSink sink = (HistorianSink) ((DefaultStoreAndForwardEngine) a.getHistoryManager().getSink("local")).getSink();
            sink.storeData(set("t1", 1.0, 2.0));
            // Sync runs at once. gwB's intent refuses it, so the result is unsuccessful and
            // nothing reaches target.
            SyncResult refused = a.getSyncManager().syncNow("local");
            assertFalse(refused.isSuccess());
            assertTrue(target.got.isEmpty());
        } finally {
            local.shutdown();
        }
    }
}
