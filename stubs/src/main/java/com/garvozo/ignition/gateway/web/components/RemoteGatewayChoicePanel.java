// Stand-in for the gateway host: a panel to choose a remote gateway (type only).
package com.garvozo.ignition.gateway.web.components;

import com.garvozo.ignition.gateway.gan.GatewayAreaNetworkManager;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;
import com.garvozo.metro.api.ServerId;

public abstract class RemoteGatewayChoicePanel extends ConfigPanel {
    public RemoteGatewayChoicePanel(GatewayAreaNetworkManager manager, PersistentRecord[] records,
                                    IConfigPage configPage, ConfigPanel parentPanel) {
    }

    protected abstract void onGatewaySelected(ServerId gateway);
}
