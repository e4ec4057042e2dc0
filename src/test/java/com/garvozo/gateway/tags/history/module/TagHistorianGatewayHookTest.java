/*
 * Tests the lifecycle of the module hook: what its setup registers and its shutdown removes, the
 * single creation of the Edge profile across restarts, and how datasource records drive the
 * datasource historian profiles. profile() saves a provider record and notifies the gateway, the
 * same way the gateway's own configuration would. profiles() reads back the records of one type so
 * tests can count them. Each gateway runs in a temp directory, and the Edge test restores the
 * platform edition property when it finishes.
 */
package com.garvozo.gateway.tags.history.module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvozo.gateway.tags.history.config.TagHistorianSettingsRecord;
import com.garvozo.gateway.tags.history.distributed.common.SampleSetCodec;
import com.garvozo.gateway.tags.history.distributed.common.TagHistoryStorageService;
import com.garvozo.gateway.tags.history.query.processing.aggregates.TimeWeightedAvgAggregate;
import com.garvozo.gateway.tags.history.util.SampleSetProto;
import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.sqltags.history.AggregationMode;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.tags.config.properties.TagHistoryProps;
import com.garvozo.ignition.common.tags.model.BasicTagPath;
import com.garvozo.ignition.gateway.StandInGateway;
import com.garvozo.ignition.gateway.datasource.records.DatasourceRecord;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceInterface;
import com.garvozo.ignition.gateway.model.BasicGatewayContext;
import com.garvozo.ignition.gateway.sqltags.config.TagHistoryProviderRecord;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.AggregationFunctionRegistry;
import com.garvozo.ignition.gateway.tags.model.BasicTag;
import com.garvozo.ignition.gateway.tags.model.BasicTagManager;
import com.garvozo.ignition.gateway.web.models.KeyValue;
import com.garvozo.metro.api.codecs.MessageCodecFactory;
import com.garvozo.metro.api.services.ServiceState;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import simpleorm.dataset.SQuery;

class TagHistorianGatewayHookTest {
    @TempDir
    File dir;

    /**
     * Saves before notifying, so the record the gateway reacts to is already persisted. Returns
     * the record so callers can read its id.
     */
    private static TagHistoryProviderRecord profile(PersistenceInterface pi, String name, String type) {
        TagHistoryProviderRecord r = pi.createNew(TagHistoryProviderRecord.META);
        r.setString(TagHistoryProviderRecord.Name, name);
        r.setString(TagHistoryProviderRecord.Type, type);
        pi.save(r);
        pi.notifyRecordAdded(r);
        return r;
    }

    /**
     * Selects only records whose Type equals the given string exactly.
     */
    private static List<TagHistoryProviderRecord> profiles(PersistenceInterface pi, String type) {
        return pi.query(new SQuery<>(TagHistoryProviderRecord.META).eq(TagHistoryProviderRecord.Type, type));
    }

    // J1: setup registers types, aggregates, actor factory, codec and service; shutdown takes each away again.
    @Test
    void setupRegistersAndShutdownRemovesEverything() throws Exception {
        // The hook is kept in a variable so the test can call shutdown on it and compare against
        // its actorFactory.
        TagHistorianGatewayHook hook = new TagHistorianGatewayHook();
        try (StandInGateway gw = new StandInGateway(dir, "gw1", "com.garvozo.taghistorian", hook)) {
            BasicGatewayContext ctx = gw.getContext();
            // A "history_sim" profile only gets a provider if the hook registered that type, so
            // its presence tests the registration.
            profile(ctx.getPersistenceInterface(), "sim", "history_sim");
            BasicPropertySet cfg = new BasicPropertySet();
            cfg.set(TagHistoryProps.HistoryEnabled, true);
            // History is enabled on the tag so the hook's actor factory attaches to it.
            BasicTag tag = ((BasicTagManager) ctx.getTagManager()).addTag(new BasicTagPath("default", List.of("t1")), DataType.Int4, cfg);
            // The storage service is looked up on this gateway's own server id.
            var service = ctx.getGatewayAreaNetworkManager().getServiceManager()
                    .getService(ctx.getGatewayAreaNetworkManager().getServerId(), TagHistoryStorageService.class);

            assertNotNull(ctx.getTagHistoryManager().getTagHistoryProvider("sim"));
            assertInstanceOf(TimeWeightedAvgAggregate.class, AggregationFunctionRegistry.get().getAggregate(AggregationMode.Average));
            assertNotNull(AggregationFunctionRegistry.get().getAggregate(AggregationMode.PctBad));
            assertInstanceOf(SampleSetCodec.class, MessageCodecFactory.get().getCodecForClass(SampleSetProto.SampleSetPB.class));
            assertTrue(tag.hasActor(hook.actorFactory));
            assertEquals(ServiceState.Available, service.getState());

            // shutdown is called while the gateway is still open, so each registration can be
            // checked as removed before try-with-resources closes it.
            hook.shutdown();

            assertNull(ctx.getTagHistoryManager().getTagHistoryProvider("sim"));
            assertNull(AggregationFunctionRegistry.get().getAggregate(AggregationMode.Average));
            assertNull(AggregationFunctionRegistry.get().getAggregate(AggregationMode.PctBad));
            assertNull(MessageCodecFactory.get().getCodecForClass(SampleSetProto.SampleSetPB.class));
            assertFalse(tag.hasActor(hook.actorFactory));
            assertEquals(ServiceState.Unknown, service.getState());
        }
        // A hook that isn't the one registered under the module id skips setup, and the gateway goes on.
        try (StandInGateway gw = new StandInGateway(new File(dir, "other"), "gw2", "other.module", new TagHistorianGatewayHook())) {
            profile(gw.getContext().getPersistenceInterface(), "sim", "history_sim");
            assertNull(gw.getContext().getTagHistoryManager().getTagHistoryProvider("sim"));
        }
    }

