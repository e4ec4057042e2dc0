/*
 * Registers the simulator as a tag history provider type: the gateway calls createHistoryProvider
 * with a profile record, and only the profile's name is passed on to the provider it builds.
 */
package com.garvozo.gateway.tags.history.simulator;

import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.sqltags.config.TagHistoryProviderRecord;
import com.garvozo.ignition.gateway.sqltags.config.TagHistoryProviderType;
import com.garvozo.ignition.gateway.sqltags.history.TagHistoryProvider;

import javax.annotation.Nullable;

public class SimulationHistorianProviderType extends TagHistoryProviderType {

    public SimulationHistorianProviderType() {
        // A type id plus resource keys for the display name and description, not literal text.
        super("history_sim", "TagHistorian.ProviderTypes.Simulator.Display",
            "TagHistorian.ProviderTypes.Simulator.Description");
    }

    @Override
    public TagHistoryProvider createHistoryProvider(TagHistoryProviderRecord profile, GatewayContext context)
        throws Exception {
        return new SimulatorHistorianProvider(profile.getName());
    }

    /**
     * No history can be written through this type; it only answers queries.
     */
    public boolean supportsStorage() {
        return false;
    }

    /**
     * Null means profiles of this type carry no extra settings record.
     */
    @Nullable
    public RecordMeta<? extends PersistentRecord> getSettingsRecordType() {
        return null;
    }

}
