/*
 * Defines a tag history provider type whose historians keep their data in a SQLite file under the
 * gateway's local directory. createHistoryProvider gets sync settings in one of two ways. A
 * system-managed type reads the single edge sync record. Any other type reads the profile's own
 * settings record. It then builds an EdgeHistorian. The EdgeHistorian constructor turns the name
 * into a filename and sets up licensing and remote sync. It then moves older database files into
 * place, builds storage limits into a property set and initializes the historian. On shutdown the
 * historian renames its database file when the configured name has changed.
 */
package com.garvozo.gateway.tags.history.edge;

import com.garvozo.gateway.tags.history.config.StandardTagHistorianProviderType;
import com.garvozo.gateway.tags.history.tsdb.HistorianProvider;
import com.garvozo.gateway.tags.history.tsdb.localhistorian.InternalHistorianProvider;
import com.garvozo.gateway.tsdb.api.HistorianProperties;
import com.garvozo.gateway.tsdb.historians.SQLiteHistorian;
import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.util.TimeUnits;
import com.garvozo.ignition.gateway.gan.sync.EdgeSyncSettingsRecord;
import com.garvozo.ignition.gateway.licensing.EdgePlugin;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.model.EdgeSystemProperties;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.ProfileStatus;
import com.garvozo.ignition.gateway.sqltags.config.TagHistoryProviderRecord;
import com.garvozo.ignition.gateway.sqltags.history.TagHistoryProvider;
import com.garvozo.ignition.gateway.tags.distributed.common.TagHistorySyncSettings;
import com.garvozo.ignition.gateway.util.SQLiteUtils;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;

public class InternalHistorianProviderType extends StandardTagHistorianProviderType {

    /**
     * Subdirectory of the local directory that holds every historian database file.
     */
    private static final String LOCAL_DIR_NAME = "tag-historian";

    public static final String TYPE_ID = "EdgeHistorian";

    /**
     * When true, settings come from the edge sync record and fixed storage caps apply whatever the
     * license allows.
     */
    private boolean sysManaged;

    public InternalHistorianProviderType(boolean edge) {
        super(
                TYPE_ID,
                "LocalHistorian.ProviderType.Name",
                "LocalHistorian.ProviderType.Desc");
        this.sysManaged = edge;
    }

    public boolean isSystemManaged() {
        return sysManaged;
    }

    @Override
    public RecordMeta<? extends PersistentRecord> getSettingsRecordType() {
        return InternalHistorianSettingsRecord.META;
    }

    @Override
    public TagHistoryProvider createHistoryProvider(TagHistoryProviderRecord profile, GatewayContext context) throws Exception {
        TagHistorySyncSettings settings;

        if (sysManaged) {
            // System-managed historians always use the edge sync record with id 0, so the
            // profile's own settings record is never read here.
            settings = context.getPersistenceInterface().find(EdgeSyncSettingsRecord.META, 0L);
        }
        else {
            // If the found record does not implement TagHistorySyncSettings, this cast throws
            // ClassCastException out of the method.
            settings = (TagHistorySyncSettings) findProfileSettingsRecord(context, profile);
        }

        return new EdgeHistorian(context, sysManaged, profile.getName(), settings);
    }

    protected static class EdgeHistorian extends InternalHistorianProvider {

        private final EdgeHistoryLicense license;
        private final String filename;

        EdgeHistorian(GatewayContext context, boolean sysManaged, String name, TagHistorySyncSettings settings) throws Exception {
            super(context, name);

            // The filename must be set first, because getFilePath and moveLegacyDbFile both
            // resolve it. For example, "Plant A" becomes "plant_a.idb".
            this.filename = sanitizeFileName(name);

            license = EdgeHistoryLicense.create(context);

            configureRemoteSync(settings);

            // Older files are moved before initialize, so the SQLite historian opens the database
            // at the path set in FILE_PATH below.
            moveLegacyDbFile(sysManaged);

            PropertySet props = new BasicPropertySet();
            props.set(HistorianProvider.IMPLEMENTATION, SQLiteHistorian.class.getCanonicalName());
            props.set(HistorianProperties.Name, name);
            props.set(SQLiteHistorian.FILE_PATH, getFilePath().toAbsolutePath().toString());

            // These record defaults stay in force when settings is not an
            // InternalHistorianSettingsRecord, for example the edge sync record.
            long pointLimit = InternalHistorianSettingsRecord.PointLimitSize.getDefault().intValue();
            long timeLimit = TimeUnits.toMillis(
                    InternalHistorianSettingsRecord.TimeLimitSize.getDefault().intValue(),
                    InternalHistorianSettingsRecord.TimeLimitUnits.getDefault());

            if (settings instanceof InternalHistorianSettingsRecord) {
                pointLimit = ((InternalHistorianSettingsRecord) settings).getPointLimit();
                timeLimit = ((InternalHistorianSettingsRecord) settings).getTimeLimitMS();
            }

            // System-managed or limited-license historians get fixed caps of 10,000,000 points and
            // 35 days. In milliseconds that is 35*24*60*60 = 3,024,000 seconds, times 1000L =
            // 3,024,000,000 as a long.
            if (sysManaged || !license.isUnlimited()) {
                props.set(HistorianProperties.MaxPoints, 10000000L);
                props.set(HistorianProperties.TimeToLiveMS, 35 * 24 * 60 * 60 * 1000L);
            } else {
                // A limit of zero or less leaves the property out of props, so only positive
                // configured limits are passed on.
                if (pointLimit > 0) {
                    props.set(HistorianProperties.MaxPoints, pointLimit);
                }
                if (timeLimit > 0) {
                    props.set(HistorianProperties.TimeToLiveMS, timeLimit);
                }
            }

            initialize(props);
        }

