/*
 * Hands out connections to one named gateway datasource and rewrites queries so that names between
 * '$' get the datasource's column quote character. The datasource and its translator are looked up
 * once, in the constructor, so the quoting is fixed from then on.
 */
package com.garvozo.gateway.tags.history.processing;

import com.garvozo.ignition.gateway.datasource.Datasource;
import com.garvozo.ignition.gateway.datasource.SRConnection;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.util.QueryCache;

import java.sql.SQLException;

/**
 * Connections to a datasource of the gateway, by name.
 */
public class GatewayContextConnectionProvider implements ConnectionProvider<SRConnection> {
    private final GatewayContext context;
    private final String datasource;
    private final QueryCache qCache;

    public GatewayContextConnectionProvider(GatewayContext context, String datasource) {
        this.context = context;
        this.datasource = datasource;
        Datasource ds = context.getDatasourceManager().getDatasource(datasource);
        // Without a datasource the columns stay unquoted, as in DatasourceTagLister.
        this.qCache = new QueryCache(ds == null || ds.getTranslator() == null ? null : ds.getTranslator().getColumnQuoteChar());
    }

    @Override
    public SRConnection getConnection() throws SQLException {
        // Each call asks the datasource manager for a connection, and the caller closes it.
        return context.getDatasourceManager().getConnection(datasource);
    }

    @Override
    public String prepareQuery(String query) {
        return qCache.getQuery(null, query);
    }
}
