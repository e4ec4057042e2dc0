// Stand-in for the gateway host: a column placeholder that forwards to the real column once it is known.
package com.garvozo.ignition.gateway.sqltags.history.query;

import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.gateway.sqltags.history.query.columns.ErrorHistoryColumn;

public class DelegatingHistoryNode implements HistoryNode {
    private final String name;
    private HistoryNode delegate;

    public DelegatingHistoryNode(String name) {
        this.name = name;
    }

    public HistoryNode getDelegate() {
        return delegate;
    }

    public void setDelegate(HistoryNode delegate) {
        this.delegate = delegate;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public DataTypeClass getDataType() {
        return delegate == null ? null : delegate.getDataType();
    }

    @Override
    public Object getValue(long blockId, int level) {
        return delegate == null ? null : delegate.getValue(blockId, level);
    }

    @Override
    public QualityCode getQuality() {
        return delegate == null ? QualityCode.Bad_NotFound : delegate.getQuality();
    }

    @Override
    public boolean hasMore() {
        return delegate != null && delegate.hasMore();
    }

    @Override
    public long getNextAvailableTime() {
        return delegate == null ? Long.MAX_VALUE : delegate.getNextAvailableTime();
    }

    /** A node errored before its column exists gets an error column in its place. */
    @Override
    public void setErrored(QualityCode code) {
        if (delegate == null) {
            delegate = new ErrorHistoryColumn(name, DataTypeClass.Integer, code);
        } else {
            delegate.setErrored(code);
        }
    }

    @Override
    public boolean isErrored() {
        return delegate != null && delegate.isErrored();
    }
}
