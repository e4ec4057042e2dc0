// Stand-in for the gateway host: a column that holds no data, only an error quality.
package com.garvozo.ignition.gateway.sqltags.history.query.columns;

import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.gateway.sqltags.history.query.AbstractHistoryNode;
import com.garvozo.ignition.gateway.sqltags.history.query.HistoricalValue;

public class ErrorHistoryColumn extends AbstractHistoryNode implements HistoryColumn {
    public ErrorHistoryColumn(String name, DataTypeClass type, QualityCode code) {
        super(name);
        setDataType(type);
        setErrored(code);
    }

    @Override
    public void process(HistoricalValue value) {
    }

    @Override
    public Object getValue(long blockId, int level) {
        return null;
    }

    @Override
    public QualityCode getQuality() {
        return getErrorCode();
    }

    @Override
    public boolean hasMore() {
        return false;
    }
}
