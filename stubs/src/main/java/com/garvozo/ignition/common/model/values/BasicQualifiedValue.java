// Stand-in for the gateway host: mutable QualifiedValue (Good quality and the current time by default).
package com.garvozo.ignition.common.model.values;

import java.util.Arrays;
import java.util.Date;
import java.util.Objects;

public class BasicQualifiedValue implements QualifiedValue {
    private Object value;
    private QualityCode quality;
    private Date timestamp;

    public BasicQualifiedValue(Object value) {
        this(value, QualityCode.Good, new Date());
    }

    public BasicQualifiedValue(Object value, QualityCode quality) {
        this(value, quality, new Date());
    }

    public BasicQualifiedValue(Object value, QualityCode quality, Date timestamp) {
        this.value = value;
        this.quality = quality;
        this.timestamp = timestamp;
    }

    /** A new value with Good quality and the current time. */
    public static BasicQualifiedValue fromObject(Object value) {
        return new BasicQualifiedValue(value);
    }

    /** A copy with the same value and quality and the current time. */
    public static QualifiedValue updateTimestamp(QualifiedValue qv) {
        return new BasicQualifiedValue(qv.getValue(), qv.getQuality(), new Date());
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
    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof QualifiedValue && equals((QualifiedValue) o, false);
    }

    @Override
    public int hashCode() {
        return 31 * Arrays.deepHashCode(new Object[] {value}) + Objects.hash(quality, timestamp);
    }

    @Override
    public String toString() {
        return "[" + value + ", " + quality + ", " + (timestamp == null ? null : timestamp.getTime()) + "]";
    }
}
