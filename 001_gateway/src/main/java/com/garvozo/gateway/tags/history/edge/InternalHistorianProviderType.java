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
import com.garvozo.ignition.gateway.model.EdgeSystemPropertiesRecord;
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

/**
 * Provider type for the local SQLite-backed historian. When built for edge, it is system managed
 * and reads its sync settings from the single edge sync settings record, not from a profile.
 */
public class InternalHistorianProviderType extends StandardTagHistorianProviderType {

    private static final String LOCAL_DIR_NAME = "tag-historian";

    public static final String TYPE_ID = "EdgeHistorian";

    private boolean sysManaged;

    public InternalHistorianProviderType(boolean edge) {
        super(TYPE_ID,
            "LocalHistorian.ProviderType.Name",
            "LocalHistorian.ProviderType.Desc");

        sysManaged = edge;
    }

    @Override
    public boolean isSystemManaged() {
        return sysManaged;
    }

    @Override
    public RecordMeta<? extends PersistentRecord> getSettingsRecordType() {
        return InternalHistorianSettingsRecord.META;
    }

    @Override
    public TagHistoryProvider createHistoryProvider(TagHistoryProviderRecord profile, GatewayContext context)
        throws Exception {

        TagHistorySyncSettings settings;
        // Both branches cast to TagHistorySyncSettings. Only settings that are an
        // InternalHistorianSettingsRecord supply configured limits; see the EdgeHistorian
        // constructor.
        if (sysManaged) {
            // this is edge system managed, properties are stored in the gateway db
            settings = (TagHistorySyncSettings) context.getPersistenceInterface()
                .find(EdgeSyncSettingsRecord.META, 0L);
        } else {
            // this is a profile managed historian, settings are stored in the profile
            settings = (TagHistorySyncSettings) findProfileSettingsRecord(context, profile);
        }

        // create the edge historian based on the settings
        return new EdgeHistorian(context, sysManaged, profile.getName(), settings);
    }


    /**
     * This is the default edge historian provider.
     * It can be managed in two different ways:
     *
     * 1. System managed, with its sync settings taken from the edge sync settings record.
     *  Fixed point and time limits always apply in this case.
     *
     * 2. Via a history profile, with its settings taken from the profile's
     *  settings record.
     */
    protected static class EdgeHistorian extends InternalHistorianProvider {

        private final EdgeHistoryLicense license;
        private final String filename;

