// Stand-in for the gateway host: base class of a module's gateway hook.
package com.garvozo.ignition.gateway.model;

import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.gateway.web.models.ConfigCategory;
import com.garvozo.ignition.gateway.web.models.IConfigTab;

import java.util.Collections;
import java.util.List;

public abstract class AbstractGatewayModuleHook implements GatewayModuleHook {
    public abstract void setup(GatewayContext context);

    public abstract void startup(LicenseState activationState);

    public abstract void shutdown();

    public boolean isMakerEditionCompatible() {
        return false;
    }

    public List<ConfigCategory> getConfigCategories() {
        return Collections.emptyList();
    }

    public List<? extends IConfigTab> getConfigPanels() {
        return Collections.emptyList();
    }
}
