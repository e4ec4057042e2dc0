/*
 * Reads stored tag history rows out of time-partitioned database tables and feeds them, as a
 * stream of values, into one history column per requested column definition. The constructor
 * creates a placeholder node per column. initialize resolves the historical system, loads tag info
 * for all requested paths and turns scan class execution records into a system downtime timeline.
 * primeRead needs the tag info and partition manager that initialize set; it builds the real
 * column delegates, chooses partitions, loads seed and post values and opens the first partition's
 * result set. readNextFromSource then walks rows across partitions, grouping preprocessed block
 * rows, and loadValue routes each value to the columns mapped to its tag path, inserting stale
 * points where the value stream crosses system downtime; the read cursor, current partition,
 * pushBack and lastValueTS are mutable state shared by these steps.
 */
package com.garvozo.gateway.tags.history.query;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.garvozo.gateway.tags.history.partitions.BasicDatasourcePartitionManager;
import com.garvozo.gateway.tags.history.partitions.Partition;
import com.garvozo.gateway.tags.history.processing.GatewayContextConnectionProvider;
import com.garvozo.gateway.tags.history.storage.HistoricalTagInfo;
import com.garvozo.gateway.tags.history.storage.TagHistoryTables;
import com.garvozo.gateway.tags.history.util.RawTagValue;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.datasource.DatabaseVendor;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.history.AggregationMode;
import com.garvozo.ignition.common.sqltags.history.InterpolationMode;
import com.garvozo.ignition.common.sqltags.history.TagHistoryQueryFlags;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;
import com.garvozo.ignition.common.util.Flags;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.Timeline;
import com.garvozo.ignition.common.util.TimelineList;
import com.garvozo.ignition.gateway.datasource.Datasource;
import com.garvozo.ignition.gateway.datasource.SRConnection;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.sqltags.history.query.AbstractHistoryLoader;
import com.garvozo.ignition.gateway.sqltags.history.query.BasicHistoricalValue;
import com.garvozo.ignition.gateway.sqltags.history.query.BlockMode;
import com.garvozo.ignition.gateway.sqltags.history.query.ColumnQueryDefinition;
import com.garvozo.ignition.gateway.sqltags.history.query.DelegatingHistoryNode;
import com.garvozo.ignition.gateway.sqltags.history.query.HistoricalValue;
import com.garvozo.ignition.gateway.sqltags.history.query.HistoricalValueGroup;
import com.garvozo.ignition.gateway.sqltags.history.query.HistoryNode;
import com.garvozo.ignition.gateway.sqltags.history.query.IdentifiedHistoricalValue;
import com.garvozo.ignition.gateway.sqltags.history.query.QueryController;
import com.garvozo.ignition.gateway.sqltags.history.query.columns.DefaultHistoryColumn;
import com.garvozo.ignition.gateway.sqltags.history.query.columns.ErrorHistoryColumn;
import com.garvozo.ignition.gateway.sqltags.history.query.columns.HistoryColumn;
import com.garvozo.ignition.gateway.sqltags.history.query.columns.ProcessedHistoryColumn;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.AggregationFunction;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.AggregationFunctionRegistry;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.Interpolator;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.ProcessedValue;
import com.garvozo.ignition.gateway.util.DBUtilities;
import com.garvozo.ignition.gateway.util.QueryCache;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;

/**
 * Values are keyed by an integer tag id; getTimestampFor hands the loader each value's own
 * timestamp for ordering.
 */
public class DatasourceQueryExecutor extends AbstractHistoryLoader<IdentifiedHistoricalValue<Integer>> {
    private final LoggerEx logger;
    private final GatewayContext context;

    // Initialized by query
    private HistoricalInfoMap infoMap;
    /**
     * Partitions overlapping the query range, read in list order by advancePartition; stays null
     * until primeRead fills it.
     */
    private List<Partition> partitionList = null;
    /**
     * Starts at -1 so that the first pre-increment in advancePartition selects index 0.
     */
    private int currentPartition = -1;
    /**
     * End time of the last partition that was read; the next partition's read starts no earlier
     * than this so overlapping partitions do not return the same rows twice.
     */
    private long lastPartitionTime = 0;
    /**
     * Window size in ms passed to the partition manager; 0 means no windowed query.
     */
    private long queryWindowSize = 0;
    /**
     * Created only after a valid system id is found in initialize; primeRead and the seed and post
     * reads use it.
     */
    private BasicDatasourcePartitionManager pMgr;
    private final DatasourceHistoryInterface dsInterface;
    private final QueryCache qCache;
    private final String datasource;
    private final DatabaseVendor vendor;

    /**
     * Decided from the query flags in initialize and read once in primeRead.
     */
    private boolean readSeed = false;
    /**
     * Periods with no scan class execution; an empty timeline (no SCE read) means
     * getPotentiallyStaleDatapoint never finds a segment and never emits stale points.
     */
    private Timeline systemDowntime;
    /**
     * Stays -1 unless SCE records are loaded, in which case it takes the fastest scan class rate.
     */
    private int effectiveRate = -1;
    /**
     * A row already read from the result set that belongs to the next value or group; while it is
     * set, the cursor must not be advanced or that row would be lost.
     */
    IdentifiedHistoricalValue<Integer> pushBack = null;
    /**
     * Partition whose result set is currently open; its block size decides whether rows carry a
     * value type column and are grouped.
     */
    Partition curPar = null;


    /**
     * Path key to column positions; a multimap because several columns can query the same path,
     * for example with different aggregates. Errored columns are never added, so no values are
     * routed to them.
     */
    private final Multimap<String, Integer> pathToPos = HashMultimap.create();
    /**
     * Filled in the constructor so getColumnNodes is valid before buildColumns sets each node's
     * delegate.
     */
    private final List<DelegatingHistoryNode> columns = new ArrayList<>();
    /**
     * Column definitions in the same order as the nodes in columns; index x in one matches index x
     * in the other.
     */
    List<ColumnQueryDefinition> colDefs;

    /**
     * When the datasource cannot be found, the query cache gets a null quote character and the
     * vendor falls back to GENERIC.
     */
    public DatasourceQueryExecutor(@Nonnull GatewayContext context, @Nonnull QueryController controller,
            @Nonnull List<ColumnQueryDefinition> colDefs, String datasource, @Nullable String gatewayName, String providerName) {
        super(controller);
        this.context = context;
        this.datasource = datasource;
        logger = LoggerEx.newBuilder().
                identObject(providerName).
                build("tags.history.query.dataloader.DB");

        Datasource ds = context.getDatasourceManager().getDatasource(datasource);
        this.qCache = new QueryCache(ds == null || ds.getTranslator() == null ? null : ds.getTranslator().getColumnQuoteChar());
        this.vendor = ds == null ? DatabaseVendor.GENERIC : ds.getVendor();

        dsInterface = new DatasourceHistoryInterface(new GatewayContextConnectionProvider(context, datasource),
                gatewayName, providerName, controller.getQueryId(), logger);

        this.colDefs = colDefs;

        // One placeholder node per definition, named after the column; the delegate is attached
        // later by buildColumns.
        for (ColumnQueryDefinition d : colDefs) {
            columns.add(new DelegatingHistoryNode(d.getColumnName()));
        }
    }

