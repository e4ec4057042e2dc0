// Stand-in for the gateway host: a plain mutable historical value.
package com.garvozo.ignition.gateway.sqltags.history.query;

import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;

import java.util.Objects;

public class BasicHistoricalValue implements HistoricalValue {
    private Object value;
    private QualityCode quality;
    private long timestamp;
    private DataTypeClass dataType;
    private int flags;

    public BasicHistoricalValue() {
    }

    public BasicHistoricalValue(BasicHistoricalValue copy) {
        this(copy.value, copy.quality, copy.timestamp, copy.dataType, copy.flags);
    }

    public BasicHistoricalValue(Object value, QualityCode quality, long timestamp, DataTypeClass dataType, int flags) {
        this.value = value;
        this.quality = quality;
        this.timestamp = timestamp;
        this.dataType = dataType;
        this.flags = flags;
    }

    @Override
    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    @Override
    public QualityCode getQuality() {
        return quality;
    }

    public void setQuality(QualityCode quality) {
        this.quality = quality;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public DataTypeClass getDataType() {
        return dataType;
    }

    public void setDataType(DataTypeClass dataType) {
        this.dataType = dataType;
    }

    @Override
    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    /** Orders by timestamp. */
    @Override
    public int compareTo(HistoricalValue o) {
        return Long.compare(timestamp, o.getTimestamp());
    }

    /** Equal when value, quality and timestamp are equal. */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        BasicHistoricalValue other = (BasicHistoricalValue) o;
        return timestamp == other.timestamp && Objects.equals(value, other.value) && Objects.equals(quality, other.quality);
    }

    @Override
    public int hashCode() {
        return Objects.hash(value, quality, timestamp);
    }
}
