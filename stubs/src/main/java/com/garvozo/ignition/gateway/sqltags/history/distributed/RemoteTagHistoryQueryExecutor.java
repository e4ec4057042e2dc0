// Stand-in for the gateway host: a query run on another gateway through its TagHistoryService, read here.
package com.garvozo.ignition.gateway.sqltags.history.distributed;

import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.sqltags.history.query.ColumnQueryDefinition;
import com.garvozo.ignition.gateway.sqltags.history.query.DelegatingHistoryNode;
import com.garvozo.ignition.gateway.sqltags.history.query.HistoryNode;
import com.garvozo.ignition.gateway.sqltags.history.query.HistoryQueryExecutor;
import com.garvozo.ignition.gateway.sqltags.history.query.QueryController;
import com.garvozo.ignition.gateway.sqltags.history.query.columns.ErrorHistoryColumn;
import com.garvozo.metro.api.services.Service;

import java.util.ArrayList;
import java.util.List;

/**
 * The column nodes exist from the start; initialize() creates the query on the remote gateway and points each
 * node at the remote column of the same position. If the remote service is not available, or the remote query
 * cannot be created, every column reports the error and the query has no data.
 */
public class RemoteTagHistoryQueryExecutor implements HistoryQueryExecutor {
    private final Service<TagHistoryService> service;
    private final List<ColumnQueryDefinition> columns;
    private final QueryController controller;
    private final LoggerEx logger;
    private final List<DelegatingHistoryNode> nodes = new ArrayList<>();
    private HistoryQueryExecutor remote;

    public RemoteTagHistoryQueryExecutor(Service<TagHistoryService> service, List<ColumnQueryDefinition> columns,
                                         QueryController controller, LoggerEx logger) {
        this.service = service;
        this.columns = columns;
        this.controller = controller;
        this.logger = logger;
        for (ColumnQueryDefinition c : columns) {
            nodes.add(new DelegatingHistoryNode(c.getColumnName()));
        }
    }

    @Override
    public void initialize() throws Exception {
        TagHistoryService svc = service == null ? null : service.get();
        if (svc == null) {
            fail(QualityCode.Bad_NotConnected.derive("The remote tag history service is not available."));
            return;
        }
        try {
            remote = svc.createQuery(columns, controller);
            List<? extends HistoryNode> remoteNodes = remote.getColumnNodes();
            if (remoteNodes.size() != nodes.size()) {
                throw new IllegalStateException(String.format("The remote query has %d columns, %d were asked for.",
                    remoteNodes.size(), nodes.size()));
            }
            for (int i = 0; i < nodes.size(); i++) {
                nodes.get(i).setDelegate(remoteNodes.get(i));
            }
            remote.initialize();
        } catch (Exception e) {
            logger.error("Error creating the remote history query.", e);
            remote = null;
            fail(QualityCode.Error_Exception.derive(String.valueOf(e.getMessage())));
        }
    }

    private void fail(QualityCode quality) {
        for (DelegatingHistoryNode n : nodes) {
            n.setDelegate(new ErrorHistoryColumn(n.getName(), DataTypeClass.Float, quality));
        }
    }

    @Override
    public List<? extends HistoryNode> getColumnNodes() {
        return nodes;
    }

    @Override
    public int getEffectiveWindowSizeMS() {
        return remote == null ? 0 : remote.getEffectiveWindowSizeMS();
    }

    @Override
    public void startReading() throws Exception {
        if (remote != null) {
            remote.startReading();
        }
    }

    @Override
    public void endReading() {
        if (remote != null) {
            remote.endReading();
        }
    }

    @Override
    public boolean hasMore() {
        return remote != null && remote.hasMore();
    }

    @Override
    public long nextTime() {
        return remote == null ? -1 : remote.nextTime();
    }

    @Override
    public long processData() throws Exception {
        return remote == null ? -1 : remote.processData();
    }
}