    protected LoggerEx getLogger() {
        return logger;
    }

    protected QueryCache getQueryCache() {
        return qCache;
    }

    @Override
    protected long getTimestampFor(IdentifiedHistoricalValue<Integer> value) {
        return value.getTimestamp();
    }

    /**
     * Column names are wrapped in $ markers and passed through the query cache, which was built
     * with the datasource's column quote character. The parameters are always the two timestamps
     * followed by one per tag id, the order advancePartition binds them in; for tagids=3 the new
     * syntax gives "t_stamp>=? AND t_stamp<=? AND tagid IN (?, ?, ?)". getValueFromRS reads the
     * selected columns by position, so their order here must not change.
     */
    protected String getReadQuery(int tagids, String partitionName, boolean includeVType) {
        StringBuilder query = new StringBuilder();
        query.append("SELECT $").append("tagid").append("$,");
        query.append("$").append("intvalue").append("$,$").append("floatvalue").append("$,$");
        query.append("stringvalue").append("$,$").append("datevalue").append("$,$");
        query.append("t_stamp").append("$,$").append("dataintegrity").append("$");

        if (includeVType) {
            query.append(",$").append("vtype").append("$");
        }

        query.append(" FROM ").append(partitionName).append(" WHERE ");
        // The OR form is used when the system property asks for it, or on Oracle with more than
        // 999 ids, where Oracle's limit of 1000 entries in an IN list applies.
        if (Boolean.getBoolean("ignition.taghistorian.useLegacyQuerySyntax") ||
                (vendor == DatabaseVendor.ORACLE && tagids > 999)) {
            // Use the old syntax.
            query.append("$").append("t_stamp").append("$>=? and $").append("t_stamp").append("$<=? and (");

            for (int i = 0; i < tagids; i++) {
                query.append("$").append("tagid").append("$=?");
                if (i < tagids - 1) {
                    query.append(" OR ");
                }
            }

            query.append(")");
        } else {
            // New syntax.
            query.append("$").append("t_stamp").append("$>=? AND $").append("t_stamp").append("$<=? AND ");
            query.append("$").append("tagid").append("$ IN ");

            StringJoiner joiner = new StringJoiner(", ", "(", ")");
            for (int i = 0; i < tagids; i++) {
                joiner.add("?");
            }
            query.append(joiner);
        }

        // Query flag 64 restricts the read to rows with data integrity 192
        if (getController().getQueryParameters().getQueryFlags().hasFlag(64)) {
            query.append(" AND $").append("dataintegrity").append("$=192");
        }

        // Rows come back by time, then tag, and for block partitions by vtype descending, which
        // keeps the rows of one tag at one timestamp adjacent for readPreProcessedSet.
        query.append(" ORDER BY ");

        query.append("$").append("t_stamp").append("$ ASC, $");
        query.append("tagid").append("$ ASC");

        if (includeVType) {
            query.append(",$").append("vtype").append("$ DESC");
        }

        return getQueryCache().getQuery(null, query.toString());
    }

    @Override
    public List<? extends HistoryNode> getColumnNodes() {
        return columns;
    }

    /**
     * The lookup key is lower-cased; paths that resolve to no position yield an empty collection.
     */
    protected Collection<Integer> getPathPositions(String path) {
        return pathToPos.get(path.toLowerCase());
    }

    /**
     * Resolves the id to its tag path through infoMap, so all ids registered under one path share
     * that path's columns.
     */
    protected Collection<Integer> getPathPositions(Integer tagId) {
        return getPathPositions(infoMap.getInfoForId(tagId).getTagPath());
    }

    protected Collection<HistoryNode> getColumns(String path) {
        List<HistoryNode> ret = new ArrayList<>();
        for (Integer pos : getPathPositions(path)) {
            ret.add(getColumnNodes().get(pos));
        }
        return ret;
    }

    /**
     * Merges the types of every id registered under one path: any Float gives Float, otherwise any
     * Integer gives Integer, otherwise String. For example Integer plus String gives Integer, and
     * DateTime plus DateTime gives String; a single entry keeps its own type and an empty list
     * gives Float.
     */
    protected DataTypeClass getDataTypeFor(String name, HistoricalInfoMap.TagInfoList info) {
        DataTypeClass type = null;

        for (HistoricalTagInfo ti : info) {
            DataTypeClass value = ti.getDType();
            if (type == null) {
                type = value;
                continue;
            } else if (type == DataTypeClass.Float || value == DataTypeClass.Float) {
                type = DataTypeClass.Float;
            } else if (type == DataTypeClass.Integer || value == DataTypeClass.Integer) {
                type = DataTypeClass.Integer;
            } else {
                type = DataTypeClass.String;
            }

            if (getLogger().isDebugEnabled()) {
                getLogger().debug(String.format("(id=%s) Multiple types registered for column '%s'. " +
                        "Data will be returned using type class '%s'",
                        getController().getQueryId(), name, value.name()));
            }
        }

        return type == null ? DataTypeClass.Float : type;
    }

