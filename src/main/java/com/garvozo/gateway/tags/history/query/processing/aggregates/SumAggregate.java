/*
 * Adds up the numeric values of the good, non-interpolated points in a block, keeping the running
 * total and a flag in the BlockContext between calls to process. On the call that finishes the
 * block it emits the total with Good quality at the block timestamp, or NO_DATA if no point was
 * accepted, so an empty block gives no row rather than 0.0.
 */
package com.garvozo.gateway.tags.history.query.processing.aggregates;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.BlockContext;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.QueryContext;

import java.util.Objects;

import javax.annotation.Nullable;

public class SumAggregate extends AbstractAggregationFunction {

    private static final String VALUE_KEY = "v";
    private static final String HAS_VALUE = "hasv";

    protected boolean allowValue(@Nullable QualifiedValue value, boolean interpolated) {
        return value != null && value.getQuality().isGood() && !interpolated;
    }

    public QualifiedValue[] process(@Nullable QualifiedValue value, boolean interpolatedValue, boolean blockFinished, BlockContext blockContext, QueryContext queryContext) {

        Double v = (Double) blockContext.getOrDefault(VALUE_KEY, 0.0d);

        if (allowValue(value, interpolatedValue)) {
            Objects.requireNonNull(value, "value cannot be null");
            blockContext.put(HAS_VALUE, Boolean.TRUE);
            v = v + TypeUtilities.toDouble(value.getValue());
            blockContext.put(VALUE_KEY, v);
        }

        if (blockFinished && Boolean.TRUE.equals(blockContext.get(HAS_VALUE))) {
            // For example, accepted points 1.5 and 2.5 give 4.0.
            return new QualifiedValue[]{new BasicQualifiedValue(v, QualityCode.Good, blockContext.getBlockTimestamp())};
        }

        return NO_DATA;
    }
}
