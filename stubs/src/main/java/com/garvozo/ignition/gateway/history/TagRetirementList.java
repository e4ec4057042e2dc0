// Stand-in for the gateway host: tag paths whose history entries are to be retired.
package com.garvozo.ignition.gateway.history;

import com.garvozo.ignition.common.sqltags.model.TagPath;

import java.util.ArrayList;

public class TagRetirementList extends ArrayList<TagPath> implements HistoricalData {
    private final String gatewayName;

    public TagRetirementList(String gatewayName) {
        this.gatewayName = gatewayName;
    }

    public String getGatewayName() {
        return gatewayName;
    }

    @Override
    public int getDataCount() {
        return size();
    }
}
