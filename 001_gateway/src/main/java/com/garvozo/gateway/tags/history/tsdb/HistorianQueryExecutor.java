package com.garvozo.gateway.tags.history.tsdb;

import com.garvozo.gateway.tags.history.util.RawTagValue;
import com.garvozo.gateway.tsdb.api.Historian;
import com.garvozo.gateway.tsdb.api.PathInfo;
import com.garvozo.gateway.tsdb.api.QueryResult;
import com.garvozo.gateway.tsdb.api.ResultDataPoint;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.history.InterpolationMode;
import com.garvozo.ignition.common.sqltags.history.TagHistoryQueryFlags;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.sqltags.history.query.ColumnQueryDefinition;
import com.garvozo.ignition.gateway.sqltags.history.query.DelegatingHistoryNode;
import com.garvozo.ignition.gateway.sqltags.history.query.HistoricalValue;
import com.garvozo.ignition.gateway.sqltags.history.query.HistoryNode;
import com.garvozo.ignition.gateway.sqltags.history.query.HistoryQueryExecutor;
import com.garvozo.ignition.gateway.sqltags.history.query.QueryController;
import com.garvozo.ignition.gateway.sqltags.history.query.columns.DefaultHistoryColumn;
import com.garvozo.ignition.gateway.sqltags.history.query.columns.ErrorHistoryColumn;
import com.garvozo.ignition.gateway.sqltags.history.query.columns.HistoryColumn;
import com.garvozo.ignition.gateway.sqltags.history.query.columns.ProcessedHistoryColumn;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.AggregationFunction;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.AggregationFunctionRegistry;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.Interpolator;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jetty.util.StringUtil;

/**
 * Streams points from a single historian QueryResult and routes each point, by its index, to the
 * column built for the path at that position.
 */
public class HistorianQueryExecutor implements HistoryQueryExecutor {

    private static final LoggerEx log = LoggerEx.newBuilder()
        .build("tags.history.query.HistorianQueryExecutor");

    private QueryResult queryResult;

    private Historian h;
    private List<ColumnQueryDefinition> paths;
    private QueryController controller;

    /**
     * There is one delegating node per definition, in the same order as paths. Their real columns
     * are only attached in startReading().
     */
    private List<DelegatingHistoryNode> nodes = new ArrayList<>();
    private ResultDataPoint nextPoint = null;

    public HistorianQueryExecutor(Historian historian, List<ColumnQueryDefinition> paths, QueryController controller) {
        this.h = historian;
        this.paths = paths;
        this.controller = controller;

        for (ColumnQueryDefinition def : paths) {
            nodes.add(new DelegatingHistoryNode(def.getColumnName()));
        }
    }

    public void initialize() {
        // no-op
    }

    @Override
    public List<? extends HistoryNode> getColumnNodes() {
        return nodes;
    }

    public int getEffectiveWindowSizeMS() {
        return -1;
    }

    /**
     * A "prov" component takes precedence over "drv". For "drv", everything up to the first colon
     * is removed: drv "default:MyHist" with tag "a/b" gives "[MyHist]a/b". With no provider, only
     * the tag path is used.
     */
    protected String standardizePath(QualifiedPath p) {
        String provider = null;
        if (p.hasPathComponent("prov")) {
            provider = p.getPathComponent("prov");
        } else if (p.hasPathComponent("drv")) {
            provider = p.getPathComponent("drv");
            if (!StringUtil.isBlank(provider) && provider.contains(":")) {
                provider = provider.substring(provider.indexOf(':') + 1);
            }
        }

        return String.format("%s%s", StringUtils.isBlank(provider) ? "" : "[" + provider + "]", p.getPathComponent("tag"));
    }

    public void startReading() {
        List<String> strPaths = paths.stream()
                .map(cqd -> standardizePath(cqd.getPath()))
                .collect(Collectors.toList());

        log.debugf("(id=%s) Initializing query for paths '%s'", controller.getQueryId(), strPaths);

        queryResult = h.query(strPaths, controller.getQueryStart(), controller.getQueryEnd(),
                TagHistoryQueryFlags.readSeedValues(controller.getQueryParameters()));

        // Path info is matched to definitions by position. A null result or a shorter path info
        // list gives the affected columns a Bad_NotFound error column instead of failing the
        // query.
        for (int i = 0; i < strPaths.size(); i++) {
            PathInfo pi = null;
            if (queryResult != null && queryResult.getPathInfo() != null && i < queryResult.getPathInfo().size()) {
                pi = queryResult.getPathInfo().get(i);
            }
            ColumnQueryDefinition def = paths.get(i);
            nodes.get(i).setDelegate(buildRealNode(pi, def));
        }
    }

