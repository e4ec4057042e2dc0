/*
 * Reports the last value seen in a block, preferring raw values over interpolated ones. It returns
 * NO_DATA until the block finishes, or when nothing was stored.
 */
package com.garvozo.gateway.tags.history.query.processing.aggregates;

import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.BlockContext;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.QueryContext;

import javax.annotation.Nullable;

public class LastValueAggregate extends AbstractAggregationFunction {

    private static final String KEY = "lv";
    private static final String HAS_RAW_VAL = "hv";

    @Override
    public QualifiedValue[] process (
        @Nullable QualifiedValue pv,
        boolean interpolatedValue,
        boolean blockFinished,
        BlockContext blockContext,
        QueryContext queryContext) {
        // A raw value always replaces the stored one, whatever its quality, and marks the block as
        // having raw data.
        if (pv != null) {
            if (!interpolatedValue) {
                blockContext.put(KEY, pv);
                blockContext.put(HAS_RAW_VAL, true);
            } else if (!blockContext.containsKey(HAS_RAW_VAL) &&
                    !queryContext.getQueryParameters().getQueryFlags().hasFlag(8)) {
                // An interpolated value is kept only while no raw value has arrived in this block
                // and query flag 8 is not set. Once HAS_RAW_VAL is present, interpolated values
                // are ignored.
                blockContext.put(KEY, pv);
            }
        }

        if (blockFinished) {
            if (blockContext.containsKey(KEY)) {
                return new QualifiedValue[]{(QualifiedValue) blockContext.get(KEY)};
            }
            else {
                return NO_DATA;
            }
        }

        return NO_DATA;
    }

    @Override
    public boolean supportsDataType(DataTypeClass dtype) {
        return true;
    }

}
