// Stand-in for the gateway host: an immutable historical tag value.
package com.garvozo.ignition.gateway.history;

import com.garvozo.ignition.common.sqltags.history.InterpolationMode;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.common.sqltags.model.types.TimestampSource;

import java.util.Date;

/**
 * Holds one tag sample in final fields set by the constructor and returned as given; getDataCount
 * is always 1, and toString prints source=value (quality) @ epoch millis, or null for a missing
 * timestamp.
 */
public class PackedHistoricalTagValue implements HistoricalTagValue {
    private final TagPath source;
    private final DataTypeClass typeClass;
    private final InterpolationMode interpolationMode;
    private final TimestampSource timestampSource;
    private final Object value;
    private final DataQuality quality;
    private final Date timestamp;

    public PackedHistoricalTagValue(TagPath source, DataTypeClass typeClass, InterpolationMode interpolationMode,
                                    TimestampSource timestampSource, Object value, DataQuality quality, Date timestamp) {
        this.source = source;
        this.typeClass = typeClass;
        this.interpolationMode = interpolationMode;
        this.timestampSource = timestampSource;
        this.value = value;
        this.quality = quality;
        this.timestamp = timestamp;
    }

    @Override
    public int getDataCount() {
        return 1;
    }

    @Override
    public TagPath getSource() {
        return source;
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public DataQuality getQuality() {
        return quality;
    }

    @Override
    public Date getTimestamp() {
        return timestamp;
    }

    @Override
    public DataTypeClass getTypeClass() {
        return typeClass;
    }

    @Override
    public InterpolationMode getInterpolationMode() {
        return interpolationMode;
    }

    @Override
    public TimestampSource getTimestampSource() {
        return timestampSource;
    }

    // Used by the module's trace logs.
    @Override
    public String toString() {
        return String.format("%s=%s (%s) @ %s", source, value, quality, timestamp == null ? null : timestamp.getTime());
    }
}
