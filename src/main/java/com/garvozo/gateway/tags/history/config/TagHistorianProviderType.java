/*
 * Registers the "datasource" provider type. It names TagHistorianSettingsRecord as its settings
 * table and builds a TagHistoryProvider from a provider record plus the settings row found for it.
 */
package com.garvozo.gateway.tags.history.config;

import com.garvozo.gateway.tags.history.module.TagHistoryProvider;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.sqltags.config.TagHistoryProviderRecord;

public class TagHistorianProviderType extends StandardTagHistorianProviderType {
    
    /**
     * LegacySchemaUpgrader writes this id into the Type column of each provider record it creates,
     * which ties converted profiles to this type.
     */
    public static final String TYPE_ID = "datasource";

    public TagHistorianProviderType() {
        super(TYPE_ID, "TagHistorian.ProviderTypes.Datasource.Display", "TagHistorian.ProviderTypes.Datasource.Description");
    }

    @Override
    public TagHistoryProvider createHistoryProvider(TagHistoryProviderRecord profile, GatewayContext context) throws Exception {
        // This assumes the found record is a TagHistorianSettingsRecord, matching
        // getSettingsRecordType. Any other record type throws ClassCastException.
        return new TagHistoryProvider(context, profile, findProfileSettingsRecord(context, profile));
    }

    public RecordMeta<? extends PersistentRecord> getSettingsRecordType() {
        return TagHistorianSettingsRecord.META;
    }

    /**
     * Returns true, as does supportsStorage, which is inherited from the parent class.
     */
    public boolean isSystemManaged() {
        return true;
    }
}
