/*
 * Checks the one-time upgrade of legacy historian settings rows into datasource history profiles.
 * Every gateway in the test starts on the same temporary directory, so a legacy table written into
 * its config.idb between starts is visible to the next gateway. The helpers read the profiles back
 * through the persistence interface and count the upgrade's feature rows through the local
 * database.
 */
package com.garvozo.gateway.tags.history.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.garvozo.gateway.tags.history.module.TagHistorianGatewayHook;
import com.garvozo.ignition.common.util.TimeUnits;
import com.garvozo.ignition.gateway.StandInGateway;
import com.garvozo.ignition.gateway.localdb.persistence.SQLitePersistenceInterface;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.sqltags.config.TagHistoryProviderRecord;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import simpleorm.dataset.SQuery;

class LegacySchemaUpgraderTest {
    /**
     * JUnit gives each test a fresh directory. The gateways and addLegacy in the test all share
     * it, which is how state carries across restarts.
     */
    @TempDir
    File dir;

    /**
     * Creates the legacy table if it is missing, then adds one row with the given name and prune
     * age, month units and partitioning off. Try-with-resources closes the connection before the
     * next gateway opens the same file.
     */
    private void addLegacy(String name, int pruneAge) throws Exception {
        try (SQLitePersistenceInterface db = new SQLitePersistenceInterface(new File(dir, "config.idb"))) {
            db.updatePersistentRecords(LegacySettingsRecord.META);
            LegacySettingsRecord r = db.createNew(LegacySettingsRecord.META);
            r.setName(name);
            r.setType("SQLTagHistoryProvider");
            r.setInt(LegacySettingsRecord.PruneAge, pruneAge);
            r.setEnum(LegacySettingsRecord.PruneAgeUnits, TimeUnits.MONTH);
            r.setBoolean(LegacySettingsRecord.PartitioningEnabled, false);
            db.save(r);
        }
    }

    private static List<TagHistoryProviderRecord> profiles(GatewayContext ctx) {
        return ctx.getPersistenceInterface().query(new SQuery<>(TagHistoryProviderRecord.META));
    }

    /**
     * Counts the upgrade's marker rows. The test expects 0 before any legacy data exists and
     * exactly 1 afterwards, however many times the upgrade runs.
     */
    private static int featureRows(GatewayContext ctx) throws Exception {
        return ((Number) ctx.getLocalDBInterface().runScalarQuery(
                "SELECT count(*) FROM SRFEATURES WHERE featurekey='th_module_upg'")).intValue();
    }

    // J4: at module setup legacy rows become datasource profiles with their settings; the feature row is written
    // once and stops later runs. Without a legacy table no feature row is written.
    @Test
    void legacyRowsUpgradedOnce() throws Exception {
        // First start: no legacy table exists yet, so no marker row is written.
        try (StandInGateway gw = new StandInGateway(dir, "gw1", "com.garvozo.taghistorian", new TagHistorianGatewayHook())) {
            assertEquals(0, featureRows(gw.getContext()));
        }
        // The legacy row is written while no gateway is running on the directory.
        addLegacy("Old DB", 6);
        try (StandInGateway gw = new StandInGateway(dir, "gw1", "com.garvozo.taghistorian", new TagHistorianGatewayHook())) {
            GatewayContext ctx = gw.getContext();
            List<TagHistoryProviderRecord> p = profiles(ctx);
            assertEquals(1, p.size());
            assertEquals("Old DB", p.get(0).getName());
            assertEquals(TagHistorianProviderType.TYPE_ID, p.get(0).getString(TagHistoryProviderRecord.Type));
            // The settings row is keyed by the profile's id, so find with that id returns it.
            TagHistorianSettingsRecord s = ctx.getPersistenceInterface().find(TagHistorianSettingsRecord.META, p.get(0).getId());
            assertNotNull(s);
            assertEquals(6, s.getPruneAge());
            assertEquals(TimeUnits.MONTH, s.getPruneAgeUnits());
            assertEquals(false, s.isPartitioningEnabled());
            // Track SCE is never set on the legacy row, so true here comes from the settings
            // record's default.
            assertEquals(true, s.isTrackSceEnabled());
            assertEquals(1, featureRows(ctx));

            // A direct second run with the marker present adds no second profile and no second
            // marker.
            new LegacySchemaUpgrader(ctx).run();
            assertEquals(1, profiles(ctx).size());
            assertEquals(1, featureRows(ctx));
        }
        // A row added after the upgrade stays unconverted on the next start, because the marker
        // row blocks the upgrade.
        addLegacy("Later", 1);
        try (StandInGateway gw = new StandInGateway(dir, "gw1", "com.garvozo.taghistorian", new TagHistorianGatewayHook())) {
            assertEquals(1, profiles(gw.getContext()).size());
            assertEquals(1, featureRows(gw.getContext()));
        }
    }
}
