// Stand-in for the gateway host: one gateway on a data folder, with its managers, loading one module hook.
package com.garvozo.ignition.gateway;

import com.garvozo.ignition.gateway.datasource.DatasourceManager;
import com.garvozo.ignition.gateway.datasource.records.DatasourceRecord;
import com.garvozo.ignition.gateway.gan.GatewayAreaNetworkManager;
import com.garvozo.ignition.gateway.gan.sync.SyncManager;
import com.garvozo.ignition.gateway.history.HistoryManager;
import com.garvozo.ignition.gateway.licensing.UnlicensedLicenseManager;
import com.garvozo.ignition.gateway.localdb.persistence.IRecordListener;
import com.garvozo.ignition.gateway.localdb.persistence.SQLitePersistenceInterface;
import com.garvozo.ignition.gateway.model.AbstractGatewayModuleHook;
import com.garvozo.ignition.gateway.model.BasicExecutionManager;
import com.garvozo.ignition.gateway.model.BasicGatewayContext;
import com.garvozo.ignition.gateway.model.BasicModuleManager;
import com.garvozo.ignition.gateway.model.BasicSystemManager;
import com.garvozo.ignition.gateway.model.BasicSystemPropertiesManager;
import com.garvozo.ignition.gateway.redundancy.StandaloneRedundancyManager;
import com.garvozo.ignition.gateway.sqltags.TagHistoryManager;
import com.garvozo.ignition.gateway.tags.model.BasicTagManager;
import com.garvozo.ignition.gateway.web.models.KeyValue;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import simpleorm.dataset.SQuery;

public class StandInGateway implements AutoCloseable {
    private final BasicGatewayContext context = new BasicGatewayContext();
    private final SQLitePersistenceInterface persistence;
    private final AbstractGatewayModuleHook hook;
    private final DatasourceFollower datasources = new DatasourceFollower();

    /**
     * Builds the gateway, registers the hook under the module id, runs its setup and startup, then starts the
     * history providers of the stored profiles.
     */
    public StandInGateway(File dataDir, String name, String moduleId, AbstractGatewayModuleHook hook) throws Exception {
        this.hook = hook;
        dataDir.mkdirs();
        // Each new instance replaces the static context and close() leaves it set, so with several
        // gateways in one process IgnitionGateway.get() returns the one built last, whereas a host
        // process runs a single gateway.
        IgnitionGateway.set(context);
        persistence = new SQLitePersistenceInterface(new File(dataDir, "config.idb"));
        context.setPersistenceInterface(persistence);
        context.setLocalPersistenceInterface(persistence);
        context.setLocalDBInterface(persistence);
        context.setSchemaUpdater(persistence);
        context.setSystemManager(new BasicSystemManager(dataDir));
        context.setSystemPropertiesManager(new BasicSystemPropertiesManager(name));
        context.setExecutionManager(new BasicExecutionManager());
        context.setLicenseManager(new UnlicensedLicenseManager());
        context.setRedundancyManager(new StandaloneRedundancyManager());
        BasicModuleManager modules = new BasicModuleManager();
        modules.registerModule(moduleId, hook);
        context.setModuleManager(modules);
        context.setHistoryManager(new HistoryManager());
        context.setDatasourceManager(new DatasourceManager());
        context.setTagHistoryManager(new TagHistoryManager(context));
        context.setTagManager(new BasicTagManager(context));
        context.setSyncManager(new SyncManager());
        context.setGatewayAreaNetworkManager(new GatewayAreaNetworkManager(context, name));

        for (DatasourceRecord r : persistence.query(new SQuery<>(DatasourceRecord.META))) {
            datasources.recordAdded(r);
        }
        DatasourceRecord.META.addRecordListener(datasources);

        hook.setup(context);
        hook.startup(context.getLicenseManager().getLicenseState(moduleId));
        context.getTagHistoryManager().startup();
    }

    public BasicGatewayContext getContext() {
        return context;
    }

    @Override
    public void close() throws Exception {
        context.getTagHistoryManager().shutdown();
        hook.shutdown();
        DatasourceRecord.META.removeRecordListener(datasources);
        ((BasicTagManager) context.getTagManager()).shutdown();
        context.getSyncManager().shutdown();
        context.getGatewayAreaNetworkManager().shutdown();
        ((BasicExecutionManager) context.getExecutionManager()).shutdown();
        persistence.close();
    }

    /**
     * The gateway's datasources follow the datasource records.
     */
    private class DatasourceFollower implements IRecordListener<DatasourceRecord> {
        private final Map<Long, String> names = new ConcurrentHashMap<>();

        @Override
        public void recordAdded(DatasourceRecord record) {
            context.getDatasourceManager().addDatasource(record);
            names.put(record.getId(), record.getName());
        }

        @Override
        public void recordUpdated(DatasourceRecord record) {
            String old = names.put(record.getId(), record.getName());
            if (old != null) {
                context.getDatasourceManager().removeDatasource(old);
            }
            context.getDatasourceManager().addDatasource(record);
        }

        @Override
        public void recordDeleted(KeyValue key) {
            String old = names.remove(key.getAsLong());
            if (old != null) {
                context.getDatasourceManager().removeDatasource(old);
            }
        }
    }
}
