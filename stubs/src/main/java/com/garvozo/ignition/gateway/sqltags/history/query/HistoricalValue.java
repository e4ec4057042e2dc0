// Stand-in for the gateway host: one value read from history, as fed to the query columns.
package com.garvozo.ignition.gateway.sqltags.history.query;

import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;

public interface HistoricalValue extends Comparable<HistoricalValue> {
    Object getValue();

    QualityCode getQuality();

    long getTimestamp();

    DataTypeClass getDataType();

    /** Pre-processed partition flags: 0x40 entry, 4 exit, 1 min, 2 max, 0x20 order. */
    int getFlags();
}
