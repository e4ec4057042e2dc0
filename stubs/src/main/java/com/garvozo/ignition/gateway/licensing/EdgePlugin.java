// Stand-in for the gateway host: the licensable plugins of the edge edition.
package com.garvozo.ignition.gateway.licensing;

import com.garvozo.ignition.gateway.model.GatewayContext;

public enum EdgePlugin {
    ENTERPRISE, SYNC;

    /** The stand-in host licenses no edge plugin. */
    public boolean isAvailable(GatewayContext context) {
        return false;
    }
}
