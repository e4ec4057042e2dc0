// Stand-in for the gateway host: base executor for sources that yield values tagged with their column index.
package com.garvozo.ignition.gateway.sqltags.history.query;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.history.AggregationMode;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.common.util.Flags;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.sqltags.history.query.columns.DefaultHistoryColumn;
import com.garvozo.ignition.gateway.sqltags.history.query.columns.ErrorHistoryColumn;
import com.garvozo.ignition.gateway.sqltags.history.query.columns.HistoryColumn;
import com.garvozo.ignition.gateway.sqltags.history.query.columns.ProcessedHistoryColumn;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.AggregationFunction;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.AggregationFunctionRegistry;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.Interpolator;

import java.util.ArrayList;
import java.util.List;

/**
 * startReading() hands the paths to startReadingData(), builds one column per path from the
 * returned types (raw, or aggregated per the controller) and reads ahead one value. Each
 * processData() feeds that value to the column at its index and reads the next; a null from
 * readNextFromSource() ends the query. endReading() calls closeRead().
 */
public abstract class AbstractHistoryQueryExecutor implements HistoryQueryExecutor {
    private final QueryController controller;
    private final List<ColumnQueryDefinition> columns;
    private final LoggerEx logger;
    private final List<DelegatingHistoryNode> nodes = new ArrayList<>();
    private IndexedQualifiedValue next;
    private boolean reading;

    protected AbstractHistoryQueryExecutor(QueryController controller, List<ColumnQueryDefinition> columns, LoggerEx logger) {
        this.controller = controller;
        this.columns = columns;
        this.logger = logger;
        for (ColumnQueryDefinition def : columns) {
            nodes.add(new DelegatingHistoryNode(def.getColumnName()));
        }
    }

    public QueryController getController() {
        return controller;
    }

    /** Seed and post values are wanted when flag 16 is set, or for an aggregated query unless flag 1; flag 32 turns them off. */
    protected boolean shouldReadBoundaryValues() {
        Flags flags = controller.getQueryParameters().getQueryFlags();
        if (flags == null) {
            return controller.getBlockSize() > 0;
        }
        return !flags.hasFlag(32) && (flags.hasFlag(16) || (controller.getBlockSize() > 0 && !flags.hasFlag(1)));
    }

    protected abstract List<ColumnDataType> startReadingData(List<QualifiedPath> paths) throws Exception;

    protected abstract IndexedQualifiedValue readNextFromSource() throws Exception;

    protected void closeRead() {
    }

    @Override
    public void initialize() throws Exception {
    }

    @Override
    public List<? extends HistoryNode> getColumnNodes() {
        return nodes;
    }

    @Override
    public int getEffectiveWindowSizeMS() {
        return -1;
    }

    @Override
    public void startReading() throws Exception {
        List<QualifiedPath> paths = new ArrayList<>();
        for (ColumnQueryDefinition def : columns) {
            paths.add(def.getPath());
        }
        reading = true;
        List<ColumnDataType> types = startReadingData(paths);
        for (int i = 0; i < columns.size(); i++) {
            ColumnDataType t = types == null || i >= types.size() ? null : types.get(i);
            DataTypeClass dtc = t == null || t.getTypeClass() == null ? DataTypeClass.Float : t.getTypeClass();
            nodes.get(i).setDelegate(buildColumn(columns.get(i), dtc));
        }
        next = readNextFromSource();
    }

    private HistoryNode buildColumn(ColumnQueryDefinition def, DataTypeClass dtc) {
        if (controller.getBlockSize() <= 0) {
            ProcessedHistoryColumn c = new ProcessedHistoryColumn(def.getColumnName(), true);
            c.setDataType(dtc);
            return c;
        }
        AggregationFunction func = AggregationFunctionRegistry.get().getAggregate(def.getAggregate());
        if (func == null) {
            if (logger != null) {
                logger.debugf("(id=%s) Aggregation function '%s' could not be found for column '%s'",
                        controller.getQueryId(), def.getAggregate(), def.getColumnName());
            }
            return new ErrorHistoryColumn(def.getColumnName(), DataTypeClass.Integer, QualityCode.Bad_AggregateNotFound);
        }
        if (!func.supportsDataType(dtc)) {
            AggregationFunction lastValue = AggregationFunctionRegistry.get().getAggregate(AggregationMode.LastValue);
            if (lastValue != null) {
                func = lastValue;
            }
        }
        Flags flags = controller.getQueryParameters().getQueryFlags();
        boolean noInterpolation = flags != null && flags.hasFlag(8);
        DefaultHistoryColumn c = new DefaultHistoryColumn(def.getColumnName(), controller);
        c.setAggregationFunction(func);
        c.setInterpolator(noInterpolation || !dtc.isNumeric()
                ? Interpolator.createDiscreteInterpolator() : Interpolator.createAnalogInterpolator());
        c.setDataType(func.getDataType(dtc));
        return c;
    }

    @Override
    public void endReading() {
        if (reading) {
            reading = false;
            next = null;
            closeRead();
        }
    }

    @Override
    public boolean hasMore() {
        return next != null;
    }

    @Override
    public long nextTime() {
        return next == null ? -1 : timestampOf(next.getValue());
    }

    @Override
    public long processData() throws Exception {
        IndexedQualifiedValue cur = next;
        if (cur == null) {
            return -1;
        }
        QualifiedValue qv = cur.getValue();
        long ts = timestampOf(qv);
        if (cur.getIndex() >= 0 && cur.getIndex() < nodes.size()
                && nodes.get(cur.getIndex()).getDelegate() instanceof HistoryColumn) {
            HistoryColumn column = (HistoryColumn) nodes.get(cur.getIndex()).getDelegate();
            column.process(new BasicHistoricalValue(qv == null ? null : qv.getValue(),
                    qv == null ? QualityCode.Bad : qv.getQuality(), ts, column.getDataType(), 0));
        }
        next = readNextFromSource();
        return ts;
    }

    private static long timestampOf(QualifiedValue qv) {
        return qv == null || qv.getTimestamp() == null ? 0 : qv.getTimestamp().getTime();
    }

    /** The data type of one column, as the source reports it. */
    public static class ColumnDataType {
        private final DataType dataType;

        private ColumnDataType(DataType dataType) {
            this.dataType = dataType;
        }

        public static ColumnDataType create(DataType dataType) {
            return new ColumnDataType(dataType);
        }

        public DataType getDataType() {
            return dataType;
        }

        public DataTypeClass getTypeClass() {
            return dataType == null ? null : dataType.getTypeClass();
        }
    }
}
