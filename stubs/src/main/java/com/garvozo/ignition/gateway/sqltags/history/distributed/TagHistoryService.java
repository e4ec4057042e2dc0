// Stand-in for the gateway host: the tag history a gateway offers other gateways, from its own providers.
package com.garvozo.ignition.gateway.sqltags.history.distributed;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.browsing.BrowseResults;
import com.garvozo.ignition.common.sqltags.history.Aggregate;
import com.garvozo.ignition.common.sqltags.history.annotations.Annotation;
import com.garvozo.ignition.common.sqltags.history.annotations.TypeFilter;
import com.garvozo.ignition.common.util.TimelineSet;
import com.garvozo.ignition.gateway.sqltags.history.query.ColumnQueryDefinition;
import com.garvozo.ignition.gateway.sqltags.history.query.HistoryQueryExecutor;
import com.garvozo.ignition.gateway.sqltags.history.query.QueryController;

import java.util.Date;
import java.util.List;

// Paths name the provider in their "histprov" part.
public interface TagHistoryService {
    BrowseResults browseHistoricalTags(QualifiedPath root, BrowseFilter filter);

    List<Aggregate> getAvailableAggregates(String provider);

    TimelineSet queryDensity(List<QualifiedPath> paths, Date start, Date end, String queryId) throws Exception;

    List<Annotation> queryAnnotations(List<QualifiedPath> paths, Date start, Date end, TypeFilter filter,
                                      String queryId) throws Exception;

    List<String> getHistoricalProviders();

    /** A query over the columns, run by this gateway's providers; its nodes are in the order of the columns. */
    HistoryQueryExecutor createQuery(List<ColumnQueryDefinition> columns, QueryController controller);
}
