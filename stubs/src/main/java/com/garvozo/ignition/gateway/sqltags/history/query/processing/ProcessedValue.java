// Stand-in for the gateway host: a value computed by an interpolator.
package com.garvozo.ignition.gateway.sqltags.history.query.processing;

import com.garvozo.ignition.common.model.values.QualityCode;

public class ProcessedValue {
    private final Object value;
    private final QualityCode quality;
    private final long timestamp;

    public ProcessedValue(Object value, QualityCode quality, long timestamp) {
        this.value = value;
        this.quality = quality;
        this.timestamp = timestamp;
    }

    public Object getValue() {
        return value;
    }

    public QualityCode getQuality() {
        return quality;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
