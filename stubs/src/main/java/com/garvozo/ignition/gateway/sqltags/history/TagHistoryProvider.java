// Stand-in for the gateway host: a tag history provider (one running history profile).
package com.garvozo.ignition.gateway.sqltags.history;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.browsing.Result;
import com.garvozo.ignition.common.browsing.Results;
import com.garvozo.ignition.common.sqltags.history.Aggregate;
import com.garvozo.ignition.common.sqltags.history.annotations.Annotation;
import com.garvozo.ignition.common.sqltags.history.annotations.TypeFilter;
import com.garvozo.ignition.common.util.TimelineSet;
import com.garvozo.ignition.gateway.model.ProfileStatus;
import com.garvozo.ignition.gateway.sqltags.history.query.ColumnQueryDefinition;
import com.garvozo.ignition.gateway.sqltags.history.query.HistoryQueryExecutor;
import com.garvozo.ignition.gateway.sqltags.history.query.QueryController;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.AggregationFunctionRegistry;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public interface TagHistoryProvider {
    String getName();

    ProfileStatus getStatus();

    void startup();

    void shutdown();

    TagHistoryProviderInformation getStatusInformation();

    Results<Result> browse(QualifiedPath root, BrowseFilter filter);

    HistoryQueryExecutor createQuery(List<ColumnQueryDefinition> columns, QueryController controller);

    TimelineSet queryDensity(List<QualifiedPath> paths, Date start, Date end, String queryId) throws Exception;

    /** By default a provider offers every aggregate registered with the host. */
    default List<Aggregate> getAvailableAggregates() {
        return AggregationFunctionRegistry.get().getAvailableAggregates();
    }

    default List<Annotation> queryAnnotations(List<QualifiedPath> paths, Date start, Date end, TypeFilter filter,
                                              String queryId) throws Exception {
        return new ArrayList<>();
    }
}
