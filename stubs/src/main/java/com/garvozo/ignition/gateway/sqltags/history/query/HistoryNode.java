// Stand-in for the gateway host: one output column of a history query.
package com.garvozo.ignition.gateway.sqltags.history.query;

import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;

/**
 * Results are read per block: getValue(blockId, level) returns the value at that level of the
 * block, getQuality() its quality, and hasMore() whether the block has a further level. For a raw
 * column the block id is a timestamp, and getNextAvailableTime() gives the timestamp of the next
 * unread value (Long.MAX_VALUE when none is left).
 */
public interface HistoryNode {
    String getName();

    DataTypeClass getDataType();

    Object getValue(long blockId, int level);

    QualityCode getQuality();

    boolean hasMore();

    long getNextAvailableTime();

    void setErrored(QualityCode code);

    boolean isErrored();
}