    /**
     * Must run after initialize has loaded infoMap. A negative controller block size marks a raw
     * query, whose columns pass values through without aggregation.
     */
    protected void buildColumns() {
        // preload map
        boolean rawQuery = getController().getBlockSize() < 0;
        for (int x = 0; x < colDefs.size(); x++) {
            ColumnQueryDefinition column = colDefs.get(x);
            boolean errored = false;

            // if the column is for a path that resolve multiple ids, we just take the highest data type priority.
            String pathKey = pathToString(column.getPath());
            HistoricalInfoMap.TagInfoList tagInfo = infoMap.get(pathKey, false);
            Object col;
            // An unknown path produces an error column that reports Bad_NotFound instead of
            // failing the whole query.
            if (tagInfo == null) {
                col = new ErrorHistoryColumn(column.getColumnName(), DataTypeClass.Integer, QualityCode.Bad_NotFound);
                errored = true;
            } else if (rawQuery) {
                ProcessedHistoryColumn c = new ProcessedHistoryColumn(column.getColumnName(), true);
                c.setDataType(getDataTypeFor(column.getColumnName(), tagInfo));
                col = c;
            } else {
                AggregationFunction func = AggregationFunctionRegistry.get().getAggregate(column.getAggregate());
                if (func == null) {
                    getLogger().debugf("(id=%s) Aggregation function '%s' could not be found for column '%s'",
                            getController().getQueryId(), column.getAggregate(), column.getColumnName());
                    col = new ErrorHistoryColumn(column.getColumnName(), DataTypeClass.Integer, QualityCode.Bad_AggregateNotFound);
                    errored = true;
                } else {
                    DefaultHistoryColumn c = new DefaultHistoryColumn(column.getColumnName(), getController());
                    DataTypeClass dataType = getDataTypeFor(c.getName(), tagInfo);
                    // An aggregate that cannot handle the merged type is swapped for LastValue,
                    // and the column type then comes from whichever function is used.
                    if (!func.supportsDataType(dataType)) {
                        getLogger().debugf("(id=%s) Aggregation function '%s' is not valid for column '%s', " +
                                        "datatype '%s' - Will use latest value aggregate instead.",
                                getController().getQueryId(), column.getAggregate(), column.getColumnName(),
                                dataType);
                        func = AggregationFunctionRegistry.get().getAggregate(AggregationMode.LastValue);
                    }
                    c.setDataType(func.getDataType(dataType));
                    c.setAggregationFunction(func);
                    c.setInterpolator(createInterpolator(dataType, tagInfo.getInterpolationTimeline()));
                    col = c;
                }
            }

            // Only columns that built correctly get a position, so loadValue and the type lookups
            // never reach error columns.
            if (!errored) {
                pathToPos.put(pathKey, x);
            }

            // Attaches the real column behind the placeholder node created in the constructor.
            columns.get(x).setDelegate((HistoryNode) col);

            if (getLogger().isDebugEnabled()) {
                getLogger().debug(String.format("(id=%s) Tag info loaded for '%s'. Values: %s", getQueryId(),
                        pathKey, tagInfo == null ? "null" : tagInfo.toString()));
            }
        }
    }

    /**
     * Returns null until buildColumns has set the delegate at that position.
     */
    protected HistoryNode getNodeAt(int pos) {
        //noinspection ConstantConditions
        return ((DelegatingHistoryNode) getColumnNodes().get(pos)).getDelegate();
    }

    /**
     * Callers treat the null returned for non-column delegates as "skip this position".
     */
    protected HistoryColumn getColumnAt(int pos) {
        HistoryNode n = getNodeAt(pos);

        return n instanceof HistoryColumn ? (HistoryColumn) n : null;
    }

    /**
     * Non-numeric types, or no interpolation timeline, always interpolate discretely. If every
     * segment has the same mode that mode decides between discrete and analog; if any segment
     * differs, for example Linear then Discrete, the mixed interpolator picks per timestamp.
     */
    protected Interpolator createInterpolator(DataTypeClass dataType, TimelineList<InterpolationMode> timelineList) {
        if (timelineList == null || timelineList.size() == 0 || !dataType.isNumeric()) {
            return Interpolator.createDiscreteInterpolator();
        }

        Iterator<TimelineList.TimeSegment> seg = timelineList.getSegments().iterator();
        InterpolationMode mode = (InterpolationMode) seg.next().getValue();

        while (seg.hasNext()) {
            if (seg.next().getValue() != mode) {
                mode = null;
                break;
            }
        }

        if (mode == null) {
            return new MixedModeInterpolator(timelineList);
        } else if (mode == InterpolationMode.Discrete) {
            return Interpolator.createDiscreteInterpolator();
        } else {
            return Interpolator.createAnalogInterpolator();
        }
    }

    public int getEffectiveWindowSizeMS() {
        return effectiveRate;
    }

    /**
     * post=true takes the ids that need a value after the query end, otherwise the ids present at
     * the query start; grouping them by path lets one lookup per path cover all of that path's
     * ids.
     */
    protected Multimap<String, Integer> getSeedIdMap(boolean post) {
        Collection<Integer> ids = post ? infoMap.getIdsForPostQuery(getEndTime()) : infoMap.getIdsForTime(getStartTime(), 0);
        Multimap<String, Integer> ret = HashMultimap.create();
        for (Integer id: ids) {
            HistoricalTagInfo ti = infoMap.getInfoForId(id);
            ret.put(ti.getTagPath(), id);
        }
        return ret;
    }

    protected DataTypeClass getDataTypeForTag(Integer tagId) {
        return infoMap.getInfoForId(tagId).getDType();
    }

    /**
     * The type of the first column mapped to the tag's path; the path must have at least one built
     * column, or next() throws.
     */
    protected DataTypeClass getDataTypeForTagColumn(Integer tagId) {
        return getNodeAt(getPathPositions(tagId).iterator().next()).getDataType();
    }

    /**
     * Timestamp of the last value processed; shared by the stale-point check and the out-of-order
     * checks in loadValue.
     */
    long lastValueTS = 0;
    /**
     * Returns a Bad_Stale point when a downtime segment lies between the previous value and this
     * one. Example: query start 1000, lastValueTS 1500, segment starting at 1400: staleStart is
     * max(1400,1000)=1400, raised to 1501 because it is not after the last value; for valueTS
     * 2000, 1501 < 1999, so a stale point at 1501 is returned. With no segment staleStart is
     * Long.MAX_VALUE and nothing is made. An older value returns null and leaves lastValueTS
     * unchanged.
     */
    protected HistoricalValue getPotentiallyStaleDatapoint(long valueTS) {
        if (valueTS < lastValueTS) {
            return null;
        }

        HistoricalValue ret = null;

        // Only generate stale points for values within the query range.
        if (valueTS >= getController().getQueryStart()) {
            TimelineList.TimeSegment segment = systemDowntime.getSegment(lastValueTS, true);
            long staleStart = segment == null ? Long.MAX_VALUE : Math.max(segment.getStart(), getController().getQueryStart());

            if (staleStart <= lastValueTS) {
                staleStart = lastValueTS + 1; // There must be some time between the value and this point.
            }

            if (staleStart < valueTS - 1) {
                // If the segment start precedes the last value, that's fine. It just means there wasn't stale data recorded
                // between that point and the last value. It's also okay if the stale point ends up being the same timestamp as another point.
                ret = new BasicHistoricalValue(null, QualityCode.Bad_Stale, staleStart, DataTypeClass.Integer, 0);
            }
        }

        // Values before the query start still move lastValueTS forward, so the first in-range
        // value measures its gap from them.
        lastValueTS = valueTS;
        return ret;
    }

