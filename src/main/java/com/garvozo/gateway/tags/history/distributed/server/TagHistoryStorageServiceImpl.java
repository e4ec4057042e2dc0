/*
 * Answers the storage-service query by combining two checks: the class's remote security config
 * must permit storage to the named historian, and the gateway's history manager must report that
 * it can accept tag history data for it. The security check runs first and short-circuits the
 * manager call when it fails.
 */
package com.garvozo.gateway.tags.history.distributed.server;

import com.garvozo.gateway.tags.history.distributed.common.TagHistoryStorageService;
import com.garvozo.ignition.gateway.gan.security.RemoteServiceSecurityConfig;
import com.garvozo.ignition.gateway.history.HistoryFlavor;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.sqltags.history.distributed.TagHistorySecurityMarker;

public class TagHistoryStorageServiceImpl implements TagHistoryStorageService,
    TagHistorySecurityMarker {
    private GatewayContext context;

    public TagHistoryStorageServiceImpl(GatewayContext context) {
        this.context = context;
    }

    @Override
    public boolean canAcceptData(String targetHistorian) {
        RemoteServiceSecurityConfig config = getClassSecurityConfig();

        return config.canStore(targetHistorian) &&
            context.getHistoryManager().canAccept(targetHistorian, HistoryFlavor.SQLTAG);
    }
}
