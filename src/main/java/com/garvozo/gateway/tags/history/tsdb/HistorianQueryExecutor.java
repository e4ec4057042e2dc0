/*
 * Bridges a tag history query to a Historian by turning each requested column into a
 * "[provider]tagpath" string and running one historian query over all of them. The constructor
 * creates one placeholder node per column, in the same order as the paths. startReading runs the
 * query and gives each placeholder a concrete column, built from the path info at the same
 * position. The reading loop then pulls points one at a time through nextTime and processData, and
 * each point's index routes it to its column. Until startReading runs, and after endReading,
 * queryResult is null, so hasMore reports false.
 */
package com.garvozo.gateway.tags.history.tsdb;

import com.garvozo.gateway.tags.history.util.RawTagValue;
import com.garvozo.gateway.tsdb.api.Historian;
import com.garvozo.gateway.tsdb.api.PathInfo;
import com.garvozo.gateway.tsdb.api.QueryResult;
import com.garvozo.gateway.tsdb.api.ResultDataPoint;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.history.AggregationMode;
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
 * An Implementation of HistoryQueryExecutor which delegates handling to a historian.
 */
public class HistorianQueryExecutor implements HistoryQueryExecutor {

    private static final LoggerEx log = LoggerEx.newBuilder().build("tags.history.query.HistorianQueryExecutor");

    /**
     * Set by startReading and cleared by endReading; null means no query is open.
     */
    private QueryResult queryResult;
    private Historian historian;
    private List<ColumnQueryDefinition> paths;
    private QueryController controller;

    /**
     * Index i here, index i of paths, the i-th path info and a data point's index all refer to the
     * same column, so this list must stay in the constructor's order.
     */
    private List<DelegatingHistoryNode> nodes = new ArrayList<>();
    /**
     * One-point lookahead shared by nextTime and processData; only processData empties it, so
     * peeking at a timestamp never consumes a point.
     */
    private ResultDataPoint nextPoint = null;


    public HistorianQueryExecutor(Historian historian, List<ColumnQueryDefinition> paths, QueryController controller) {
        this.historian = historian;
        this.paths = paths;
        this.controller = controller;

        for (ColumnQueryDefinition def : paths) {
            nodes.add(new DelegatingHistoryNode(def.getColumnName()));
        }
    }


    @Override
    public void initialize() {
    }


    @Override
    public List<? extends HistoryNode> getColumnNodes() {
        return nodes;
    }


    @Override
    public int getEffectiveWindowSizeMS() {
        // tell the channels to use the default windowing period specified by the caller
        return -1;
    }


    /**
     * Standardize the path so that everything is formated like [provider]tagpath.
     *
     * @param p the fully qualified path for a tag
     * @return the path in the standardized format
     */
    protected String standardizePath(QualifiedPath p) {
        // A prov component "default" with tag "a/b" gives "[default]a/b". Without prov, a drv
        // component is used instead. With no provider, or a blank one, only the tag path is
        // returned, without brackets.
        String provider = null;
        if (p.hasPathComponent("prov")) {
            provider = p.getPathComponent("prov");
        }
        else if (p.hasPathComponent("drv")) {
            provider = p.getPathComponent("drv");
            // Keeps only the text after the first colon, so "gw:prov1" becomes "prov1" and "x:y:z"
            // becomes "y:z".
            if (!StringUtil.isBlank(provider) && provider.contains(":")) {
                provider = provider.substring(provider.indexOf(':') + 1);
            }
        }

        return String.format("%s%s", StringUtils.isBlank(provider) ? "" : "[" + provider + "]", p.getPathComponent("tag"));
    }


    @Override
    public void startReading() {

        List<String> strPaths = paths.stream().map(cqd -> standardizePath(cqd.getPath())).collect(Collectors.toList());

        log.debugf("(id=%s) Initializing query for paths '%s'", controller.getQueryId(), strPaths);
        // The seed-value setting comes from the caller's query parameters. A null result is
        // tolerated below and simply yields error columns and no data.
        queryResult = historian.query(strPaths, controller.getQueryStart(), controller.getQueryEnd(), TagHistoryQueryFlags.readSeedValues(controller.getQueryParameters()));

        for (int i = 0; i < strPaths.size(); i++) {
            PathInfo pi = null;
            // A null result, a missing path info list or a list shorter than the paths leaves pi
            // null, so only that column becomes an error column instead of the whole query
            // failing.
            if (queryResult != null && queryResult.getPathInfo() != null && i < queryResult.getPathInfo().size()) {
                pi = queryResult.getPathInfo().get(i);
            }

            ColumnQueryDefinition def = paths.get(i);
            nodes.get(i).setDelegate(buildRealNode(pi, def));
        }
    }


