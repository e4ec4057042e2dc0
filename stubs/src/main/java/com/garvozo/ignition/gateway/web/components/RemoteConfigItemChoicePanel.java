// Stand-in for the gateway host: a panel to choose a config item on a remote gateway (type only).
package com.garvozo.ignition.gateway.web.components;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.gan.GatewayAreaNetworkManager;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;
import com.garvozo.metro.api.ServerId;

import java.util.List;

public abstract class RemoteConfigItemChoicePanel<T extends PersistentRecord> extends ConfigPanel {
    protected GatewayAreaNetworkManager manager;
    private final LoggerEx log = LoggerEx.newBuilder().build(getClass().getName());

    public RemoteConfigItemChoicePanel(GatewayAreaNetworkManager manager, String id, PersistentRecord[] records,
                                       IConfigPage configPage, ConfigPanel parentPanel, ServerId server) {
        this.manager = manager;
    }

    protected LoggerEx log() {
        return log;
    }

    protected abstract List<String> getChoices(ServerId server);

    protected abstract void recordEditCallback(T record, ServerId server, String selection);
}