    /**
     * Returns the value's timestamp, or lastValueTS when a late post value is dropped.
     */
    @Override
    protected long loadValue(IdentifiedHistoricalValue<Integer> value) {
        long ts = value.getTimestamp();

        if (getLogger().isTraceEnabled()) {
            getLogger().trace(String.format("(id=%s) Loaded value %s", getController().getQueryId(), value));
        }

        // Good_Provisional values come from the real-time post read, stamped with the current
        // time, so no stale point is derived from the gap before them.
        if (!QualityCode.Good_Provisional.equals(value.getQuality())) {
            HistoricalValue staleData = getPotentiallyStaleDatapoint(ts);
            if (staleData != null) {
                if (getLogger().isTraceEnabled()) {
                    getLogger().trace(String.format("(id=%s) Generated stale datapoint for system downtime: %s",
                            getController().getQueryId(), staleData));
                }

                // The stale point goes to every built column, not only the columns of this value's
                // tag.
                for (int i = 0; i < columns.size(); i++) {
                    HistoryColumn c = getColumnAt(i);
                    if (c != null) {
                        c.process(staleData);
                    }
                }
            }
        }

        // A preprocessed group expands into its two to four points, each processed in turn for the
        // group's tag columns, and lastValueTS then jumps to the block's last millisecond.
        if (value instanceof PreprocessedHistoryGroup) {
            // Use quick-process values for initialized query columns.
            PreprocessedHistoryGroup phg = (PreprocessedHistoryGroup) value;
            for (IdentifiedHistoricalValue procVal : phg.getValuesToProcess()) {
                for (Integer pos : getPathPositions(value.getTagID())) {
                    HistoryColumn c = getColumnAt(pos);
                    if (c != null) {
                        c.process(procVal);
                    }
                }
            }
            lastValueTS = phg.getBlockEnd();
        } else {
            // An out-of-order value at or after the query end is a post value and is dropped; one
            // inside the range is only reported, and only when debug logging is on, then still
            // processed.
            if (ts < lastValueTS) {
                if (ts >= getController().getQueryEnd()) {
                    getLogger().debug(String.format("(id=%s) Received post value '%s' which will be ignored: represents " +
                            "time previous to already processed data.", getController().getQueryId(), value));
                    return lastValueTS;
                } else if (getLogger().isDebugEnabled()) {
                    getLogger().warn(String.format("(id=%s) The incoming datapoint has a timestamp previous to an already processed value. " +
                            "Value: %s, Timestamps: [%s/%s]", getController().getQueryId(), value, ts, lastValueTS));
                }
            }

            for (Integer pos : getPathPositions(value.getTagID())) {
                HistoryColumn c = getColumnAt(pos);
                if (c != null) {
                    c.process(value);
                }
            }
        }

        return ts;
    }

    /**
     * Any failure here marks the query errored and returns early, leaving infoMap or pMgr unset
     * for later steps.
     */
    @Override
    public void initialize() throws Exception {
        super.initialize();

        int retSize = getController().getQueryParameters().getReturnSize();
        BlockMode blockMode = BlockMode.getForReturnSize(retSize);

        // We will read the SCE table unless the query is raw or query flag 4 is set.
        Flags flags = getController().getQueryParameters().getQueryFlags();
        // Flag 4 skips the scan class execution read, so no downtime timeline and no stale points
        // are produced.
        boolean readSce = blockMode != BlockMode.Raw && !flags.hasFlag(4);
        // We will read seed values if either the user asks for them, or the query is not raw
        readSeed = flags.hasFlag(TagHistoryQueryFlags.READ_SEED) ||
                blockMode != BlockMode.Raw && !getController().getQueryParameters().getQueryFlags().hasFlag(TagHistoryQueryFlags.NO_SEED);
        // Query flag 32 disables seed values.
        if (flags.hasFlag(TagHistoryQueryFlags.NO_SEED_VALUES)) {
            readSeed = false;
        }

        // We won't have a block size at this point. It doesn't look like we need it.
        if (blockMode == BlockMode.Defined && !flags.hasFlag(128)) {
            queryWindowSize = (endTime - startTime) / retSize;
        } else {
            queryWindowSize = 0;
        }

        int systemId = dsInterface.getSystemId();

        // A negative id means the named historical system was not found in this datasource, so
        // there is nothing to query.
        if(systemId < 0) {
            LogUtil.logOncePerMinute(getLogger(), Level.ERROR, Level.DEBUG, String.format("%sNo information could be " +
                    "found for historical system '%s'. Please verify that the system is correctly storing data to the specified database ('%s').",
                    getLogger().isDebugEnabled() ? "(id=" + getQueryId() + ") " : "",
                    dsInterface.getSystemName(), datasource));
            setErrored(DataQuality.NOT_FOUND);
            return;
        }

        pMgr = new BasicDatasourcePartitionManager(context, getQueryId(), datasource, systemId);

        if (getLogger().isDebugEnabled()) {
            getLogger().debug(String.format("(id=%s) Initializing history loader. Data source: '%s' System: '%s'  " +
                    "Read seed values: '%s' Read SCE: '%s'", getQueryId(), datasource, dsInterface.getSystemName(),
                    Boolean.toString(readSeed), Boolean.toString(readSce)));
        }

        try {
            // A set, so a path used by several columns is loaded only once.
            Set<String> tagPaths = colDefs.stream().map(d -> pathToString(d.getPath())).collect(Collectors.toSet());

            infoMap = dsInterface.loadTagInfo(tagPaths, getStartTime(), getEndTime());

            if (infoMap.getLoadedCount() == 0) {
                LogUtil.logOncePerMinute(getLogger(), Level.ERROR, Level.DEBUG, String.format("%sNo historical tag information could be " +
                        "found for any of the specified paths. Check that paths are correct. Paths: %s",
                        getLogger().isDebugEnabled() ? "(id=" + getQueryId() + ") " : "",
                        tagPaths));
                setErrored(DataQuality.NOT_FOUND);
                return;
            }

            Timeline systemUptime = new Timeline();

            if (readSce) {
                // Read the scan classes
                IdentifiedHistoricalValue<Integer> first = getSeedValues() == null || getSeedValues().isEmpty() ?
                        null : getSeedValues().get(0);

                // While passing near every id is probably not necessary, so long as we don't do a ton of DB fetches
                // It is the only way to correctly make sure we catch any scanclass that records were altered for.
                Set<Integer> scanClassIdSet = infoMap.getScanClassIdSet();

                SCExecMap scMap = dsInterface.loadSCExecRecords(scanClassIdSet,
                        first == null ? getStartTime() : first.getTimestamp(), getEndTime());

                if (scMap != null) {
                    for (SCExecRecord sce : scMap.values()) {
                        sce.addToTimeline(systemUptime);
                    }

                    effectiveRate = scMap.getFastestRate();
                }

                // Uptime is built from the SCE records and inverted, so any time not covered by a
                // record counts as downtime.
                systemDowntime = systemUptime.invert();
            } else {
                systemDowntime = new Timeline();
            }

            if (getLogger().isDebugEnabled()) {
                getLogger().debug(String.format("(id=%s) System downtime timeline generated: %s",
                        getController().getQueryId(), systemDowntime));
            }
        } catch (Exception e) {
            getLogger().error(String.format("(id=%s) Error occurred while loading tag information.", getQueryId()), e);
            setErrored(DataQuality.TAG_EXEC_ERROR);
        }
    }

