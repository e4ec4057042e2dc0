// Stand-in for the gateway host: marks tag history intents and services, which read the remote-service security settings.
package com.garvozo.ignition.gateway.sqltags.history.distributed;

import com.garvozo.ignition.gateway.gan.GatewayAreaNetworkManager;
import com.garvozo.ignition.gateway.gan.security.RemoteServiceSecurityConfig;

public interface TagHistorySecurityMarker {
    /** The settings of the gateway that offers this service or intent to the others. */
    default RemoteServiceSecurityConfig getClassSecurityConfig() {
        return GatewayAreaNetworkManager.securityConfigOf(this);
    }
}
