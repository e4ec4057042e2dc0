// Stand-in for the gateway host: the TagHistoryService a gateway offers others, served by its own history providers.
package com.garvozo.ignition.gateway.sqltags.history.distributed;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.browsing.BrowseResults;
import com.garvozo.ignition.common.browsing.Result;
import com.garvozo.ignition.common.browsing.Results;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.history.Aggregate;
import com.garvozo.ignition.common.sqltags.history.annotations.Annotation;
import com.garvozo.ignition.common.sqltags.history.annotations.TypeFilter;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.common.util.TimelineSet;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.sqltags.TagHistoryManager;
import com.garvozo.ignition.gateway.sqltags.history.TagHistoryProvider;
import com.garvozo.ignition.gateway.sqltags.history.query.AggregateHistoryQueryExecutor;
import com.garvozo.ignition.gateway.sqltags.history.query.ColumnQueryDefinition;
import com.garvozo.ignition.gateway.sqltags.history.query.HistoryNode;
import com.garvozo.ignition.gateway.sqltags.history.query.HistoryQueryExecutor;
import com.garvozo.ignition.gateway.sqltags.history.query.QueryController;
import com.garvozo.ignition.gateway.sqltags.history.query.columns.ErrorHistoryColumn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/** Each path goes to the provider named by its "histprov" part; paths of unknown providers find nothing. */
public class GatewayTagHistoryService implements TagHistoryService {
    private static final String HISTPROV = "histprov";

    private final GatewayContext context;

    public GatewayTagHistoryService(GatewayContext context) {
        this.context = context;
    }

    private TagHistoryProvider provider(String name) {
        TagHistoryManager manager = context.getTagHistoryManager();
        return name == null || manager == null ? null : manager.getTagHistoryProvider(name);
    }

    private static <T> Map<String, List<T>> byProvider(List<T> items, Function<T, QualifiedPath> path) {
        Map<String, List<T>> groups = new LinkedHashMap<>();
        for (T item : items) {
            QualifiedPath p = path.apply(item);
            String prov = p == null ? null : p.getPathComponent(HISTPROV);
            groups.computeIfAbsent(prov, k -> new ArrayList<>()).add(item);
        }
        return groups;
    }

    @Override
    public BrowseResults browseHistoricalTags(QualifiedPath root, BrowseFilter filter) {
        TagHistoryProvider p = provider(root == null ? null : root.getPathComponent(HISTPROV));
        if (p == null) {
            return BrowseResults.of(new Results<>(QualityCode.Bad_NotFound));
        }
        return BrowseResults.of(p.browse(root, filter));
    }

    @Override
    public List<Aggregate> getAvailableAggregates(String provider) {
        TagHistoryProvider p = provider(provider);
        return p == null ? Collections.emptyList() : p.getAvailableAggregates();
    }

    @Override
    public TimelineSet queryDensity(List<QualifiedPath> paths, Date start, Date end, String queryId) throws Exception {
        TimelineSet result = new TimelineSet(new ArrayList<>());
        for (Map.Entry<String, List<QualifiedPath>> e : byProvider(paths, Function.identity()).entrySet()) {
            TagHistoryProvider p = provider(e.getKey());
            if (p != null) {
                result.merge(p.queryDensity(e.getValue(), start, end, queryId));
            }
        }
        return result;
    }

    @Override
    public List<Annotation> queryAnnotations(List<QualifiedPath> paths, Date start, Date end, TypeFilter filter,
                                             String queryId) throws Exception {
        List<Annotation> result = new ArrayList<>();
        for (Map.Entry<String, List<QualifiedPath>> e : byProvider(paths, Function.identity()).entrySet()) {
            TagHistoryProvider p = provider(e.getKey());
            if (p != null) {
                result.addAll(p.queryAnnotations(e.getValue(), start, end, filter, queryId));
            }
        }
        return result;
    }

    @Override
    public List<String> getHistoricalProviders() {
        TagHistoryManager manager = context.getTagHistoryManager();
        return manager == null ? Collections.emptyList() : new ArrayList<>(manager.getProviderNames());
    }

    @Override
    public HistoryQueryExecutor createQuery(List<ColumnQueryDefinition> columns, QueryController controller) {
        Map<String, List<ColumnQueryDefinition>> groups = byProvider(columns, ColumnQueryDefinition::getPath);
        if (groups.size() == 1) {
            TagHistoryProvider p = provider(groups.keySet().iterator().next());
            if (p != null) {
                return p.createQuery(columns, controller);
            }
        }
        // Several providers: one query each, read together, with the nodes back in the order of the columns.
        List<HistoryQueryExecutor> executors = new ArrayList<>();
        Map<ColumnQueryDefinition, HistoryNode> nodeOf = new IdentityHashMap<>();
        for (Map.Entry<String, List<ColumnQueryDefinition>> e : groups.entrySet()) {
            TagHistoryProvider p = provider(e.getKey());
            List<ColumnQueryDefinition> cols = e.getValue();
            if (p == null) {
                for (ColumnQueryDefinition c : cols) {
                    nodeOf.put(c, new ErrorHistoryColumn(c.getColumnName(), DataTypeClass.Float,
                        QualityCode.Bad_NotFound.derive("No history provider '" + e.getKey() + "'.")));
                }
                continue;
            }
            HistoryQueryExecutor exec = p.createQuery(cols, controller);
            executors.add(exec);
            List<? extends HistoryNode> nodes = exec.getColumnNodes();
            for (int i = 0; i < cols.size(); i++) {
                nodeOf.put(cols.get(i), nodes.get(i));
            }
        }
        List<HistoryNode> ordered = new ArrayList<>();
        for (ColumnQueryDefinition c : columns) {
            ordered.add(nodeOf.get(c));
        }
        return AggregateHistoryQueryExecutor.create(executors, ordered, () -> { });
    }
}