    /**
     * Reads the value column that matches the tag's stored type, then converts it to its column's
     * type when the two differ. Example: an Integer tag under a path whose merged type is Float
     * has its Long value coerced to Double. The quality comes from column 7 and the timestamp from
     * column 6.
     */
    protected RawTagValue getValueFromRS(ResultSet rs) throws Exception {
        RawTagValue ret = new RawTagValue();
        // tagid, intvalue, floatvalue, stringvalue, datevalue, t_stamp, dataintegrity
        int tagId = rs.getInt(1);
        DataTypeClass readType = getDataTypeForTag(tagId);
        DataTypeClass colType = getDataTypeForTagColumn(tagId);
        ret.setTagID(tagId);

        switch (readType) {
            case Integer:
                ret.setValue(rs.getLong(2));

                if (ret.getValue() == null) {
                    ret.setValue(0);
                }

                break;
            case Float:
                ret.setValue(rs.getDouble(3));

                if (ret.getValue() == null) {
                    ret.setValue(0.0d);
                }

                break;
            case String:
                ret.setValue(rs.getString(4));
                break;
            case DateTime:
                ret.setValue(rs.getTimestamp(5));
                break;
            default:
                ret.setValue(null);
                break;
        }

        if (readType != colType) {
            // When coercing to a numeric column type, a null value becomes 0 of that type instead
            // of being passed to the coercion.
            if (ret.getValue() == null && (colType == DataTypeClass.Integer || colType == DataTypeClass.Float)) {
                ret.setValue(colType == DataTypeClass.Integer ? (Object) 0 : 0d);
            } else {
                ret.setValue(TypeUtilities.coerceNullSafe(ret.getValue(), colType.getJavaType()));
            }
        }

        ret.setQuality(DataQuality.getQualityFor(rs.getInt(7)).getQualityCode());
        ret.setTimestamp(rs.getLong(6));

        // Column 8 exists only in queries built for block partitions, the same condition
        // getReadQuery used to add vtype.
        if (curPar != null && curPar.getBlockSize() > 0) {
            ret.setValueType(rs.getInt(8));
        }

        return ret;
    }

    /**
     * Same positional layout as getValueFromRS but zero-based, for the small datasets returned by
     * the seed and post queries. Returns null past the last row or when the tag id cannot be read,
     * which runSpecialValueQuery takes as "no value".
     */
    protected RawTagValue getValueFromDS(Dataset ds, int rowId) throws Exception {
        if (ds == null || rowId >= ds.getRowCount()) {
            return null;
        }

        RawTagValue ret = new RawTagValue();
        // tagid, intvalue, floatvalue, stringvalue, datevalue, t_stamp, dataintegrity
        Integer tagId = TypeUtilities.toInteger(ds.getValueAt(rowId, 0));

        if (tagId == null) {
            return null;
        }

        ret.setTagID(tagId);
        DataTypeClass readType = getDataTypeForTag(tagId);
        DataTypeClass colType = getDataTypeForTagColumn(tagId);

        switch (readType) {
            case Integer:
                ret.setValue(TypeUtilities.toLong(ds.getValueAt(rowId, 1)));
                break;
            case Float:
                ret.setValue(TypeUtilities.toDouble(ds.getValueAt(rowId, 2)));
                break;
            case String:
                ret.setValue(TypeUtilities.toString(ds.getValueAt(rowId, 3)));
                break;
            case DateTime:
                ret.setValue(ds.getValueAt(rowId, 4));
                break;
            default:
                ret.setValue(null);
                break;
        }


        // Unlike getValueFromRS, a null value is left to the null-safe coercion instead of being
        // replaced with 0.
        if (readType != colType) {
            ret.setValue(TypeUtilities.coerceNullSafe(ret.getValue(), colType.getJavaType()));
        }

        ret.setQuality(DataQuality.getQualityFor(TypeUtilities.toInteger(ds.getValueAt(rowId, 6))).getQualityCode());
        ret.setTimestamp(TypeUtilities.toLong(ds.getValueAt(rowId, 5)));

        return ret;
    }

    /**
     * Seeds are the last stored values for the ids active at the query start, searched in the
     * partitions the manager returns as older than that start.
     */
    protected List<RawTagValue> readSeedValues() throws Exception {
        long startTime = getStartTime();
        long opStart = System.currentTimeMillis();

        String readQuery = getQueryCache().getQuery("read_seed_vals", TagHistoryTables.TagValues.queryReadSeedValue());

        List<Partition> partitions = pMgr.getOlderPartitions(startTime, 0, 2);

        Multimap<String, Integer> toReadSet = getSeedIdMap(false);
        int expectedCnt = toReadSet.size();

        List<RawTagValue> retVal = runSpecialValueQuery(readQuery, startTime, partitions, toReadSet);

        if (getLogger().isDebugEnabled()) {
            getLogger().debug(String.format("(id=%s) Loaded %d of %d seed values in %s. Values: %s", getQueryId(),
                    retVal.size(), expectedCnt, FormatUtil.formatDurationSince(opStart), retVal));
        }

        return retVal;
    }

    /**
     * Post values are looked up only in the partition that holds the query end.
     * runSpecialValueQuery removes every path it found from toReadSet, so the paths still left
     * afterwards are those with no stored post value.
     */
    protected List<RawTagValue> readCompletionValues() throws Exception {
        long queryTime = getEndTime();
        long opStart = System.currentTimeMillis();

        Multimap<String, Integer> toReadSet = getSeedIdMap(true);
        String readQuery = getQueryCache().getQuery("read_post_vals", TagHistoryTables.TagValues.queryReadPostValue());

        Partition partition = pMgr.getPartition(queryTime, 0);

        int expectedCnt = toReadSet.size();
        List<RawTagValue> retVal = runSpecialValueQuery(readQuery, queryTime,
                partition == null ? null : Arrays.asList(partition), toReadSet);

        if (getLogger().isDebugEnabled()) {
            getLogger().debug(String.format("(id=%s) Loaded %d of %d post values in %s. Values: %s", getQueryId(),
                    retVal.size(), expectedCnt, FormatUtil.formatDurationSince(opStart), retVal));
        }

        // Read any post-values that were not found locally from real-time tag reader.
        if (!toReadSet.keySet().isEmpty()) {
            // The real-time read is used only when the history system is this gateway's own system
            // and a provider name is known; otherwise only stored values are returned.
            if (!TypeUtilities.equalsIgnoreCase(dsInterface.getSystemName(), context.getSystemPropertiesManager().getSystemName()) ||
                    StringUtils.isBlank(dsInterface.getProviderName())) {
                if (getLogger().isDebugEnabled()) {
                    getLogger().debug(String.format("(id=%s) Could not locate %d post-values for system='%s', provider='%s'",
                            getQueryId(), toReadSet.size(), dsInterface.getSystemName(), dsInterface.getProviderName()));
                }

                return retVal;
            }

            try {
                opStart = System.currentTimeMillis();
                int found = 0;

                Map<TagPath, Integer> tpIdMap = new HashMap<>();
                List<TagPath> tpToRead = new ArrayList<>();

                // Only the first id of each path is read in real time; the tag manager returns
                // values in the same order as tpToRead, which is how index i maps back to its id.
                for (String p : toReadSet.keySet()) {
                    TagPath tp = TagPathParser.parseSafe(dsInterface.getProviderName(), p);
                    Iterator<Integer> itr = toReadSet.get(p).iterator();

                    if (itr.hasNext()) {
                        tpIdMap.put(tp,  itr.next());
                        tpToRead.add(tp);
                    }
                }

                if (!tpToRead.isEmpty()) {
                    List<QualifiedValue> vals = context.getTagManager().readAsync(tpToRead, SecurityContext.systemContext()).get();

                    for (int i = 0; i < vals.size(); i++) {
                        Integer tagId = tpIdMap.get(tpToRead.get(i));
                        QualifiedValue qv = vals.get(i);
                        QualityCode q = qv.getQuality();
                        DataTypeClass c = getDataTypeForTagColumn(tagId);
                        Object v = TypeUtilities.coerce(qv.getValue(), c.getJavaType());

                        // Good real-time values are marked Good_Provisional with the current time,
                        // which tells loadValue not to build stale points before them.
                        if (q.isGood()) {
                            q = QualityCode.Good_Provisional;
                        }

                        retVal.add(new RawTagValue(tagId, v, q, System.currentTimeMillis(), c));
                        found++;
                    }
                }

                // We do not remove any found ids from the post-map.

                if (getLogger().isDebugEnabled()) {
                    getLogger().debug(String.format("(id=%s) Loaded %d realtime post-values in %s",
                            getQueryId(), found, FormatUtil.formatDurationSince(opStart)));
                }
            } catch (Exception e) {
                getLogger().error(String.format("(id=%s) Error executing real-time read for query post-bounding values.", getQueryId()), e);
            }
        }

        return retVal;

    }

