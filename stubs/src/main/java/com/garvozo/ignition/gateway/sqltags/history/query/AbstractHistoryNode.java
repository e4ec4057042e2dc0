// Stand-in for the gateway host: base of the host's history columns (name, type, error state).
package com.garvozo.ignition.gateway.sqltags.history.query;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;

public abstract class AbstractHistoryNode implements HistoryNode {
    protected DataTypeClass type;
    private final String name;
    private QualityCode errorCode;
    private long nextAvailableTime = Long.MAX_VALUE;

    public AbstractHistoryNode(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public DataTypeClass getDataType() {
        return type;
    }

    public void setDataType(DataTypeClass type) {
        this.type = type;
    }

    /**
     * A numeric value as the column's numeric type; other values as they are.
     */
    protected Object coerce(Object value) {
        if (value == null || (type != DataTypeClass.Integer && type != DataTypeClass.Float)) {
            return value;
        }
        try {
            return TypeUtilities.coerce(value, type.getJavaType());
        } catch (RuntimeException e) {
            return value;
        }
    }

    @Override
    public void setErrored(QualityCode code) {
        this.errorCode = code == null ? QualityCode.Bad : code;
    }

    @Override
    public boolean isErrored() {
        return errorCode != null;
    }

    public QualityCode getErrorCode() {
        return errorCode;
    }

    @Override
    public long getNextAvailableTime() {
        return nextAvailableTime;
    }

    public void setNextAvailableTime(long nextAvailableTime) {
        this.nextAvailableTime = nextAvailableTime;
    }
}
