// Stand-in for the gateway host: the host's wide-table history provider type (type only; it creates no provider).
package com.garvozo.ignition.gateway.tags.history.widedb;

import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.sqltags.config.TagHistoryProviderRecord;
import com.garvozo.ignition.gateway.sqltags.config.TagHistoryProviderType;
import com.garvozo.ignition.gateway.sqltags.history.TagHistoryProvider;

public class WideDbHistoryProviderType extends TagHistoryProviderType {
    public static final String TYPE_ID = "widedb";

    public WideDbHistoryProviderType() {
        super(TYPE_ID, "WideDbHistoryProviderType.Name", "WideDbHistoryProviderType.Description");
    }

    @Override
    public TagHistoryProvider createHistoryProvider(TagHistoryProviderRecord profile, GatewayContext context) {
        throw new UnsupportedOperationException("The wide-table history provider is not part of the stand-in host.");
    }
}
