// Stand-in for the gateway host: base of sinks that write into a datasource.
package com.garvozo.ignition.gateway.history.sf.sinks;

import com.garvozo.ignition.common.NamedValue;
import com.garvozo.ignition.gateway.datasource.Datasource;
import com.garvozo.ignition.gateway.datasource.SRConnection;
import com.garvozo.ignition.gateway.db.DBTranslator;
import com.garvozo.ignition.gateway.history.DataTransaction;
import com.garvozo.ignition.gateway.history.HistoricalData;
import com.garvozo.ignition.gateway.history.sf.DefaultDataSinkInfo;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.util.QueryCache;

import java.util.List;

/**
 * startup() marks the sink started and calls tryToInit(): when started and not initialized it calls initialize(),
 * which checks that the datasource exists and marks the sink initialized. uninitialize() clears that; shutdown()
 * calls it. isAccepting() = started, initialized and not faulted. storeData(data) opens one connection of the
 * datasource and hands each item of a transaction (or the data itself) to storeDataToDatasource.
 */
public abstract class AbstractDatasourceSink extends AbstractSink {
    private final GatewayContext context;
    private volatile String datasourceName;
    private volatile boolean initialized;
    private volatile QueryCache queryCache;

    public AbstractDatasourceSink(GatewayContext context, String datasourceName) {
        super(datasourceName);
        this.context = context;
        this.datasourceName = datasourceName;
    }

    public GatewayContext getContext() {
        return context;
    }

    public String getDatasourceName() {
        return datasourceName;
    }

    public void setDatasourceName(String datasourceName) {
        this.datasourceName = datasourceName;
        this.queryCache = null;
    }

    public Datasource getDatasource() {
        return context.getDatasourceManager().getDatasource(datasourceName);
    }

    public QueryCache getQueryCache() {
        QueryCache qc = queryCache;
        if (qc == null) {
            Datasource ds = getDatasource();
            DBTranslator t = ds == null ? null : ds.getTranslator();
            qc = new QueryCache(t == null ? null : t.getColumnQuoteChar());
            // Not kept while the datasource is missing, so its quoting is picked up once it exists.
            if (ds != null) {
                queryCache = qc;
            }
        }
        return qc;
    }

    protected boolean useBatching() {
        return true;
    }

    protected abstract String getDescriptionKey();

    @Override
    public void shutdown() {
        uninitialize();
        super.shutdown();
    }

    @Override
    protected boolean tryToInit() {
        if (isStarted() && !initialized) {
            try {
                initialize();
            } catch (RuntimeException e) {
                getLogger().warn(String.format("Could not initialize history sink '%s'.", getPipelineName()), e);
            }
        }
        return initialized;
    }

    @Override
    protected void initialize() {
        if (getDatasource() == null) {
            throw new IllegalStateException(String.format("Datasource '%s' does not exist.", datasourceName));
        }
        initialized = true;
    }

    protected void uninitialize() {
        initialized = false;
    }

    public boolean isInitialized() {
        return initialized;
    }

    @Override
    public boolean isAccepting() {
        return isStarted() && initialized && !isFaulted();
    }

    public void updateStatusProperties(List<NamedValue> properties) {
    }

    protected void storeToDatasource(Datasource ds, HistoricalData data) throws Exception {
        if (ds == null) {
            throw new IllegalStateException(String.format("Datasource '%s' is not available.", datasourceName));
        }
        try (SRConnection conn = ds.getConnection()) {
            if (data instanceof DataTransaction) {
                for (HistoricalData item : ((DataTransaction) data).getData()) {
                    storeDataToDatasource(conn, item);
                }
            } else {
                storeDataToDatasource(conn, data);
            }
        }
    }

    protected abstract void storeDataToDatasource(SRConnection conn, HistoricalData data) throws Exception;

    @Override
    public void storeData(HistoricalData data) throws Exception {
        storeToDatasource(getDatasource(), data);
    }

    @Override
    @SuppressWarnings("rawtypes")
    public List getInfo() {
        DefaultDataSinkInfo info = new DefaultDataSinkInfo();
        info.setDescriptionKey(getDescriptionKey());
        info.setIsAvailable(isAccepting());
        info.setIsStore(false);
        return List.of(info);
    }
}
