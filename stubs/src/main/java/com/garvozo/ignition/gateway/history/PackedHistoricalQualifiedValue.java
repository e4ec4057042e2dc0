// Stand-in for the gateway host: a historical tag value built from a QualifiedValue.
package com.garvozo.ignition.gateway.history;

import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.sqltags.history.InterpolationMode;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.common.sqltags.model.types.TimestampSource;

public class PackedHistoricalQualifiedValue extends PackedHistoricalTagValue {
    public PackedHistoricalQualifiedValue(TagPath source, DataTypeClass typeClass, InterpolationMode interpolationMode,
                                          TimestampSource timestampSource, QualifiedValue value) {
        // DataQuality and QualityCode share one integer space, so the code maps the quality across.
        super(source, typeClass, interpolationMode, timestampSource, value.getValue(),
                DataQuality.fromIntValue(value.getQuality().getCode()), value.getTimestamp());
    }
}
