// Stand-in for the gateway host: an aggregated column; one aggregation-function result per block.
package com.garvozo.ignition.gateway.sqltags.history.query.columns;

import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.gateway.sqltags.history.query.AbstractHistoryNode;
import com.garvozo.ignition.gateway.sqltags.history.query.HistoricalValue;
import com.garvozo.ignition.gateway.sqltags.history.query.QueryController;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.AggregationFunction;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.BlockContext;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.Interpolator;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.ProcessedValue;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.QueryContext;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Values must arrive in time order. Each block of the controller gets a fresh BlockContext: the
 * interpolated value at the block start, the block's raw values, and finally the interpolated value
 * at the block end (with blockFinished set) go to the aggregation function, and the array it then
 * returns is the block's result. Values before the query start only seed the interpolation; values
 * after the last block only close the open blocks. Blocks not yet closed when the results are first
 * read are closed then, holding the last value.
 */
public class DefaultHistoryColumn extends AbstractHistoryNode implements HistoryColumn {
    private final QueryController controller;
    private final QueryContext queryContext;
    private AggregationFunction function;
    private Interpolator interpolator = Interpolator.createDiscreteInterpolator();

    private final Map<Long, QualifiedValue[]> results = new HashMap<>();
    private long nextBlockId;
    private final long lastBlockId;
    private long openBlockId;
    private BlockContext openBlock;
    private HistoricalValue last;
    private boolean finished;

    private QualifiedValue[] current;
    private int currentLevel;
    private QualityCode quality = QualityCode.Uncertain;

    public DefaultHistoryColumn(String name, QueryController controller) {
        super(name);
        this.controller = controller;
        this.queryContext = new QueryContext(controller.getQueryParameters());
        long size = Math.max(1, controller.getBlockSize());
        this.nextBlockId = controller.getQueryStart() + size;
        this.lastBlockId = controller.getQueryStart() + controller.getBlockCount() * size;
    }

    public void setAggregationFunction(AggregationFunction function) {
        this.function = function;
    }

    public void setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    @Override
    public void process(HistoricalValue value) {
        if (finished || isErrored() || function == null) {
            return;
        }
        long id = controller.getBlockId(value.getTimestamp());
        if (openBlock != null && id <= openBlockId) {
            // In the open block (a late value is counted there too).
            feed(value);
        } else if (id >= nextBlockId) {
            if (openBlock != null) {
                closeBlock(value);
            }
            while (nextBlockId < id && nextBlockId <= lastBlockId) {
                openBlock(value);
                closeBlock(value);
            }
            if (id == nextBlockId && id <= lastBlockId) {
                openBlock(value);
                feed(value);
            }
        }
        last = value;
    }

    private void openBlock(HistoricalValue next) {
        long size = Math.max(1, controller.getBlockSize());
        openBlockId = nextBlockId;
        nextBlockId += size;
        openBlock = new BlockContext(openBlockId - size, openBlockId);
        feedEdge(openBlock.getBlockStart(), next, false);
    }

    private void closeBlock(HistoricalValue next) {
        QualifiedValue[] result = feedEdge(openBlock.getBlockEnd(), next, true);
        results.put(openBlockId, result);
        openBlock = null;
    }

    private QualifiedValue[] feedEdge(long timestamp, HistoricalValue next, boolean blockFinished) {
        ProcessedValue edge = last == null ? null : interpolator.valueAt(timestamp, last, next);
        QualifiedValue qv = edge == null ? null
                : new BasicQualifiedValue(edge.getValue(), edge.getQuality(), new Date(edge.getTimestamp()));
        if (qv == null && !blockFinished) {
            return null;
        }
        return function.process(qv, true, blockFinished, openBlock, queryContext);
    }

    private void feed(HistoricalValue value) {
        QualifiedValue qv = new BasicQualifiedValue(value.getValue(), value.getQuality(), new Date(value.getTimestamp()));
        function.process(qv, false, false, openBlock, queryContext);
    }

    private void finish() {
        if (finished) {
            return;
        }
        if (function != null) {
            if (openBlock != null) {
                closeBlock(null);
            }
            while (nextBlockId <= lastBlockId) {
                openBlock(null);
                closeBlock(null);
            }
        }
        finished = true;
    }

    @Override
    public Object getValue(long blockId, int level) {
        if (isErrored()) {
            current = null;
            return null;
        }
        finish();
        current = results.get(blockId);
        currentLevel = level;
        QualifiedValue qv = current == null || level >= current.length ? null : current[level];
        if (qv == null) {
            quality = QualityCode.Bad_Stale;
            return null;
        }
        quality = qv.getQuality() == null ? QualityCode.Bad_Stale : qv.getQuality();
        return coerce(qv.getValue());
    }

    @Override
    public QualityCode getQuality() {
        return isErrored() ? getErrorCode() : quality;
    }

    @Override
    public boolean hasMore() {
        return !isErrored() && current != null && currentLevel + 1 < current.length;
    }
}
