/*
 * Counts boolean transitions within a block and reports the count with Good quality at the block
 * timestamp when the block finishes. The constructor flag picks whether changes into true or into
 * false are counted. The count and the last seen state are kept in the BlockContext between calls.
 */
package com.garvozo.gateway.tags.history.query.processing.aggregates;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.BlockContext;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.QueryContext;

import javax.annotation.Nullable;

public class EventCounterAggregate extends AbstractAggregationFunction {

    private static String VAL_KEY = "v";
    private static String PREV_STATE_KEY = "p";
    boolean risingEdge;

    public EventCounterAggregate(boolean risingEdgeMode) {
        this.risingEdge = risingEdgeMode;
    }

    @Override
    public QualifiedValue[] process (
        @Nullable QualifiedValue value,
        boolean interpolatedValue,
        boolean blockFinished,
        BlockContext blockContext,
        QueryContext queryContext) {
        Boolean prevState = (Boolean)blockContext.get(PREV_STATE_KEY);
        Integer val = (Integer)blockContext.getOrDefault(VAL_KEY, 0);

        // Bad-quality and interpolated values neither count nor change the remembered state.
        if (value != null && value.getQuality().isGood() && !interpolatedValue) {
            Boolean curState = TypeUtilities.toBool(value.getValue());
            // prevState is null for the first good value, so that value counts as a change. With
            // risingEdge true, the values true, false, true give counts of 1, then 1, then 2.
            if (!curState.equals(prevState)) {
                val += curState.equals(risingEdge) ? 1 : 0;
                blockContext.put(VAL_KEY, val);
                blockContext.put(PREV_STATE_KEY, curState);
            }
        }

        if (blockFinished) {
            return new QualifiedValue[] {new BasicQualifiedValue(val, QualityCode.Good, blockContext.getBlockTimestamp())};
        } else {
            return NO_DATA;
        }
    }

}