    /**
     * Loads seed and post values, reading at most one row per tag path from the given partitions in order.
     *
     */
    protected List<RawTagValue> runSpecialValueQuery(String query, Long timeParam, List<Partition> partitions,
                                                     Multimap<String, Integer> toReadSet) throws Exception {
        List<RawTagValue> retVal = new ArrayList<>();
        SRConnection conn = null;
        boolean noSeed = false;

        Set<String> beenReadSet = new HashSet<>();

        // Empty partition lists or nothing to read return an empty list without opening a
        // connection.
        if (partitions == null || partitions.isEmpty() || toReadSet == null || toReadSet.isEmpty()) {
            return retVal;
        }

        try {
            conn = context.getDatasourceManager().getConnection(datasource);

            if (!partitions.isEmpty()) {
                for (int i = 0; i < partitions.size() && !toReadSet.isEmpty(); i++) {
                    Partition tempPart = partitions.get(i);
                    if (tempPart != null) {
                        // Partition flag 1 forbids seed queries; the break stops the search
                        // entirely, so later partitions in the list are not tried either.
                        noSeed = tempPart.getFlags().hasFlag(1);

                        if (getLogger().isDebugEnabled()) {
                            if (noSeed) {
                                getLogger().debug(String.format("(id=%s) The partition '%s' does not allow seed value queries.",
                                        getQueryId(), tempPart.getName()));
                            } else {
                                getLogger().debug(String.format("(id=%s) Running special value query against table: %s",
                                        getQueryId(), tempPart.getName()));
                            }
                        }

                        if (noSeed) {
                            break;
                        }

                        for (String key : toReadSet.keySet()) {
                            Collection<Integer> idSet = toReadSet.get(key);

                            // The query template takes the partition name and a placeholder list.
                            // Example: ids {5, 9} give ",?,?", trimmed to "?,?", with parameters
                            // [5, 9, timeParam]; at most one row is fetched per path.
                            Object[] paramVals = new Object[idSet.size() + 1]; // add one for the timestamp param
                            String paramList = StringUtils.repeat(",?", idSet.size());
                            String sQuery = String.format(query, tempPart.getName(), paramList.substring(1)); // skip the comma at the start

                            int j = 0;
                            for (Integer id : idSet) {
                                paramVals[j++] = id;
                            }
                            paramVals[j] = timeParam;

                            if (getLogger().isTraceEnabled()) {
                                getLogger().trace(String.format("(id=%s) Running seed value query: %s [%s]",
                                        getQueryId(), sQuery, Arrays.toString(paramVals)));
                            }

                            Dataset val = conn.runPrepLimitQuery(sQuery, 1, paramVals);
                            RawTagValue temp = getValueFromDS(val, 0);

                            if (temp != null) {
                                retVal.add(temp);
                                beenReadSet.add(key);
                            }
                        }

                        // Found paths are removed after the key loop, since changing the multimap
                        // while iterating its key set would throw a
                        // ConcurrentModificationException. Removing them changes the caller's map,
                        // so later partitions only search for paths still missing.
                        if (!beenReadSet.isEmpty()) {
                            // remove entries for positionals that did have a value
                            for (String k : beenReadSet) {
                                toReadSet.removeAll(k);
                            }
                            beenReadSet.clear();
                        }
                    }
                }
            }
        } finally {
            DBUtilities.close(conn, null);
        }

        // Sort the values by their own ordering.
        Collections.sort(retVal);
        return retVal;
    }

    /**
     * Connection, statement and result set for the main read; opened in primeRead, replaced per
     * partition by advancePartition and released by closeRead.
     */
    SRConnection valueConn = null;
    PreparedStatement valueStmt = null;
    ResultSet valueRS = null;

    /**
     * buildColumns runs first because the type lookups and the non-numeric check below need the
     * column delegates and path positions. Seed and post values are loaded before the main
     * connection opens; if no partition has rows, valueRS stays null and reads return nothing.
     */
    protected void primeRead() throws Exception {
        buildColumns();

        // Don't perform a windowed query for non-numeric columns.
        if (columns.stream().anyMatch(col -> !col.getDataType().isNumeric())) {
            queryWindowSize = 0L;
        }

        partitionList = pMgr.getPartitions(getStartTime(), getEndTime(), queryWindowSize);
        setSeedValues(readSeed ? readSeedValues() : null);
        setPostValues(readCompletionValues());

        valueConn = context.getDatasourceManager().getConnection(datasource);
        advancePartition();
    }

    /**
     * A failure closing the result set is ignored so that the statement and connection are still
     * closed; the fields are then cleared.
     */
    protected void closeRead() {
        try {
            valueRS.close();
        } catch (Exception e) {
        }

        DBUtilities.close(valueConn, valueStmt);

        valueRS = null;
        valueStmt = null;
        valueConn = null;
    }

