/*
 * Makes splitter profiles available as a tag history provider type. The constructor hands the type
 * id and two strings to the base type, and the settings record type comes from
 * SplitterSettings.META. Each profile's provider is built from the profile name and the settings
 * record found for that profile.
 */
package com.garvozo.gateway.tags.history.thsplitter;

import com.garvozo.gateway.tags.history.config.StandardTagHistorianProviderType;
import com.garvozo.gateway.tags.history.thsplitter.config.SplitterSettings;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.sqltags.config.TagHistoryProviderRecord;
import com.garvozo.ignition.gateway.sqltags.history.TagHistoryProvider;

/**
 * Provider type for splitter profiles: each one stores to two other providers and queries one of them.
 */
public class TagHistorySplitterProviderType extends StandardTagHistorianProviderType {
    public static final String TYPE_ID = "TagHistorySplitter";

    public TagHistorySplitterProviderType() {
        super(TYPE_ID, "SplitterSettings.ProviderType.Name", "SplitterSettings.ProviderType.Desc");
    }

    @Override
    public RecordMeta<? extends PersistentRecord> getSettingsRecordType() {
        return SplitterSettings.META;
    }

    @Override
    public TagHistoryProvider createHistoryProvider(TagHistoryProviderRecord profile, GatewayContext context) {
        // The base type's helper looks up the settings by context and profile. They are then
        // passed to the provider along with the profile name.
        SplitterSettings settings = findProfileSettingsRecord(context, profile);
        return new TagHistorySplitterProvider(context, profile.getName(), settings);
    }
}
