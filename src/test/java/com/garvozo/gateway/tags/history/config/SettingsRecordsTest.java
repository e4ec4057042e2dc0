/*
 * Checks the settings records of the historian profile kinds against a real SQLite config file. It
 * covers the values read back after a save with only the profile id set, and the validation that
 * makes save throw IllegalArgumentException. Each test opens its own persistence interface in a
 * temporary directory before it runs and closes it afterwards, so records never carry over between
 * tests.
 */
package com.garvozo.gateway.tags.history.config;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvozo.gateway.tags.history.distributed.client.RemoteHistorianSettingsRecord;
import com.garvozo.gateway.tags.history.edge.InternalHistorianSettingsRecord;
import com.garvozo.gateway.tags.history.thsplitter.config.SplitterSettings;
import com.garvozo.ignition.common.util.TimeUnits;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.SQLitePersistenceInterface;

import java.io.File;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SettingsRecordsTest {
    @TempDir
    File dir;
    /**
     * Opened in open and closed in close, so each test works on a new config.idb.
     */
    SQLitePersistenceInterface db;

    @BeforeEach
    void open() throws Exception {
        db = new SQLitePersistenceInterface(new File(dir, "config.idb"));
    }

    @AfterEach
    void close() throws Exception {
        db.close();
    }

    // J21: records saved with nothing set read back their defaults (and the values computed from them).
    @Test
    void defaults() {
        TagHistorianSettingsRecord th = db.createNew(TagHistorianSettingsRecord.META);
        // Only the profile id is set, and it is also the key that find uses below.
        th.setLong(TagHistorianSettingsRecord.ProfileId, 1L);
        db.save(th);
        // Reading the record back from the database checks the stored defaults, not values still
        // held on the in-memory object.
        th = db.find(TagHistorianSettingsRecord.META, 1L);
        assertTrue(th.isPartitioningEnabled());
        assertEquals(1, th.getPartitionSize());
        assertEquals(TimeUnits.MONTH, th.getPartitionSizeUnits());
        assertFalse(th.isProcessingEnabled());
        assertEquals(60, th.getProcessingWindowSeconds());
        assertFalse(th.isPruningEnabled());
        assertEquals(1, th.getPruneAge());
        assertEquals(TimeUnits.YEAR, th.getPruneAgeUnits());
        assertTrue(th.isTrackSceEnabled());
        assertEquals(2, th.getStaleMultiplier());

        InternalHistorianSettingsRecord in = db.createNew(InternalHistorianSettingsRecord.META);
        in.setLong(InternalHistorianSettingsRecord.ProfileId, 1L);
        db.save(in);
        in = db.find(InternalHistorianSettingsRecord.META, 1L);
        // Seven days in milliseconds: 7 × 24 × 3,600,000 = 604,800,000.
        assertEquals(7 * 24 * 3600_000L, in.getTimeLimitMS());
        assertEquals(10_000_000L, in.getPointLimit());
        assertFalse(in.isRemoteSyncEnabled());
        assertEquals(10_000L, in.getSyncFrequencyMS());
        assertEquals(10_000, in.getMaxBatchSize());
        // With a limit switched off, its getter returns 0 instead of the configured amount, so the
        // computed values follow the enable flags.
        in.setBoolean(InternalHistorianSettingsRecord.TimeLimitEnabled, false);
        in.setBoolean(InternalHistorianSettingsRecord.PointLimitEnabled, false);
        assertEquals(0L, in.getTimeLimitMS());
        assertEquals(0L, in.getPointLimit());

        RemoteHistorianSettingsRecord rh = db.createNew(RemoteHistorianSettingsRecord.META);
        rh.setLong(RemoteHistorianSettingsRecord.ProfileId, 1L);
        // Server and provider are set because save rejects a remote record without them, as
        // invalidSettingsRefused shows.
        rh.setServer("central");
        rh.setProvider("hist");
        db.save(rh);
        rh = db.find(RemoteHistorianSettingsRecord.META, 1L);
        assertTrue(rh.isStorageAllowed());
        assertEquals(0, rh.maxGroupingSize());

        // A splitter record passes validation on save only when both connections are set and their
        // names differ.
        SplitterSettings sp = splitter("a", "b");
        db.save(sp);
        sp = db.find(SplitterSettings.META, 1L);
        assertFalse(sp.getBoolean(SplitterSettings.QueryLimitEnabled));
        assertEquals(1, sp.getInt(SplitterSettings.QueryLimitSize));
        assertEquals(TimeUnits.MONTH, sp.getEnum(SplitterSettings.QueryLimitUnits));
    }

    /**
     * Builds, without saving, a splitter record for profile 1 with the two connection names,
     * either of which may be null.
     */
    private SplitterSettings splitter(String a, String b) {
        SplitterSettings s = db.createNew(SplitterSettings.META);
        s.setLong(SplitterSettings.ProfileId, 1L);
        s.setString(SplitterSettings.ConnectionA, a);
        s.setString(SplitterSettings.ConnectionB, b);
        return s;
    }

    /**
     * Asserts that saving the record throws IllegalArgumentException with a message containing the
     * given text. When it doesn't, the full message becomes the failure text.
     */
    private void refused(PersistentRecord record, String message) {
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> db.save(record));
        assertTrue(e.getMessage().contains(message), e.getMessage());
    }

    // J21: invalid splitter, remote and internal historian settings are refused on save with their message.
    @Test
    void invalidSettingsRefused() {
        refused(splitter(null, "b"), "First Connection cannot be null.");
        refused(splitter("a", null), "Second Connection cannot be null.");
        // Identical names are refused with their own message.
        refused(splitter("hist", "hist"), "First Connection and Second Connection cannot be the same.");
        // Names that differ only in case are accepted, so the sameness check is case-sensitive.
        assertDoesNotThrow(() -> db.save(splitter("hist", "HIST")));

        RemoteHistorianSettingsRecord rh = db.createNew(RemoteHistorianSettingsRecord.META);
        rh.setLong(RemoteHistorianSettingsRecord.ProfileId, 2L);
        rh.setProvider("hist");
        // A record with no server set is refused with a message naming the ServerName field.
        refused(rh, "ServerName");
        rh.setServer("central");
        // An empty provider name is refused in the same way as a missing one.
        rh.setProvider("");
        refused(rh, "ProviderName");

        InternalHistorianSettingsRecord in = db.createNew(InternalHistorianSettingsRecord.META);
        in.setLong(InternalHistorianSettingsRecord.ProfileId, 2L);
        // A schedule written with "to" fails to parse, and the message carries the key of the
        // parse error.
        in.setString(InternalHistorianSettingsRecord.ForwardSchedule, "8:00 to 17:00");
        refused(in, "InternalHistorianSettingsRecord.ForwardSchedule.ParseError");
        in.setString(InternalHistorianSettingsRecord.ForwardSchedule, "8:00-17:00");
        assertDoesNotThrow(() -> db.save(in));
        // A blank schedule is accepted, just like one in the hyphenated form.
        in.setString(InternalHistorianSettingsRecord.ForwardSchedule, " ");
        assertDoesNotThrow(() -> db.save(in));
    }
}