    /**
     * Moves to the next partition that has rows for the query and returns true with the cursor on
     * its first row, or false when the list is exhausted. Example: query [0,1000] over partitions
     * [0,600] and [500,1200]: the first read covers [0,600] and sets lastPartitionTime to 600; the
     * second starts at max(500,0)=500, is raised to 600, and ends at min(1000,1200)=1000.
     */
    protected boolean advancePartition() throws Exception {
        while (partitionList != null && ++currentPartition < partitionList.size()) {
            curPar = partitionList.get(currentPartition);

            // Partitions ending at or before the end of one already read add nothing and are
            // skipped without a query.
            if (lastPartitionTime < curPar.getEnd()) {
                // The previous partition's statement is closed before a new one is prepared on the
                // same connection.
                DBUtilities.close(null, valueStmt);

                int param = 1;

                // Clamp the read to the partition and to the end of the previously read partition
                long start = getStartTime() < curPar.getStart() ? curPar.getStart() : getStartTime();

                if (lastPartitionTime > start) {
                    start = lastPartitionTime;
                }

                long end = getEndTime() > curPar.getEnd() ? curPar.getEnd() : getEndTime();

                long opStart = System.currentTimeMillis();
                // Set before the id check, so a partition skipped for having no ids still counts
                // as covered.
                lastPartitionTime = curPar.getEnd();

                Set<Integer> curIdSet = infoMap.getIdsForTime(start, end);

                if (curIdSet.isEmpty()) {
                    if (getLogger().isDebugEnabled()) {
                        getLogger().debug(String.format("(id=%s) Partition %s (masked to [%s,%s]) does not have any " +
                                "data for the current tag set. Will not be read.", getQueryId(), curPar.getName(),
                                new Date(start).toString(), new Date(end).toString()));
                    }
                    continue;
                }

                String sQuery = getReadQuery(curIdSet.size(), curPar.getName(), curPar.getBlockSize() > 0);
                valueStmt = valueConn.prepareStatement(sQuery);

                if (getLogger().isDebugEnabled()) {
                    getLogger().debug(String.format("(id=%s) Reading partition %s for %s of data [%s,%s], for %d tag ids",
                            getQueryId(), curPar.getName(), FormatUtil.formatDuration(end - start),
                            new Date(start).toString(), new Date(end).toString(), curIdSet.size()));
                }

                // Bind order matches getReadQuery: start, end, then one tag id per placeholder.
                valueStmt.setLong(param++, start);
                valueStmt.setLong(param++, end);

                for (Integer id : curIdSet) {
                    valueStmt.setInt(param++, id);
                }

                valueRS = valueStmt.executeQuery();

                if (getLogger().isDebugEnabled()) {
                    getLogger().debug(String.format("(id=%s) Partition read took %s.",
                            getQueryId(), FormatUtil.formatDurationSince(opStart)));
                }

                if (valueRS != null && valueRS.next()) {
                    return true;
                } else {
                    // An empty result set is dropped and the loop tries the next partition.
                    valueRS = null;
                }
            }
        }

        return false;
    }

    /**
     * Returns one value, or one grouped block value, from the current row, and null once all
     * partitions are exhausted. The cursor is moved on only when no pushed-back row is waiting;
     * when the current result set ends, the next partition is opened.
     */
    @Override
    protected IdentifiedHistoricalValue<Integer> readNextFromSource() throws Exception {
        IdentifiedHistoricalValue<Integer> ret = null;

        if (valueRS != null) {
            ret = usingPreProcessed() ? readPreProcessedSet() : readSingle();

            if (pushBack == null && !valueRS.next() && !advancePartition()) {
                valueRS = null;
            }
        }

        return ret;
    }

    protected boolean usingPreProcessed() {
        return curPar != null && curPar.getBlockSize() > 0;
    }

    /**
     * Groups consecutive rows of one tag into a block value, at most five rows, one per group
     * slot. A row for another tag, or one more than half a block after the previous row, is kept
     * in pushBack and starts the next call. Example: with a 60,000 ms block, a tag 7 row 40,000 ms
     * after the previous tag 7 row exceeds 30,000 ms and is pushed back.
     */
    protected IdentifiedHistoricalValue<Integer> readPreProcessedSet() throws Exception {
        IdentifiedHistoricalValue<Integer> ret = null;
        IdentifiedHistoricalValue<Integer> temp = null;
        IdentifiedHistoricalValue<Integer> lastVal = null;
        int cnt = 0;
        do {
            temp = pushBack != null ? pushBack : getValueFromRS(valueRS);
            if (getLogger().isTraceEnabled()) {
                getLogger().trace(String.format("(id=%s) Handling processed value: %s", getQueryId(), temp));
            }
            pushBack = null;

            if (lastVal != null &&
                    (!temp.getTagID().equals(lastVal.getTagID()) ||
                            temp.getTimestamp() - lastVal.getTimestamp() > curPar.getBlockSize() / 2)) {
                pushBack = temp;
            } else {
                ret = updatePreProcSet(ret, temp);
                cnt++;
            }
            lastVal = temp;
        } while (pushBack == null && cnt < 5 && valueRS.next());

        if (getLogger().isTraceEnabled()) {
            getLogger().trace(String.format("(id=%s) Returning processed value: %s", getQueryId(), ret));
        }

        return ret;
    }

    /**
     * The first row is returned as it is; a second row turns the pair into a group whose block
     * starts at the first row's timestamp.
     */
    protected IdentifiedHistoricalValue<Integer> updatePreProcSet(IdentifiedHistoricalValue<Integer> curVal, IdentifiedHistoricalValue<Integer> newVal) {
        if (curVal == null) {
            return newVal;
        }

        PreprocessedHistoryGroup grp;
        if (curVal instanceof PreprocessedHistoryGroup) {
            grp = (PreprocessedHistoryGroup) curVal;
        } else {
            grp = new PreprocessedHistoryGroup(curPar.getBlockSize(), curVal.getTimestamp());
            grp.addValue(curVal);
        }

        grp.addValue(newVal);
        return grp;
    }

    protected IdentifiedHistoricalValue<Integer> readSingle() throws Exception {
        IdentifiedHistoricalValue<Integer> ret = pushBack != null ? pushBack : getValueFromRS(valueRS);
        pushBack = null;

        return ret;
    }

    /**
     * One block of preprocessed rows for a single tag, with each row in a slot chosen by its flags
     * and re-stamped to the block start. As a value it reports the block start as its timestamp
     * and takes value, quality and type from the EXIT slot; without one the quality is Bad_Stale
     * and the type Float.
     */
    protected static class PreprocessedHistoryGroup implements HistoricalValueGroup<IdentifiedHistoricalValue<Integer>>, IdentifiedHistoricalValue<Integer> {
        /**
         * Slot indexes into values; getValuesToProcess and get both depend on this order.
         */
        protected static final int ENTRY = 0, EXIT = 1, AVG = 2, MIN = 3, MAX = 4;
        IdentifiedHistoricalValue<Integer>[] values = new IdentifiedHistoricalValue[5];

        long blockSizeMS;
        long blockStart;
        long blockEnd;