        /**
         * Resolves to localDir/tag-historian/<filename>. It keeps using the filename fixed at
         * construction, even after shutdown renames the file.
         */
        public Path getFilePath() {
            return context.getSystemManager().getLocalDir().toPath()
                    .resolve(LOCAL_DIR_NAME).resolve(filename);
        }

        /**
         * Moves up to two legacy files to the current path. A non-system-managed historian's old
         * module file keeps the name's case and has only its spaces replaced, so "Plant A" gives
         * "Plant_A.idb". Each move is tried separately, and a failure is logged without stopping
         * the next attempt.
         */
        private void moveLegacyDbFile(boolean sysManaged) {
            Path target = getFilePath();

            Path dataDir = context.getSystemManager().getDataDir().toPath();
            List<Path> sources = new ArrayList<>();
            if (!sysManaged) {
                String caseSensitiveName = getName().replace(" ", "_") + ".idb";
                sources.add(dataDir.resolve("modules")
                        .resolve("com.garvozo.taghistorian").resolve(caseSensitiveName));
            }
            sources.add(dataDir.resolve("edge_data").resolve(filename));

            for(Path source : sources) {
                try {
                    SQLiteUtils.moveDatabaseFile(source, target);
                } catch (Exception e) {
                    log.errorf("Unable to move existing internal historian file '%s' to new location '%s'", source.toAbsolutePath(), target.toAbsolutePath(), e);
                }
            }
        }

        @Override
        public ProfileStatus getStatus() {
            // Reports DEMO_EXPIRED only when the license is inactive and the demo time remaining
            // is zero or less. In every other case it defers to the parent status.
            if (!isLicensed() && context.getLicenseManager().getDemoTimeRemaining() <= 0) {
                return ProfileStatus.DEMO_EXPIRED;
            } else {
                return super.getStatus();
            }
        }

        @Override
        protected Boolean isLicensed() {
            return license.isActive();
        }

        @Override
        protected boolean useRemoteSync() {
            // Remote sync needs the enterprise plugin or the sync plugin. When either is
            // available, the parent's own check still decides.
            if (!EdgePlugin.ENTERPRISE.isAvailable(context) && !EdgePlugin.SYNC.isAvailable(context)) {
                log.debug("Remote synchronization not available: enterprise plugin and sync plugin not available.");
                return false;
            }
            return super.useRemoteSync();
        }

        @Override
        public void shutdown() {
            // The parent shutdown runs first, before any name check or file move below.
            super.shutdown();
            try {
                String newName = null;
                // On the Edge edition the current name comes from the Edge system property.
                // Otherwise it comes from the provider record that the sync settings point to, if
                // there is one.
                if (PlatformEdition.isEdge()) {
                    newName = (String) context.getSystemPropertiesManager()
                                    .getEdgePropertyValue(EdgeSystemProperties.HistorianName);
                } else if (syncSettings != null) {
                    Long id = ((InternalHistorianSettingsRecord)syncSettings).getTagHistoryProviderId();
                    TagHistoryProviderRecord rec = (id == null) ? null
                            : context.getPersistenceInterface().find(TagHistoryProviderRecord.META, id);
                    newName = rec == null ? null : rec.getName();
                }

                if (StringUtils.isNotBlank(newName) && !this.name.equals(newName)) {
                    // update the key in the syncable id tracker (if it's managed)
                    if (syncable != null) {
                        log.debugf("Updating key within database syncid tracker. [oldKey=%s, newKey=%s]", this.name, newName);
                        // Keeps the sync tracker's entries keyed by the new name, so they still
                        // match the historian after the rename.
                        syncable.getSyncIdTracker().updateKey(this.name, newName);
                    }

                    // the historian name has changed, so move the database file to match it
                    log.debugf("Renaming database file for internal historian to reflect updated name '%s'.", newName);
                    Path newPath = getFilePath().resolveSibling(sanitizeFileName(newName));
                    SQLiteUtils.moveDatabaseFile(getFilePath(), newPath);
                }
            }
            catch (Exception e) {
                // Don't want this to interfere with shutdown, but we log errors
                log.errorf("Unable to complete proper shutdown of internal historian.", e);
            }
        }

        /**
         * Replaces each whitespace character, slash or backslash with an underscore, lowercases
         * the result and adds ".idb" if the name lacks it. For example, "My/Hist Data" gives
         * "my_hist_data.idb", while "Archive.IDB" becomes "archive.idb" with no second suffix.
         */
        private String sanitizeFileName(@Nonnull String fileName) {
            // remove any characters that may be invalid for filenames
            // for these purposes, lower case is probably good enough.
            String newName = fileName.replaceAll("[\\s/\\\\]", "_").toLowerCase();
            //tack on ".idb" if the file does not already have it
            if (!newName.endsWith(".idb")) {
                newName = newName + ".idb";
            }

            return newName;
        }

    }

}
