/*
 * Finds the annotations on a set of tag paths within a time range. The paths are keyed in lower
 * case and turned, through the history interface, into every tag id they had within the range; the
 * annotations of those ids are then read in one query. Each row becomes an Annotation carrying the
 * caller's own path, and rows without a storage id get one written back on the same connection.
 */
package com.garvozo.gateway.tags.history.query;

import com.garvozo.gateway.tags.history.processing.GatewayContextConnectionProvider;
import com.garvozo.gateway.tags.history.storage.TagHistoryTables;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.sqltags.history.annotations.Annotation;
import com.garvozo.ignition.common.sqltags.history.annotations.TypeFilter;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.datasource.SRConnection;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.util.DBUtilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Reads the annotations of one system and provider from sqlth_annotations: those whose range overlaps the query's,
 * for every entry that each path has had in sqlth_te.
 */
public class DatasourceAnnotationQuery {
    private final GatewayContextConnectionProvider cp;
    private final DatasourceHistoryInterface dsInterface;
    private final String queryId;
    private final LoggerEx log;

    public DatasourceAnnotationQuery(GatewayContext context, String datasourceName, String system, String provider, String queryId) {
        this.cp = new GatewayContextConnectionProvider(context, datasourceName);
        this.queryId = queryId;
        this.log = LoggerEx.newBuilder().identObject(datasourceName).build("tags.history.annotation.query");
        this.dsInterface = new DatasourceHistoryInterface(cp, system, provider, queryId, log);
    }

    /**
     * Appends the annotations found to out, each with the caller's path for its tag.
     */
    public void execute(List<Annotation> out, Collection<QualifiedPath> paths, Date start, Date end, TypeFilter filter) throws Exception {
        Map<String, QualifiedPath> byKey = new HashMap<>();
        for (QualifiedPath p : paths) {
            // Keys are lower-cased to match the history interface's keys, so two paths that differ
            // only in case collapse into one, and the later one is kept.
            byKey.put(p.getPathComponent("tag").toLowerCase(), p);
        }
        HistoricalInfoMap info = dsInterface.loadTagInfo(byKey.keySet(), start.getTime(), end.getTime());
        Map<Integer, QualifiedPath> idToPath = new HashMap<>();
        byKey.forEach((key, path) -> {
            // A path can have several ids, one per sqlth_te entry it had, and each id maps back to
            // that path. A key with no entries gives null and is skipped.
            Set<Integer> ids = info.getIdSet(key);
            if (ids != null) {
                ids.forEach(id -> idToPath.put(id, path));
            }
        });
        // With no ids there is nothing to look up, and the select would have no id placeholders.
        if (idToPath.isEmpty()) {
            log.debugf("(id=%s) No tag ids found for paths: %s", queryId, paths);
            return;
        }

        SRConnection conn = null;
        try {
            conn = cp.getConnection();
            // Parameters follow the select built for this many ids: the ids first, then the range
            // end, then the range start.
            List<Object> params = new ArrayList<>(idToPath.keySet());
            params.add(end.getTime());
            params.add(start.getTime());
            Dataset ds = conn.runPrepQuery(cp.prepareQuery(TagHistoryTables.Annotations.getSelectQuery(idToPath.size())),
                    params.toArray());
            for (int i = 0; i < ds.getRowCount(); i++) {
                // Columns read: 0 row id, 1 annotation id, 2 tag id, 3 type, 4 start, 5 end, 6
                // data.
                String annotationId = TypeUtilities.toString(ds.getValueAt(i, 1));
                if (annotationId == null) {
                    // Rows without an annotation id get one, written back so later updates and deletes find them.
                    annotationId = UUID.randomUUID().toString();
                    conn.runPrepUpdate(cp.prepareQuery(TagHistoryTables.Annotations.getSetIdQuery()), annotationId,
                            TypeUtilities.toInteger(ds.getValueAt(i, 0)));
                }
                // The end is kept boxed so that a null end column gives the annotation a null end
                // date.
                Long rangeEnd = TypeUtilities.toLong(ds.getValueAt(i, 5));
                out.add(Annotation.newBuilder()
                        .storageId(annotationId)
                        .path(idToPath.get(TypeUtilities.toInteger(ds.getValueAt(i, 2))))
                        .type(TypeUtilities.toString(ds.getValueAt(i, 3)))
                        .start(new Date(TypeUtilities.toLong(ds.getValueAt(i, 4))))
                        .end(rangeEnd == null ? null : new Date(rangeEnd))
                        .data(TypeUtilities.toString(ds.getValueAt(i, 6)))
                        .build());
            }
        } finally {
            // Closing in finally releases the connection even when a row fails to convert; rows
            // already added to out stay there.
            DBUtilities.close(conn);
        }
    }
}