        public PreprocessedHistoryGroup(long blockSizeMS, long blockStart) {
            this.blockSizeMS = blockSizeMS;
            this.blockStart = blockStart;
            // The last millisecond inside the block; for a 60,000 ms block starting at 60,000 this
            // is 119,999.
            this.blockEnd = blockStart + (blockSizeMS - 1);
        }

        public long getBlockSizeMS() {
            return blockSizeMS;
        }

        public long getBlockStart() {
            return blockStart;
        }

        public long getBlockEnd() {
            return blockEnd;
        }

        @Override
        public Integer getTagID() {
            return values[ENTRY].getTagID();
        }

        /**
         * Builds a new value with the same id, value, quality, type and flags, leaving the
         * original untouched.
         */
        protected IdentifiedHistoricalValue<Integer> changeTimestamp(IdentifiedHistoricalValue<Integer> v, long timestamp) {
            RawTagValue adjusted = new RawTagValue(v.getTagID(), v.getValue(), v.getQuality(), timestamp, v.getDataType());
            adjusted.setFlags(v.getFlags());
            return adjusted;
        }

        /**
         * A row with no flags sets AVG on every call and fills ENTRY and EXIT only while they are
         * empty; flagged rows overwrite their slot. The tests run in order, so a row carrying both
         * 0x40 and 0x04 is stored only as the entry.
         */
        public void addValue(IdentifiedHistoricalValue<Integer> v) {
            if (v.getTimestamp() != blockStart) {
                v = changeTimestamp(v, blockStart);
            }

            // Flag bits: 0x40 entry, 0x04 exit, 0x01 min, 0x02 max
            int flags = v.getFlags();
            if (flags == 0) {
                values[AVG] = v;
                if (values[ENTRY] == null) values[ENTRY] = v;
                if (values[EXIT] == null) values[EXIT] = v;
            } else if ((flags & 0x40) > 0) {
                values[ENTRY] = v;
            } else if ((flags & 4) > 0) {
                values[EXIT] = v;
            } else if ((flags & 1) > 0) {
                values[MIN] = v;
            } else if ((flags & 2) > 0) {
                values[MAX] = v;
            }
        }

        /**
         * Expands the block into 2 to 4 points: the entry at the block start, any extremes at
         * start+1 and end-1, and the exit moved to the block end. Example: with both extremes and
         * bit 0x20 clear on the min, max is placed at start+1 and min at end-1; with the bit set
         * the order flips. With only a min, it takes start+1. ENTRY and EXIT are expected to be
         * filled.
         */
        public IdentifiedHistoricalValue<Integer>[] getValuesToProcess() {
            int size = 2;
            if (values[MIN] != null) {
                size++;
            }

            if (values[MAX] != null) {
                size++;
            }

            IdentifiedHistoricalValue<Integer>[] ret = new IdentifiedHistoricalValue[size];
            ret[0] = values[ENTRY];
            ret[size - 1] = changeTimestamp(values[EXIT], blockEnd);

            // Bit 0x20 on the min value decides the order of the min and max points
            if (size > 2) {
                IdentifiedHistoricalValue<Integer> v = (values[MAX] != null) &&
                        ((values[MIN] == null) || ((values[MIN].getFlags() & 0x20) <= 0)) ?
                        values[MAX] : values[MIN];
                ret[1] = changeTimestamp(v, blockStart + 1);
            }

            // Reached only when both MIN and MAX are present, so reading the min's flags is safe
            // here.
            if (size > 3) {
                IdentifiedHistoricalValue<Integer> v = ((values[MIN].getFlags() & 0x20) > 0) ?
                        values[MAX] : values[MIN];
                ret[2] = changeTimestamp(v, blockEnd - 1);
            }

            return ret;
        }

        protected boolean hasAvg() {
            return values[EXIT] != null;
        }

        /**
         * Returns the EXIT slot; the group's value and quality are taken from it.
         */
        public IdentifiedHistoricalValue<Integer> getAvg() {
            return values[EXIT];
        }

        @Override
        public Object getValue() {
            return hasAvg() ? getAvg().getValue() : null;
        }

        @Override
        public QualityCode getQuality() {
            return hasAvg() ? getAvg().getQuality() : QualityCode.Bad_Stale;
        }

        @Override
        public long getTimestamp() {
            return getBlockStart();
        }

        @Override
        public DataTypeClass getDataType() {
            return hasAvg() ? getAvg().getDataType() : DataTypeClass.Float;
        }

        /**
         * A group as a whole reports no flags.
         */
        @Override
        public int getFlags() {
            return 0;
        }

        /**
         * Compares by timestamp. Equal timestamps give 0 only for equal values, otherwise -1.
         *
         * @return -1,0,1
         */
        @Override
        public int compareTo(HistoricalValue o) {
            if (o == null) {
                return 1;
            }

            long dT = this.getTimestamp() - o.getTimestamp();

            if (dT == 0) {
                return this.equals(o) ? 0 : -1;
            } else if (dT < 0) {
                return -1;
            } else {
                return 1;
            }
        }

        /**
         * Number of filled slots, between 0 and 5.
         */
        public int length() {
            int size = 0;
            for (int i = 0; i < values.length; i++) {
                if (values[i] != null) size++;
            }
            return size;
        }

        /**
         * Indexes only filled slots, in slot order. Example: with ENTRY, AVG and MAX filled,
         * get(1) is AVG, get(2) is MAX and get(3) is null.
         */
        @Override
        public IdentifiedHistoricalValue<Integer> get(int ndx) {
            int cnt = ndx;

            for (int i = 0; i < 5; i++) {
                if (values[i] != null) {
                    if (cnt == 0) {
                        return values[i];
                    }
                    cnt--;
                }
            }

            return null;
        }

        @Override
        public String toString() {
            return String.format("ProcessedHistoryGroup[%s->%s, values: %s]", blockStart, blockEnd, Arrays.toString(values));
        }
    }

    /**
     * Chooses linear or discrete interpolation per timestamp from the tag's interpolation mode
     * timeline, for paths whose segments use different modes.
     */
    protected static class MixedModeInterpolator extends Interpolator {
        TimelineList<InterpolationMode> modeTL;

        public MixedModeInterpolator(TimelineList<InterpolationMode> modeTimeline) {
            this.modeTL = modeTimeline;
        }

        protected boolean needsDoubles() {
            return true;
        }

        /**
         * Timestamps with no mode in the timeline, or a Discrete mode, are interpolated
         * discretely.
         */
        private boolean useAnalog(long timestamp) {
            InterpolationMode mode = modeTL == null ? null : modeTL.get(timestamp);
            return (mode != null && mode != InterpolationMode.Discrete);
        }

        protected ProcessedValue interpolate(long timestamp) {
            return useAnalog(timestamp) ? interpolateLinear(timestamp) : interpolateDiscrete(timestamp);
        }
    }
}