    protected HistoryNode buildRealNode(PathInfo pi, ColumnQueryDefinition def) {
        HistoryNode node;
        // Columns the historian knows nothing about report Bad_NotFound quality with an integer
        // type.
        if (pi == null) {
            node = new ErrorHistoryColumn(def.getColumnName(), DataTypeClass.Integer, QualityCode.Bad_NotFound);
        } else {
            // A non-positive block size asks for raw values, so the column gets no aggregate or
            // interpolator. Otherwise values are aggregated per block.
            if (controller.getBlockSize() <= 0) {
                ProcessedHistoryColumn c = new ProcessedHistoryColumn(def.getColumnName(), true);
                c.setDataType(toDataTypeClass(pi.getDataType()));
                node = c;
            }
            else {
                DefaultHistoryColumn realCol = new DefaultHistoryColumn(def.getColumnName(), controller);
                AggregationFunction af = AggregationFunctionRegistry.get().getAggregate(def.getAggregate());
                DataTypeClass dtc = toDataTypeClass(pi.getDataType());
                // query flag 8 turns off interpolation
                boolean noInterp = controller.getQueryParameters().getQueryFlags().hasFlag(8);

                // Discrete interpolation is chosen either because the caller disabled
                // interpolation or because the tag itself is stored as discrete; analog is used
                // only when neither holds.
                Interpolator intrp = (noInterp || pi.getInterpolationMode() == InterpolationMode.Discrete) ?
                        Interpolator.createDiscreteInterpolator() :
                        Interpolator.createAnalogInterpolator();

                // If the requested aggregate rejects the column's type class, for example a String
                // column, the column falls back to the last-value aggregate rather than failing.
                if (!af.supportsDataType(dtc)) {
                    log.debugf("(id=%s) Aggregation function '%s' is not valid for column '%s', datatype '%s' - Will use latest value aggregate instead.",
                            controller.getQueryId(), def.getAggregate(), def.getColumnName(), dtc);
                    af = AggregationFunctionRegistry.get().getAggregate(AggregationMode.LastValue);
                }

                realCol.setAggregationFunction(af);
                realCol.setInterpolator(intrp);
                // The column reports the aggregate's output type for the input class, which can
                // differ from the tag's own type class.
                realCol.setDataType(af.getDataType(dtc));

                node = realCol;
            }
        }

        return node;
    }


    /**
     * Boolean and all integer widths map to Integer, Text and String map to String, and null or
     * any type not listed falls back to Float.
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


    @Override
    public void endReading() {
        if (queryResult != null) {
            // Cancelling releases the historian-side result; nulling it makes hasMore false from
            // then on.
            queryResult.cancel();
            queryResult = null;
        }
    }


    @Override
    public boolean hasMore() {
        return queryResult != null && queryResult.hasNext();
    }


    /**
     * Sets {@link #nextPoint} to contain the next {@link ResultDataPoint} from {@link #queryResult}.
     */
    protected void moveForward() {
        // Precondition: queryResult is non-null and has a next point; both callers check hasMore
        // first.
        nextPoint = queryResult.next();
    }


    @Override
    public long nextTime() {
        // Repeated calls return the same timestamp until processData takes the point; -1 signals
        // the end of data.
        if (nextPoint == null && hasMore()) {
            moveForward();
        }
        return nextPoint == null ? -1 : nextPoint.getTimestamp();
    }

    /**
     * This takes the data point retrieved, creates a HistoricalValue from it, and passes that HistoricalValue
     * off to the DelegatingHistoryNode so it can report the value in its history column.
     *
     * @return the timestamp of the point processed.  Returns -1 if there are no more results.
     */
    @Override
    public long processData() {
        if (nextPoint == null && hasMore()) {
            moveForward();
        }

        // The buffer is cleared before the point is handled, so each point is processed exactly
        // once. The point's index selects the placeholder whose delegate receives the value.
        ResultDataPoint p = nextPoint;
        nextPoint = null;

        if (p == null) {
            log.tracef("(id=%s) End of data reached.", controller.getQueryId());
            return -1;
        } else {
            // move the new point onto the delegate
            log.tracef("(id=%s) Loaded data point: [ndx=%s, v=%s, q=%s, ts=%s]", controller.getQueryId(),
                    p.index(), p.getValue(), p.getQuality(), new Date(p.getTimestamp()));
            ((HistoryColumn) nodes.get(p.index()).getDelegate()).process(historicalValue(p));
        }
        return p.getTimestamp();
    }

    /**
     * Translates a tag history data point to a historical value.
     *
     * @param data the historical data point
     * @return the historical value
     */
    protected HistoricalValue historicalValue(ResultDataPoint data) {
        int dataQuality = data.getQuality();

        // Clamp any unknown quality codes to bad
        QualityCode qc = QualityCode.getQualityFor(dataQuality);
        // Every code other than Good and Good_Provisional becomes plain Bad, whether or not it is
        // a known code.
        if (qc.isNot(QualityCode.Good) && qc.isNot(QualityCode.Good_Provisional)) {
            qc = QualityCode.Bad;
        }

        // The data type is read from the placeholder node, which reflects the delegate column
        // built in startReading.
        return new RawTagValue(data.index(), data.getValue(), qc, data.getTimestamp(),
                nodes.get(data.index()).getDataType());
    }
}
