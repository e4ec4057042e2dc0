// Stand-in for the gateway host: looks up installed modules by id.
package com.garvozo.ignition.gateway.model;

public interface ModuleManager {
    /** The module installed under this id, or null. */
    GatewayModule getModule(String moduleId);
}
