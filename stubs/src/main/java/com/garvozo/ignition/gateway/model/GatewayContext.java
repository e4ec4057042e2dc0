// Stand-in for the gateway host: the context through which a module reaches the gateway's managers.
package com.garvozo.ignition.gateway.model;

import com.garvozo.ignition.gateway.datasource.DatasourceManager;
import com.garvozo.ignition.gateway.gan.GatewayAreaNetworkManager;
import com.garvozo.ignition.gateway.gan.sync.SyncManager;
import com.garvozo.ignition.gateway.history.HistoryManager;
import com.garvozo.ignition.gateway.licensing.LicenseManager;
import com.garvozo.ignition.gateway.localdb.LocalDBInterface;
import com.garvozo.ignition.gateway.localdb.SchemaUpdater;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceInterface;
import com.garvozo.ignition.gateway.redundancy.RedundancyManager;
import com.garvozo.ignition.gateway.sqltags.TagHistoryManager;
import com.garvozo.ignition.gateway.tags.model.GatewayTagManager;

// No getEdgeSystemProperties(): the module looks for it by reflection to switch on edge naming.
public interface GatewayContext {
    SystemPropertiesManager getSystemPropertiesManager();

    RedundancyManager getRedundancyManager();

    ExecutionManager getExecutionManager();

    LicenseManager getLicenseManager();

    HistoryManager getHistoryManager();

    TagHistoryManager getTagHistoryManager();

    DatasourceManager getDatasourceManager();

    GatewayTagManager getTagManager();

    ModuleManager getModuleManager();

    SchemaUpdater getSchemaUpdater();

    LocalDBInterface getLocalDBInterface();

    PersistenceInterface getPersistenceInterface();

    PersistenceInterface getLocalPersistenceInterface();

    GatewayAreaNetworkManager getGatewayAreaNetworkManager();

    SystemManager getSystemManager();

    SyncManager getSyncManager();
}
