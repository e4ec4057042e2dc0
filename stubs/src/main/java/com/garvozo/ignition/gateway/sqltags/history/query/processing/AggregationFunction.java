// Stand-in for the gateway host: an aggregation function the aggregated query columns call per block.
package com.garvozo.ignition.gateway.sqltags.history.query.processing;

import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;

public interface AggregationFunction {
    /**
     * Called for each value of a block (raw, or interpolated at the block edges) and once more with
     * blockFinished set; the array returned then is the block's result.
     */
    QualifiedValue[] process(QualifiedValue value, boolean interpolated, boolean blockFinished,
                             BlockContext blockContext, QueryContext queryContext);

    /** The type of the results for a column of the given type. */
    default DataTypeClass getDataType(DataTypeClass columnDataType) {
        return columnDataType;
    }

    default boolean supportsDataType(DataTypeClass dataType) {
        return dataType != null && dataType.isNumeric();
    }
}
