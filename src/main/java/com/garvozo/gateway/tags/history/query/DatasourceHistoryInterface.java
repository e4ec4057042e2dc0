/*
 * Reads the stored-tag metadata for one system, and optionally one provider, from a history
 * datasource for the query side. getDetails loads the system's sqlth_drv rows once and caches
 * them. getSystemId and getProviderRowIds read that cache, and loadTagInfo uses the provider row
 * ids to fetch sqlth_te entries for a set of paths, in batches of at most MAX_IN paths.
 * loadDataHistogram chains loadTagInfo and loadSCExecRecords to build a timeline of where data may
 * lie, clipped to the requested range. Each load opens its own connection and closes it in a
 * finally block.
 */
package com.garvozo.gateway.tags.history.query;

import com.garvozo.gateway.tags.history.processing.ConnectionProvider;
import com.garvozo.gateway.tags.history.storage.HistoricalTagInfo;
import com.garvozo.gateway.tags.history.storage.SystemProviderDetails;
import com.garvozo.gateway.tags.history.storage.TagHistoryTables;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.sqltags.history.InterpolationMode;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.Timeline;
import com.garvozo.ignition.common.util.TimelineList;
import com.garvozo.ignition.common.util.TimelineSet;
import com.garvozo.ignition.gateway.datasource.SRConnection;
import com.garvozo.ignition.gateway.util.DBUtilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

/**
 * Reads what a query needs to know about the stored tags of one system and provider: the system id, the tag entries of
 * sqlth_te, the scan class executions, and the density of the data.
 */
public class DatasourceHistoryInterface {
    /**
     * Largest IN list of one statement.
     */
    private static final int MAX_IN = 1000;

    private final ConnectionProvider<SRConnection> cp;
    private final String systemName;
    private final String providerName;
    private final String queryId;
    private final LoggerEx log;
    /**
     * Stays null until a getDetails call completes; after that it holds the loaded rows, even an
     * empty set for a null system name.
     */
    private SystemProviderDetails details = null;

    public DatasourceHistoryInterface(ConnectionProvider<SRConnection> cp, @Nullable String gatewayName, String providerName,
                                      String queryId, LoggerEx log) {
        this.cp = cp;
        this.systemName = gatewayName;
        this.providerName = providerName;
        this.queryId = queryId;
        this.log = log;
    }

    public String getSystemName() {
        return systemName;
    }

    public String getProviderName() {
        return providerName;
    }

    /**
     * The sqlth_drv rows of the system, loaded once.
     */
    protected SystemProviderDetails getDetails() throws Exception {
        if (details == null) {
            SystemProviderDetails loaded = new SystemProviderDetails(systemName);
            // A null system name skips the query, so the details stay empty and getSystemId
            // reports -1.
            if (systemName != null) {
                SRConnection conn = null;
                try {
                    conn = cp.getConnection();
                    // The name is lower-cased to match the lower($name$)=? condition; column 0 is
                    // the row id and column 2 the provider name.
                    Dataset ds = conn.runPrepQuery(cp.prepareQuery(TagHistoryTables.Drivers.queryProvidersForSystem_v2()),
                            systemName.toLowerCase());
                    for (int i = 0; i < ds.getRowCount(); i++) {
                        loaded.addProvider(TypeUtilities.toInteger(ds.getValueAt(i, 0)), TypeUtilities.toString(ds.getValueAt(i, 2)));
                    }
                } finally {
                    DBUtilities.close(conn);
                }
            }
            // Assigned only after the query succeeds, so a thrown exception leaves details null
            // and the next call queries again.
            details = loaded;
        }
        return details;
    }

    /**
     * The system id, as the storing side finds it; below 0 when the system is not stored in this datasource.
     */
    public int getSystemId() throws Exception {
        return getDetails().getSystemId();
    }

    /**
     * The sqlth_drv ids whose tags the query reads: all of the system's rows when no provider is named.
     */
    protected List<Integer> getProviderRowIds() throws Exception {
        SystemProviderDetails d = getDetails();
        // With no provider named, every row of the system is used, including the system row
        // itself.
        if (StringUtils.isBlank(providerName)) {
            return new ArrayList<>(d.getProviderIds());
        }
        int id = d.getProviderId(providerName);
        // An unknown provider yields -1 from getProviderId, which becomes an empty list so
        // loadTagInfo returns an empty map without querying.
        return id < 0 ? Collections.emptyList() : Collections.singletonList(id);
    }

