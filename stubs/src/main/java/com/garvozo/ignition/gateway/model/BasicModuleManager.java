// Stand-in for the gateway host: a ModuleManager where the host registers each module id with its hook.
package com.garvozo.ignition.gateway.model;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BasicModuleManager implements ModuleManager {
    private final Map<String, GatewayModule> modules = new ConcurrentHashMap<>();

    /** Installs a module; getModule(moduleId).getHook() then returns this very hook. */
    public GatewayModule registerModule(String moduleId, GatewayModuleHook hook) {
        GatewayModule module = () -> hook;
        modules.put(moduleId, module);
        return module;
    }

    @Override
    public GatewayModule getModule(String moduleId) {
        return modules.get(moduleId);
    }
}
