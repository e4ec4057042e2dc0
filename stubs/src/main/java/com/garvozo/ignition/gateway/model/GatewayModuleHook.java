// Stand-in for the gateway host: supertype of a module's gateway hook.
package com.garvozo.ignition.gateway.model;

public interface GatewayModuleHook {
}