    /**
     * Every entry of each path, whatever its time, keyed by the caller's lower-cased path.
     */
    public HistoricalInfoMap loadTagInfo(Set<String> pathKeys, long start, long end) throws Exception {
        HistoricalInfoMap map = new HistoricalInfoMap();
        List<Integer> provIds = getProviderRowIds();
        if (provIds.isEmpty() || pathKeys.isEmpty()) {
            return map;
        }
        // Maps each lower-cased path back to the caller's spelling; keys differing only in case
        // collapse to one, and the later-iterated spelling wins.
        Map<String, String> keys = new HashMap<>();
        for (String k : pathKeys) {
            keys.put(k.toLowerCase(), k);
        }
        List<String> paths = new ArrayList<>(keys.keySet());
        SRConnection conn = null;
        try {
            conn = cp.getConnection();
            // Paths go in batches of MAX_IN, so 2500 paths run three queries covering 0-999,
            // 1000-1999 and 2000-2499.
            for (int from = 0; from < paths.size(); from += MAX_IN) {
                List<String> chunk = paths.subList(from, Math.min(paths.size(), from + MAX_IN));
                // Every batch repeats the provider ids first and then its paths, matching the
                // marker order of queryTagInfoForPaths.
                List<Object> params = new ArrayList<>(provIds);
                params.addAll(chunk);
                Dataset ds = conn.runPrepQuery(cp.prepareQuery(TagHistoryTables.TagRecord.queryTagInfoForPaths(provIds.size(), chunk.size())),
                        params.toArray());
                for (int i = 0; i < ds.getRowCount(); i++) {
                    // The stored path is lower-cased to find the caller's key; the SQL filters on
                    // lower(tagpath) against these same keys.
                    String key = keys.get(TypeUtilities.toString(ds.getValueAt(i, 1)).toLowerCase());
                    HistoricalTagInfo info = new HistoricalTagInfo();
                    info.setId(TypeUtilities.toInteger(ds.getValueAt(i, 0)));
                    info.setTagPath(key);
                    info.setDType(DataTypeClass.getTypeForValue(TypeUtilities.toInteger(ds.getValueAt(i, 2))));
                    info.setScId(TypeUtilities.toInteger(ds.getValueAt(i, 3)));
                    info.setQueryMode(InterpolationMode.getTypeForValue(TypeUtilities.toInteger(ds.getValueAt(i, 4))));
                    info.setCreatedTime(TypeUtilities.toLong(ds.getValueAt(i, 5)));
                    info.setProviderId(TypeUtilities.toInteger(ds.getValueAt(i, 6)));
                    // An open entry (retired NULL) reads as 0.
                    info.setRetiredTime(TypeUtilities.toLong(ds.getValueAt(i, 7)));
                    map.get(key, true).add(info);
                }
            }
        } finally {
            DBUtilities.close(conn);
        }
        if (log.isDebugEnabled()) {
            log.debugf("(id=%s) Loaded %d tag entries for %d paths.", queryId, map.getLoadedCount(), pathKeys.size());
        }
        return map;
    }

    /**
     * The scan class executions overlapping [start, end], in time order per scan class; null when there are none.
     */
    public SCExecMap loadSCExecRecords(Set<Integer> scIds, long start, long end) throws Exception {
        // Null or empty input gives null rather than an empty map, so callers must check for null,
        // as loadDataHistogram does.
        if (scIds == null || scIds.isEmpty()) {
            return null;
        }
        SCExecMap map = new SCExecMap();
        List<Integer> ids = new ArrayList<>(scIds);
        SRConnection conn = null;
        try {
            conn = cp.getConnection();
            for (int from = 0; from < ids.size(); from += MAX_IN) {
                List<Object> params = new ArrayList<>(ids.subList(from, Math.min(ids.size(), from + MAX_IN)));
                String query = cp.prepareQuery(TagHistoryTables.ScanclassExecutions.queryRead(params.size()));
                // The range is bound after the ids; queryRead keeps executions with end >= start
                // and start <= end, so an execution 50-120 overlaps a range 100-200.
                params.add(start);
                params.add(end);
                Dataset ds = conn.runPrepQuery(query, params.toArray());
                for (int i = 0; i < ds.getRowCount(); i++) {
                    // Rows arrive ordered by scan class id and then start time, and each id sits
                    // in only one batch, so each record receives its executions in time order.
                    map.computeIfAbsent(TypeUtilities.toInteger(ds.getValueAt(i, 0)), k -> new SCExecRecord())
                       .addRecord(TypeUtilities.toLong(ds.getValueAt(i, 1)), TypeUtilities.toLong(ds.getValueAt(i, 2)),
                               TypeUtilities.toInteger(ds.getValueAt(i, 3)));
                }
            }
        } finally {
            DBUtilities.close(conn);
        }
        // An empty result is reported as null, the same as having no ids.
        return map.isEmpty() ? null : map;
    }

    /**
     * Where data of the paths may lie within [start, end]: the scan class executions of their tags, or, without any,
     * the lifetimes of their entries.
     */
    public TimelineSet loadDataHistogram(Collection<String> lowerTagPaths, long start, long end) throws Exception {
        // Set.copyOf drops duplicate paths and throws on a null element.
        HistoricalInfoMap info = loadTagInfo(Set.copyOf(lowerTagPaths), start, end);
        Timeline timeline = new Timeline();
        // Entry lifetimes are used only when no scan class execution is found at all; any
        // execution replaces them entirely.
        SCExecMap sce = loadSCExecRecords(info.getScanClassIdSet(), start, end);
        if (sce != null) {
            for (SCExecRecord r : sce.values()) {
                r.addToTimeline(timeline);
            }
        } else {
            for (Map.Entry<String, HistoricalInfoMap.TagInfoList> e : info.entrySet()) {
                for (HistoricalTagInfo ti : e.getValue()) {
                    // An open entry stores 0 as its retired time, so it runs to the range end;
                    // created 500 with end 1000 gives segment 500-1000.
                    timeline.addSegment(ti.getCreatedTime(), ti.getRetiredTime() == 0 ? end : ti.getRetiredTime());
                }
            }
        }
        Timeline clipped = new Timeline();
        for (TimelineList.TimeSegment seg : timeline.getSegments()) {
            // Each segment is cut to [start, end]; with range 100-200, segment 50-300 becomes
            // 100-200, while 250-400 gives s=250, e=200 and is dropped, as are zero-length
            // segments.
            long s = Math.max(seg.getStart(), start), e = Math.min(seg.getEnd(), end);
            if (s < e) {
                clipped.addSegment(s, e);
            }
        }
        // The single clipped timeline is returned as a one-element set.
        return new TimelineSet(Collections.singletonList(clipped));
    }
}
