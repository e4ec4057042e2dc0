/*
 * Counts the good, non-interpolated values that reach a block and reports that count when the
 * block finishes. The running count is kept in the BlockContext between calls, not in the
 * instance.
 */
package com.garvozo.gateway.tags.history.query.processing.aggregates;

import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.BlockContext;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.QueryContext;

import javax.annotation.Nullable;

public class CountAggregate extends AbstractAggregationFunction {

    private static String VAL_KEY = "v";

    @Override
    public QualifiedValue[] process (
        @Nullable QualifiedValue value,
        boolean interpolatedValue,
        boolean blockFinished,
        BlockContext blockContext,
        QueryContext queryContext) {
        // Starts at 0 for a block with no count yet, and is written back only when it grows.
        int cnt = (int)blockContext.getOrDefault(VAL_KEY, 0);

        if (!interpolatedValue && value != null && value.getQuality().isGood()) {
            cnt++;
            blockContext.put(VAL_KEY, cnt);
        }

        // Each call before the block ends yields NO_DATA, and a block with no good raw values
        // reports 0.
        if (blockFinished) {
            return new QualifiedValue[] {new BasicQualifiedValue(cnt)};
        } else {
            return NO_DATA;
        }
    }

    @Override
    public boolean supportsDataType (DataTypeClass dtype) {
        return true;
    }

}
