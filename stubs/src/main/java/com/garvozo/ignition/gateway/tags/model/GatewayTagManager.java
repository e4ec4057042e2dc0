// Stand-in for the gateway host: the gateway's tag manager.
package com.garvozo.ignition.gateway.tags.model;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.tags.model.TagPath;

public interface GatewayTagManager {
    TagConfigurationManager getConfigManager();

    // One value per path, in order; Bad_NotFound for a path with no tag.
    CompletableFuture<List<QualifiedValue>> readAsync(List<TagPath> paths, SecurityContext security);
}
