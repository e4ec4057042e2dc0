// Stand-in for the gateway host: a raw-mode column; every value fed in is one output row.
package com.garvozo.ignition.gateway.sqltags.history.query.columns;

import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.gateway.sqltags.history.query.AbstractHistoryNode;
import com.garvozo.ignition.gateway.sqltags.history.query.BasicHistoricalValue;
import com.garvozo.ignition.gateway.sqltags.history.query.HistoricalValue;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Rows are read in time order (equal timestamps keep their arrival order): getNextAvailableTime()
 * gives the timestamp of the next unread row, getValue(timestamp, level) reads it, and hasMore()
 * tells whether another row has the same timestamp.
 */
public class ProcessedHistoryColumn extends AbstractHistoryNode implements HistoryColumn {
    private final List<BasicHistoricalValue> rows = new ArrayList<>();
    private boolean sorted = true;
    private int cursor;
    private long lastRead = Long.MIN_VALUE;
    private QualityCode quality = QualityCode.Uncertain;

    public ProcessedHistoryColumn(String name, boolean raw) {
        super(name);
    }

    protected void put(Object value, QualityCode quality, long timestamp) {
        if (!rows.isEmpty() && rows.get(rows.size() - 1).getTimestamp() > timestamp) {
            sorted = false;
        }
        rows.add(new BasicHistoricalValue(value, quality, timestamp, getDataType(), 0));
    }

    @Override
    public void process(HistoricalValue value) {
        put(value.getValue(), value.getQuality(), value.getTimestamp());
    }

    private BasicHistoricalValue peek() {
        if (!sorted) {
            rows.subList(cursor, rows.size()).sort(Comparator.comparingLong(BasicHistoricalValue::getTimestamp));
            sorted = true;
        }
        return cursor < rows.size() ? rows.get(cursor) : null;
    }

    @Override
    public long getNextAvailableTime() {
        BasicHistoricalValue next = isErrored() ? null : peek();
        return next == null ? Long.MAX_VALUE : next.getTimestamp();
    }

    @Override
    public Object getValue(long blockId, int level) {
        BasicHistoricalValue next = isErrored() ? null : peek();
        if (next == null || next.getTimestamp() != blockId) {
            quality = QualityCode.Bad_NotFound;
            lastRead = Long.MIN_VALUE;
            return null;
        }
        cursor++;
        lastRead = blockId;
        quality = next.getQuality();
        return coerce(next.getValue());
    }

    @Override
    public QualityCode getQuality() {
        return isErrored() ? getErrorCode() : quality;
    }

    @Override
    public boolean hasMore() {
        BasicHistoricalValue next = isErrored() ? null : peek();
        return next != null && lastRead != Long.MIN_VALUE && next.getTimestamp() == lastRead;
    }
}
