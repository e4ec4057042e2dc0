// Stand-in for the gateway host: an installed module.
package com.garvozo.ignition.gateway.model;

public interface GatewayModule {
    /** The very hook instance the gateway created for this module. */
    GatewayModuleHook getHook();
}
