// Stand-in for the gateway host: a GatewayContext holding one settable instance of each manager.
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

public class BasicGatewayContext implements GatewayContext {
    private volatile SystemPropertiesManager systemPropertiesManager;
    private volatile RedundancyManager redundancyManager;
    private volatile ExecutionManager executionManager;
    private volatile LicenseManager licenseManager;
    private volatile HistoryManager historyManager;
    private volatile TagHistoryManager tagHistoryManager;
    private volatile DatasourceManager datasourceManager;
    private volatile GatewayTagManager tagManager;
    private volatile ModuleManager moduleManager;
    private volatile SchemaUpdater schemaUpdater;
    private volatile LocalDBInterface localDBInterface;
    private volatile PersistenceInterface persistenceInterface;
    private volatile PersistenceInterface localPersistenceInterface;
    private volatile GatewayAreaNetworkManager gatewayAreaNetworkManager;
    private volatile SystemManager systemManager;
    private volatile SyncManager syncManager;

    @Override
    public SystemPropertiesManager getSystemPropertiesManager() {
        return systemPropertiesManager;
    }

    public void setSystemPropertiesManager(SystemPropertiesManager systemPropertiesManager) {
        this.systemPropertiesManager = systemPropertiesManager;
    }

    @Override
    public RedundancyManager getRedundancyManager() {
        return redundancyManager;
    }

    public void setRedundancyManager(RedundancyManager redundancyManager) {
        this.redundancyManager = redundancyManager;
    }

    @Override
    public ExecutionManager getExecutionManager() {
        return executionManager;
    }

    public void setExecutionManager(ExecutionManager executionManager) {
        this.executionManager = executionManager;
    }

    @Override
    public LicenseManager getLicenseManager() {
        return licenseManager;
    }

    public void setLicenseManager(LicenseManager licenseManager) {
        this.licenseManager = licenseManager;
    }

    @Override
    public HistoryManager getHistoryManager() {
        return historyManager;
    }

    public void setHistoryManager(HistoryManager historyManager) {
        this.historyManager = historyManager;
    }

    @Override
    public TagHistoryManager getTagHistoryManager() {
        return tagHistoryManager;
    }

    public void setTagHistoryManager(TagHistoryManager tagHistoryManager) {
        this.tagHistoryManager = tagHistoryManager;
    }

    @Override
    public DatasourceManager getDatasourceManager() {
        return datasourceManager;
    }

    public void setDatasourceManager(DatasourceManager datasourceManager) {
        this.datasourceManager = datasourceManager;
    }

    @Override
    public GatewayTagManager getTagManager() {
        return tagManager;
    }

    public void setTagManager(GatewayTagManager tagManager) {
        this.tagManager = tagManager;
    }

    @Override
    public ModuleManager getModuleManager() {
        return moduleManager;
    }

    public void setModuleManager(ModuleManager moduleManager) {
        this.moduleManager = moduleManager;
    }

    @Override
    public SchemaUpdater getSchemaUpdater() {
        return schemaUpdater;
    }

    public void setSchemaUpdater(SchemaUpdater schemaUpdater) {
        this.schemaUpdater = schemaUpdater;
    }

    @Override
    public LocalDBInterface getLocalDBInterface() {
        return localDBInterface;
    }

    public void setLocalDBInterface(LocalDBInterface localDBInterface) {
        this.localDBInterface = localDBInterface;
    }

    @Override
    public PersistenceInterface getPersistenceInterface() {
        return persistenceInterface;
    }

    public void setPersistenceInterface(PersistenceInterface persistenceInterface) {
        this.persistenceInterface = persistenceInterface;
    }

    @Override
    public PersistenceInterface getLocalPersistenceInterface() {
        return localPersistenceInterface;
    }

    public void setLocalPersistenceInterface(PersistenceInterface localPersistenceInterface) {
        this.localPersistenceInterface = localPersistenceInterface;
    }

    @Override
    public GatewayAreaNetworkManager getGatewayAreaNetworkManager() {
        return gatewayAreaNetworkManager;
    }

    public void setGatewayAreaNetworkManager(GatewayAreaNetworkManager gatewayAreaNetworkManager) {
        this.gatewayAreaNetworkManager = gatewayAreaNetworkManager;
    }

    @Override
    public SystemManager getSystemManager() {
        return systemManager;
    }

    public void setSystemManager(SystemManager systemManager) {
        this.systemManager = systemManager;
    }

    @Override
    public SyncManager getSyncManager() {
        return syncManager;
    }

    public void setSyncManager(SyncManager syncManager) {
        this.syncManager = syncManager;
    }
}
