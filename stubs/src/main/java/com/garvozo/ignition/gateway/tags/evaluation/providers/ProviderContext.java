// Stand-in for the gateway host: the tag provider a tag lives in.
package com.garvozo.ignition.gateway.tags.evaluation.providers;

import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.tags.evaluation.BatchContext;
import com.garvozo.ignition.gateway.tags.evaluation.groups.TagGroupManager;

public interface ProviderContext {
    String getName();

    BatchContext getBatchContext();

    TagGroupManager getTagGroupManager();

    GatewayContext getGatewayContext();
}
