/*
 * Checks that a gateway with no licence, trial or demo time refuses tag history storage, both on
 * the SQL datasource historian and on the system-managed Edge historian. Each test starts a
 * gateway with the tag historian hook in its own temp directory and uses assertRefused to check
 * that the pipeline's sink is not licensed and that storeHistory throws. The Edge test sets the
 * platform edition system property to "edge" before the gateway starts and restores the earlier
 * value afterwards, so later tests see the original edition.
 */
package com.garvozo.gateway.tags.history.module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.garvozo.gateway.tags.history.edge.EdgeHistoryLicense;
import com.garvozo.gateway.tags.history.storage.TagHistoryDatasourceSink;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.gateway.StandInGateway;
import com.garvozo.ignition.gateway.datasource.records.DatasourceRecord;
import com.garvozo.ignition.gateway.sqltags.model.BasicScanclassHistorySet;
import com.garvozo.ignition.gateway.history.DataSink;
import com.garvozo.ignition.gateway.history.DefaultStoreAndForwardEngine;
import com.garvozo.ignition.gateway.history.HistoryFlavor;
import com.garvozo.ignition.gateway.history.HistoryManager;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceInterface;
import com.garvozo.ignition.gateway.model.BasicGatewayContext;
import com.garvozo.ignition.gateway.model.ProfileStatus;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LicenceTest {
    @TempDir
    File dir;

    /**
     * An empty exempt set is enough: refusal must not depend on the data offered. getSink returns
     * whatever is registered under the pipeline name, which is the engine, not the inner sink.
     */
    private static void assertRefused(HistoryManager hm, String pipeline) {
        DataSink sink = hm.getSink(pipeline);
        assertFalse(sink.isLicensedFor(HistoryFlavor.SQLTAG));
        assertThrows(IllegalStateException.class,
                () -> hm.storeHistory(pipeline, new BasicScanclassHistorySet("gw1", "default", "_exempt_", 0)));
    }

    // J22: on an unlicensed gateway (no licence, no trial, no demo time) the SQL historian refuses storage.
    @Test
    void unlicensedSqlHistorianRefusesStorage() throws Exception {
        try (StandInGateway gw = new StandInGateway(dir, "gw1", "com.garvozo.taghistorian", new TagHistorianGatewayHook())) {
            BasicGatewayContext ctx = gw.getContext();
            PersistenceInterface pi = ctx.getPersistenceInterface();
            HistoryManager hm = ctx.getHistoryManager();

            // The datasource's profile and sink come from the hook; the licence is read at creation.
            assertFalse(TagHistoryLicense.create(ctx).canStore());
            // Declares the datasource record and announces it to the gateway; the SQL historian
            // for it then exists under the datasource's own name.
            DatasourceRecord ds = pi.createNew(DatasourceRecord.META);
            ds.setString(DatasourceRecord.Name, "db1");
            ds.setString(DatasourceRecord.ConnectURL, "jdbc:sqlite:" + new File(dir, "db1.db"));
            pi.save(ds);
            pi.notifyRecordAdded(ds);
            // Unwraps the store-and-forward engine to check the type and licence flag of the inner
            // sink. assertRefused then checks the engine itself.
            DataSink sqlSink = ((DefaultStoreAndForwardEngine) hm.getSink("db1")).getSink();
            assertInstanceOf(TagHistoryDatasourceSink.class, sqlSink);
            assertFalse(sqlSink.isLicensedFor(HistoryFlavor.SQLTAG));
            assertRefused(hm, "db1");
            // The profile reports the read-only demo-expired message key.
            assertEquals("TagHistorian.Status.ReadOnlyDemoExpired",
                    ctx.getTagHistoryManager().getTagHistoryProvider("db1").getStatus().getMessage().getKey());
        }
    }

    // J22: on an unlicensed Edge gateway the system-managed edge historian is DEMO_EXPIRED and refuses storage.
    @Test
    void unlicensedEdgeHistorianRefusesStorage() throws Exception {
        // Saved so the finally block can put the property back as it was.
        String before = System.getProperty(PlatformEdition.PROPERTY);
        System.setProperty(PlatformEdition.PROPERTY, "edge");
        try (StandInGateway gw = new StandInGateway(dir, "gw1", "com.garvozo.taghistorian", new TagHistorianGatewayHook())) {
            BasicGatewayContext ctx = gw.getContext();
            assertFalse(EdgeHistoryLicense.create(ctx).isActive());
            assertFalse(EdgeHistoryLicense.isUnlimited(ctx));
            assertSame(ProfileStatus.DEMO_EXPIRED, ctx.getTagHistoryManager().getTagHistoryProvider("Edge Historian").getStatus());
            assertRefused(ctx.getHistoryManager(), "Edge Historian");
        } finally {
            // System.setProperty rejects a null value, so a property that was unset before is
            // cleared instead.
            if (before == null) {
                System.clearProperty(PlatformEdition.PROPERTY);
            } else {
                System.setProperty(PlatformEdition.PROPERTY, before);
            }
        }
    }
}
