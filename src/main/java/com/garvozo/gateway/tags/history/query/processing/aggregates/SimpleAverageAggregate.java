/*
 * Averages the numeric values of one block's points, counting each point equally however far apart
 * in time they lie. process is called once per point with the block's BlockContext, which carries
 * the running total, the count, a flag for whether any point was accepted, and the last rejected
 * point between calls. On the call that finishes the block it emits one value stamped with the
 * block timestamp, or NO_DATA.
 */
package com.garvozo.gateway.tags.history.query.processing.aggregates;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.BlockContext;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.QueryContext;

import javax.annotation.Nullable;

/**
 * SimpleAverage calculates an average by taking the numeric value of each point in the block and calculating the average.
 * Time is not taken into account.
 */
public class SimpleAverageAggregate extends AbstractAggregationFunction {

    private static String VAL_KEY = "v";
    private static String COUNT_KEY = "c";
    private static String HASVAL_KEY = "hv";
    private static String LASTVAL_KEY = "lv";

    @Override
    public DataTypeClass getDataType(DataTypeClass columnDataType) {
        return DataTypeClass.Float;
    }

    /**
     * Only non-null, good-quality, non-interpolated points enter the average; other non-null
     * points are kept only as a fallback.
     */
    protected boolean allowValue(@Nullable QualifiedValue value, boolean interpolated) {
        return value != null && value.getQuality().isGood() && !interpolated;
    }

    public QualifiedValue[] process(@Nullable QualifiedValue value, boolean interpolatedValue, boolean blockFinished, BlockContext blockContext, QueryContext queryContext) {
        Double runningTotal = (Double) blockContext.getOrDefault(VAL_KEY, 0.0);
        Integer count = (Integer) blockContext.getOrDefault(COUNT_KEY, 0);

        if (allowValue(value, interpolatedValue)) {
            blockContext.put(HASVAL_KEY, Boolean.TRUE);
            runningTotal += TypeUtilities.toDouble(value.getValue());
            count++;
            blockContext.put(VAL_KEY, runningTotal);
            blockContext.put(COUNT_KEY, count);
        } else if (value != null) { //still try to get a UF/GB value.
            // Each rejected point overwrites the one before, so the fallback is the latest
            // rejected point in the block, and it is used only when no point was accepted.
            blockContext.put(LASTVAL_KEY, value);
        }

        if (blockFinished) {

            if (Boolean.TRUE.equals(blockContext.get(HASVAL_KEY))) {
                // For example, accepted points 2.0, 4.0 and 9.0 give 15.0 / 3 = 5.0 with Good
                // quality; count is never zero here because the flag is set only together with an
                // increment.
                return new QualifiedValue[]{new BasicQualifiedValue(runningTotal / count, QualityCode.Good, blockContext.getBlockTimestamp())};
            } else if (blockContext.containsKey(LASTVAL_KEY)) {
                //no good values, but we found something to pass along.
                QualifiedValue lv = (QualifiedValue) blockContext.get(LASTVAL_KEY);
                return new QualifiedValue[]{new BasicQualifiedValue(lv.getValue(), lv.getQuality(), blockContext.getBlockTimestamp())};
            }
        }

        return NO_DATA;
    }
}
