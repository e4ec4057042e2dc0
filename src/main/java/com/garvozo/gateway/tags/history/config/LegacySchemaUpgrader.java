package com.garvozo.gateway.tags.history.config;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.sqltags.config.TagHistoryProviderRecord;

import java.io.Serializable;
import java.util.List;

import org.apache.log4j.LogManager;

import simpleorm.dataset.SQuery;

/**
 * Converts legacy tag history provider settings records into provider and settings records,
 * and marks the upgrade as done so it runs only once.
 */
public class LegacySchemaUpgrader {
    GatewayContext context;

    public LegacySchemaUpgrader(GatewayContext context) {
        this.context = context;
    }

    /**
     * @return a unique key to associate with the 'feature' that is completed by this class's run() method.
     */
    public String getFeatureKey() {
        return "th_module_upg";
    }

    /**
     * A feature row in SRFEATURES makes this a no-op. If the legacy table is absent, the method
     * returns before the feature row is written, so the table check runs again on every later
     * call.
     */
    public void run() throws Exception {
        LoggerEx logger = new LoggerEx(LogManager.getLogger("TagHistorian"));

        PersistenceSession session = null;
        boolean found = false;

        try {
            //Determine if we have already run (and succeeded) this task.

            boolean needsToRun = TypeUtilities.toInteger(
                context.getLocalDBInterface().runScalarQuery("SELECT count(*) from SRFEATURES WHERE moduleid='com.garvozo.taghistorian' and featurekey='" + getFeatureKey() + "'")
            ) == 0;

            if (!needsToRun) {
                return;
            }

            //Determine if we have an 'old' Record that currently exists
            if (!context.getSchemaUpdater().tableExists(LegacySettingsRecord.META)) {
                return;
            }

            //Update the Legacy (old) Settings Record table to include new columns
            context.getSchemaUpdater().updatePersistentRecords(LegacySettingsRecord.META);

            //Convert any existing legacy records
            session = context.getLocalPersistenceInterface().getSession();

            List<LegacySettingsRecord> existing = session.query(new SQuery(LegacySettingsRecord.META));
            if (existing != null) {
                for (LegacySettingsRecord r : existing) {
                    found = true;
                    // The provider record is created first because its generated id becomes the
                    // primary key of the settings record.
                    TagHistoryProviderRecord profile = session.createWithGeneratedKey(TagHistoryProviderRecord.META);
                    TagHistorianSettingsRecord newRec = session.create(TagHistorianSettingsRecord.META, profile.getId());
                    profile.setString(TagHistoryProviderRecord.Name, r.getName());
                    profile.setString(TagHistoryProviderRecord.Type, TagHistorianProviderType.TYPE_ID);

                    newRec.setFrom(r);
                }
            }

            // Commits only when at least one record was converted. If the commit throws, no
            // feature row is written and the next run converts again.
            if (found) {
                session.commitAndDetachDataSet();
                logger.infof("Found and upgraded %d existing tag historian profile records.", existing == null ? 0 : existing.size());
            }

        } finally {
            // Errors from close are ignored, so they cannot stop the feature from being marked
            // once the work succeeded.
            try {
                if (session != null)
                    session.close();
            } catch (Exception e) {
            }
        }

        //If we made it this far, mark this feature as complete
        context.getLocalDBInterface().runPrepUpdate("INSERT INTO SRFEATURES (moduleid, featurekey) VALUES (?,?)",
            "com.garvozo.taghistorian", getFeatureKey());

    }
}
