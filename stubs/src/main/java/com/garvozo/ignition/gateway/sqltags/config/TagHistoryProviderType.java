// Stand-in for the gateway host: a kind of tag history provider, which creates providers from profile records.
package com.garvozo.ignition.gateway.sqltags.config;

import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.sqltags.history.TagHistoryProvider;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;

public abstract class TagHistoryProviderType {
    private final String typeId;

    /** typeId is the value of TagHistoryProviderRecord.Type for profiles of this type; the keys name it in the UI. */
    public TagHistoryProviderType(String typeId, String nameKey, String descriptionKey) {
        this.typeId = typeId;
    }

    /** The type id. */
    public String getName() {
        return typeId;
    }

    public abstract TagHistoryProvider createHistoryProvider(TagHistoryProviderRecord profile, GatewayContext context) throws Exception;

    /** The record holding a profile's settings, keyed by the profile id; null when the type has none. */
    public RecordMeta<? extends PersistentRecord> getSettingsRecordType() {
        return null;
    }

    public boolean isSystemManaged() {
        return false;
    }

    public boolean supportsStorage() {
        return false;
    }

    public ConfigPanel newRecordConfigPanel(PersistentRecord[] records, IConfigPage configPage, ConfigPanel parentPanel) {
        return null;
    }

    /** The settings record of the profile (found by the profile id), or null when there is none. */
    @SuppressWarnings("unchecked")
    protected <R extends PersistentRecord> R findProfileSettingsRecord(GatewayContext context, TagHistoryProviderRecord profile) {
        RecordMeta<R> meta = (RecordMeta<R>) getSettingsRecordType();
        if (meta == null || profile == null || profile.getId() == null) {
            return null;
        }
        return context.getPersistenceInterface().find(meta, profile.getId());
    }
}