        EdgeHistorian(GatewayContext context, boolean sysManaged, String name, TagHistorySyncSettings settings)
            throws Exception {
            super(context, name);
            // filename must be set before moveLegacyDbFile and getFilePath are used, because both
            // resolve against it.
            filename = sanitizeFileName(name);
            license = EdgeHistoryLicense.create(context);

            configureRemoteSync(settings);
            // Old files are moved into place before the SQLite path is set below, so the historian
            // opens the existing data instead of creating an empty database.
            moveLegacyDbFile(sysManaged);

            PropertySet props = new BasicPropertySet();
            props.set(HistorianProvider.IMPLEMENTATION, "com.garvozo.gateway.tsdb.historians.SQLiteHistorian");
            props.set(HistorianProperties.Name, name);
            props.set(SQLiteHistorian.FILE_PATH, getFilePath().toAbsolutePath().toString());

            // These record defaults (10000000 points, 1 WEEK) apply whenever the settings are not
            // a profile record.
            long pointLimit = InternalHistorianSettingsRecord.PointLimitSize.getDefault();
            long timeLimit = TimeUnits.toMillis(
                InternalHistorianSettingsRecord.TimeLimitSize.getDefault(),
                InternalHistorianSettingsRecord.TimeLimitUnits.getDefault());

            if (settings instanceof InternalHistorianSettingsRecord) {
                pointLimit = ((InternalHistorianSettingsRecord) settings).getPointLimit();
                timeLimit = ((InternalHistorianSettingsRecord) settings).getTimeLimitMS();
            }

            // System-managed or not unlimited: fixed caps override any configured limits. 10000000
            // points and 604800000 ms (7 days) equal the record defaults.
            if (sysManaged || !license.isUnlimited()) {
                // apply the fixed limits
                props.set(HistorianProperties.MaxPoints, 10000000L);
                props.set(HistorianProperties.TimeToLiveMS, 604800000L);
            } else {
                // A disabled limit reads as 0 from the record, so the property is left unset and
                // that cap does not apply.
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
         * Resolves to the local dir, then tag-historian, then the sanitized file name.
         */
        public Path getFilePath() {
            return context.getSystemManager().getLocalDir().toPath().resolve(LOCAL_DIR_NAME).resolve(filename);
        }

        /**
         * Tries the module-config location first, then edge_data. A failed move is logged and does
         * not stop construction.
         */
        private void moveLegacyDbFile(boolean sysManaged) {
            Path target = getFilePath();
            Path dataDir = context.getSystemManager().getDataDir().toPath();
            List<Path> sources = new ArrayList<>();

            if (!sysManaged) {
                // historian is using legacy module-config set up, and filename is case sensitive to the
                // provider name (might have spaces and uppercase)
                String caseSensitiveName = getName().replace(" ", "_") + ".idb";
                sources.add(dataDir.resolve("modules").resolve("com.garvozo.taghistorian").resolve(caseSensitiveName));
            }

            // historian filename is in either managed case a sanitized version of the name
            sources.add(dataDir.resolve("edge_data").resolve(filename));

            for (Path source : sources) {
                try {
                    SQLiteUtils.moveDatabaseFile(source, target);
                } catch (Exception e) {
                    log.errorf("Unable to move existing internal historian file '%s' to new location '%s'",
                            source.toAbsolutePath(),
                            target.toAbsolutePath(),
                            e);
                }
            }
        }

        @Override
        public ProfileStatus getStatus() {
            // If the provider is unlicensed and has no demo time left, it reports DEMO_EXPIRED
            // instead of the parent status.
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
            // Remote sync needs either the enterprise or the sync plugin. Without both, it stays
            // off whatever the settings say.
            if (!EdgePlugin.ENTERPRISE.isAvailable(context) && !EdgePlugin.SYNC.isAvailable(context)) {
                log.debug("Remote synchronization not available: enterprise plugin and sync plugin not available.");
                return false;
            } else {
                return super.useRemoteSync();
            }
        }

        @Override
        public void shutdown() {
            // After the parent shuts down, a renamed provider has its sync id tracker key and
            // database file carried over to the new name, so the next start finds its data.
            super.shutdown();

            try {
                // account for the possible name change
                String newName = null;
                if (PlatformEdition.isEdge()) {
                    EdgeSystemPropertiesRecord rec = (EdgeSystemPropertiesRecord) context.getPersistenceInterface()
                            .find(EdgeSystemPropertiesRecord.META, 0L);
                    newName = (rec == null) ? null : rec.getEdgeHistorianName();
                } else if (syncSettings != null) {
                    // Outside Edge the settings are expected to be a profile record. Any other
                    // type throws here and is handled by the catch below.
                    Long id = ((InternalHistorianSettingsRecord) syncSettings).getTagHistoryProviderId();
                    TagHistoryProviderRecord rec =
                            (id == null) ? null : context.getPersistenceInterface().find(TagHistoryProviderRecord.META, id);
                    newName = (rec == null) ? null : rec.getName();
                }

                // A blank or unchanged name leaves the file where it is.
                if (StringUtils.isNotBlank(newName) && !name.equals(newName)) {
                    if (syncable != null) {
                        log.debugf("Updating key within database syncid tracker. [oldKey=%s, newKey=%s]", name, newName);
                        syncable.getSyncIdTracker().updateKey(name, newName);
                    }

                    log.debugf("Renaming database file for internal historian to reflect updated name '%s'.", newName);
                    // getFilePath still uses the old filename, so the file stays in the same
                    // directory under the sanitized new name.
                    Path newPath = getFilePath().resolveSibling(sanitizeFileName(newName));
                    SQLiteUtils.moveDatabaseFile(getFilePath(), newPath);
                }
            } catch (Exception e) {
                // Failures here are only logged; shutdown never throws.
                log.errorf("Unable to complete proper shutdown of internal historian.", e);
            }
        }

        /**
         * Whitespace, / and \ become _, the result is lowercased, and .idb is appended once.
         * Example: "My Hist" becomes "my_hist.idb", and "a.idb" stays "a.idb".
         */
        private String sanitizeFileName(@Nonnull String fileName) {
            String newName = fileName
                    .replaceAll("[\\s/\\\\]", "_")
                    .toLowerCase();
            if (!newName.endsWith(".idb")) {
                newName += ".idb";
            }
            return newName;
        }

    }

}
