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
 * TimeAverage calculates the time average of a tag over each block.
 * It does this by calculating the area under the curve by stepping from point to point and computing the area of that section.
 * The total area is saved and the final average at the end of the block is total area over the total time it covered.
 * The time weighted average only looks at good values.
 */
public class TimeWeightedAvgAggregate extends AbstractAggregationFunction {

    private static String VAL_KEY = "v"; //value to be averaged so far
    private static String PREV_VAL_KEY = "pv"; //the previous value
    private static String PREV_TIME_KEY = "t"; //the previous value's time, the current time
    private static String TIME_COUNTER_KEY = "tc"; //the sum time of all of the timeslices
    private static String HASVAL_KEY = "hv";

    @Override
    public DataTypeClass getDataType(DataTypeClass columnDataType) {
        return DataTypeClass.Float;
    }

    public QualifiedValue[] process(@Nullable QualifiedValue value, boolean interpolatedValue, boolean blockFinished, BlockContext blockContext, QueryContext queryContext) {

        // For the first good value of a block this defaults to that value's own timestamp, so that
        // point adds no time and only seeds the previous point.
        Long prevTime = (Long) blockContext.getOrDefault(PREV_TIME_KEY, value == null ? blockContext.getBlockStart() : value.getTimestamp().getTime());
        Double val = (Double) blockContext.getOrDefault(VAL_KEY, 0.0d);
        // The default 0.0 is only used when timeDiff is 0, so it adds nothing.
        Double prevVal = (Double) blockContext.getOrDefault(PREV_VAL_KEY, 0.0d);
        Long totalTime = (Long) blockContext.getOrDefault(TIME_COUNTER_KEY, 0L);

        // Null and non-good values are skipped, so the next good point bridges the gap from the
        // last good one. Interpolated values are not excluded here.
        if (value != null && value.getQuality().isGood()) {
            Long curTime = value.getTimestamp().getTime();
            Double curVal = TypeUtilities.toDouble(value.getValue());

            Long timeDiff = curTime - prevTime;
            /*
                contribution to the sum consists of two parts
                    a. triangle whose area is based on the difference of previous and current values, times time.
                    b. rectangle formed by the lower value
            */

            val = val + (0.5d * Math.abs(curVal - prevVal) * timeDiff);
            // The triangle plus the rectangle equal the trapezoid (prev + cur) / 2 * timeDiff.
            // Example: 2 at 0 ms and 4 at 1000 ms give 1000 + 2000 = 3000.
            val = val + (timeDiff * Math.min(curVal, prevVal));

            totalTime += timeDiff;

            blockContext.put(VAL_KEY, val);
            blockContext.put(TIME_COUNTER_KEY, totalTime);
            blockContext.put(PREV_TIME_KEY, curTime);
            blockContext.put(PREV_VAL_KEY, curVal);
            blockContext.put(HASVAL_KEY, Boolean.TRUE);
        }


        if (blockFinished && Boolean.TRUE.equals(blockContext.get(HASVAL_KEY))) {
            // Area divided by the milliseconds covered, so the units cancel: 3000 / 1000 gives
            // 3.0. The time counted runs from the first good point to the last, not across the
            // whole block. Good points that cover no time, such as a single one, average to the
            // last of them.
            Double avg = totalTime == 0 ? (Double) blockContext.get(PREV_VAL_KEY) : val / totalTime;
            return new QualifiedValue[]{new BasicQualifiedValue(avg, QualityCode.Good, blockContext.getBlockTimestamp())};
        }
        return NO_DATA;
    }
}