    // J2: on Edge the system-managed EdgeHistorian profile is made once, and not again on a later start.
    @Test
    void edgeProfileCreatedOnce() throws Exception {
        String before = System.getProperty(PlatformEdition.PROPERTY);
        System.setProperty(PlatformEdition.PROPERTY, "edge");
        try {
            // Both passes reuse the same directory, so the second start sees the records persisted
            // by the first and must still find exactly one EdgeHistorian profile.
            for (int i = 0; i < 2; i++) {
                try (StandInGateway gw = new StandInGateway(dir, "gw1", "com.garvozo.taghistorian", new TagHistorianGatewayHook())) {
                    List<TagHistoryProviderRecord> edge = profiles(gw.getContext().getPersistenceInterface(), "EdgeHistorian");
                    assertEquals(1, edge.size());
                    assertEquals("Edge Historian", edge.get(0).getName());
                    assertNotNull(gw.getContext().getTagHistoryManager().getTagHistoryProvider("Edge Historian"));
                }
            }
        } finally {
            if (before == null) {
                System.clearProperty(PlatformEdition.PROPERTY);
            } else {
                System.setProperty(PlatformEdition.PROPERTY, before);
            }
        }
    }

    // J3: a datasource's profile and settings follow it through add, rename and delete; names already taken
    // by any profile (ignoring case) get none.
    @Test
    void datasourceProfilesFollowDatasources() throws Exception {
        try (StandInGateway gw = new StandInGateway(dir, "gw1", "com.garvozo.taghistorian", new TagHistorianGatewayHook())) {
            PersistenceInterface pi = gw.getContext().getPersistenceInterface();
            // The profile is named "SIM" in upper case, so the datasource "sim" collides with it
            // when case is ignored.
            profile(pi, "SIM", "history_sim");

            DatasourceRecord ds = pi.createNew(DatasourceRecord.META);
            ds.setString(DatasourceRecord.Name, "db1");
            ds.setString(DatasourceRecord.ConnectURL, "jdbc:sqlite:" + new File(dir, "db1.db"));
            pi.save(ds);
            pi.notifyRecordAdded(ds);
            DatasourceRecord taken = pi.createNew(DatasourceRecord.META);
            taken.setString(DatasourceRecord.Name, "sim");
            taken.setString(DatasourceRecord.ConnectURL, "jdbc:sqlite:" + new File(dir, "sim.db"));
            pi.save(taken);
            pi.notifyRecordAdded(taken);

            List<TagHistoryProviderRecord> dsProfiles = profiles(pi, "datasource");
            // Only "db1" gets a datasource profile; "sim" is skipped because of the clash.
            assertEquals(List.of("db1"), dsProfiles.stream().map(TagHistoryProviderRecord::getName).toList());
            Long id = dsProfiles.get(0).getId();
            // The settings record is stored under the same id as its profile.
            TagHistorianSettingsRecord settings = pi.find(TagHistorianSettingsRecord.META, id);
            assertNotNull(settings);
            assertEquals(2, settings.getStaleMultiplier());
            assertNotNull(gw.getContext().getTagHistoryManager().getTagHistoryProvider("db1"));

            // Renaming the datasource renames its profile in place: same id, new name, still a
            // single profile.
            ds.setString(DatasourceRecord.Name, "db2");
            pi.save(ds);
            pi.notifyRecordUpdated(ds);
            dsProfiles = profiles(pi, "datasource");
            assertEquals(1, dsProfiles.size());
            assertEquals("db2", dsProfiles.get(0).getName());
            assertEquals(id, dsProfiles.get(0).getId());

            // The key is captured before the record is deleted, because the delete notification
            // takes only the meta and a key.
            KeyValue key = new KeyValue(ds);
            ds.deleteRecord();
            pi.notifyRecordDeleted(DatasourceRecord.META, key);
            assertTrue(profiles(pi, "datasource").isEmpty());
            // Deleting the datasource removes both its profile and its settings record, while the
            // unrelated history_sim profile stays.
            assertNull(pi.find(TagHistorianSettingsRecord.META, id));
            assertEquals(1, profiles(pi, "history_sim").size());
        }
    }
}
