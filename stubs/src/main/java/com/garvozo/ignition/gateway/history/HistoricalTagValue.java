// Stand-in for the gateway host: one historical value of one tag.
package com.garvozo.ignition.gateway.history;

import com.garvozo.ignition.common.sqltags.history.InterpolationMode;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.common.sqltags.model.types.TimestampSource;

import java.util.Date;

/**
 * One tag's historical sample: path, value, quality, timestamp, type and interpolation.
 */
public interface HistoricalTagValue extends HistoricalData {
    TagPath getSource();

    Object getValue();

    DataQuality getQuality();

    Date getTimestamp();

    DataTypeClass getTypeClass();

    InterpolationMode getInterpolationMode();

    TimestampSource getTimestampSource();
}