    protected HistoryNode buildRealNode(PathInfo pi, ColumnQueryDefinition def) {
        HistoryNode node;

        if (pi == null) {
            node = new ErrorHistoryColumn(def.getColumnName(), DataTypeClass.Integer, QualityCode.Bad_NotFound);
        } else if (controller.getBlockSize() <= 0) {
            ProcessedHistoryColumn c = new ProcessedHistoryColumn(def.getColumnName(), true);
            c.setDataType(toDataTypeClass(pi.getDataType()));
            node = c;
        } else {
            DefaultHistoryColumn realCol = new DefaultHistoryColumn(def.getColumnName(), controller);
            AggregationFunction af = AggregationFunctionRegistry.get().getAggregate(def.getAggregate());

            DataTypeClass dtc = toDataTypeClass(pi.getDataType());
            // Query flag 8 forces the discrete interpolator regardless of the path's own
            // interpolation mode.
            boolean noInterp = controller.getQueryParameters().getQueryFlags().hasFlag(8);
            Interpolator intrp = (noInterp || pi.getInterpolationMode() == InterpolationMode.Discrete)
                    ? Interpolator.createDiscreteInterpolator()
                    : Interpolator.createAnalogInterpolator();

            realCol.setAggregationFunction(af);
            realCol.setInterpolator(intrp);
            // The column reports the aggregate's output type for the source class, which can
            // differ from the source type itself.
            realCol.setDataType(af.getDataType(dtc));
            node = realCol;
        }
        return node;
    }

    /**
     * Boolean is folded into Integer. Null and any type not listed fall back to Float.
     */
    protected DataTypeClass toDataTypeClass(DataType t) {
        if (t != null) {
            switch (t) {
                case Boolean:
                case Int1:
                case Int2:
                case Int4:
                case Int8:
                    return DataTypeClass.Integer;
                case Text:
                case String:
                    return DataTypeClass.String;
                case DataSet:
                    return DataTypeClass.DataSet;
                case DateTime:
                    return DataTypeClass.DateTime;
                default:
                    return DataTypeClass.Float;
            }
        }
        return DataTypeClass.Float;
    }

    public void endReading() {
        // The result is cancelled rather than drained, and nulling it makes repeated calls and
        // later hasMore() checks harmless.
        if (queryResult != null) {
            queryResult.cancel();
            queryResult = null;
        }
    }

    public boolean hasMore() {
        return queryResult != null && queryResult.hasNext();
    }

    protected void moveForward() {
        nextPoint = queryResult.next();
    }

    /**
     * This only peeks. The loaded point stays buffered so the following processData() consumes the
     * same point. A return of -1 means no more data.
     */
    public long nextTime() {
        if (nextPoint == null && hasMore()) {
            moveForward();
        }
        return nextPoint == null ? -1 : nextPoint.getTimestamp();
    }

    public long processData() {
        if (nextPoint == null && hasMore()) {
            moveForward();
        }

        ResultDataPoint p = nextPoint;
        // The buffer is cleared so each point is processed exactly once.
        nextPoint = null;

        if (p == null) {
            log.tracef("(id=%s) End of data reached.", controller.getQueryId());
            return -1;
        }

        log.tracef("(id=%s) Loaded data point: [ndx=%s, v=%s, q=%s, ts=%s]", controller.getQueryId(),
            p.index(), p.getValue(), p.getQuality(), new Date(p.getTimestamp()));

        ((HistoryColumn) nodes.get(p.index()).getDelegate()).process(historicalValue(p));
        return p.getTimestamp();
    }

    protected HistoricalValue historicalValue(ResultDataPoint data) {
        int dataQuality = data.getQuality();

        QualityCode qc = QualityCode.getQualityFor(dataQuality);
        // Every quality other than Good or Good_Provisional collapses to plain Bad, so the
        // specific bad or uncertain code is not passed on.
        if (qc.isNot(QualityCode.Good) && qc.isNot(QualityCode.Good_Provisional)) {
            qc = QualityCode.Bad;
        }

        // The value takes the column node's data type, which for aggregated columns is the
        // aggregate's output type.
        return new RawTagValue(data.index(), data.getValue(), qc, data.getTimestamp(), nodes.get(data.index()).getDataType());
    }

}
