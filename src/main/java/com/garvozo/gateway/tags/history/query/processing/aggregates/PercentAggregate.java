/*
 * Computes the fraction of a block's time that had good quality, or its complement for PctBad,
 * always typed as Float. Each good value credits the time since the previous value, or since the
 * block start, to the good total. The total and the previous timestamp live in the BlockContext.
 */
package com.garvozo.gateway.tags.history.query.processing.aggregates;

import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.history.AggregationMode;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.BlockContext;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.QueryContext;

import javax.annotation.Nullable;

public class PercentAggregate extends AbstractAggregationFunction {

    private static String GOOD_KEY = "v";
    private static String PREV_TIME = "pt";
    AggregationMode mode;

    public PercentAggregate(AggregationMode mode) {
        this.mode = mode;
    }

    @Override
    public DataTypeClass getDataType(DataTypeClass columnDataType) {
        return DataTypeClass.Float;
    }

    @Override
    public QualifiedValue[] process (
        @Nullable QualifiedValue value,
        boolean interpolatedValue,
        boolean blockFinished,
        BlockContext blockContext,
        QueryContext queryContext) {
        Long prevTime = (Long)blockContext.getOrDefault(PREV_TIME, blockContext.getBlockStart());
        Long good = (Long)blockContext.getOrDefault(GOOD_KEY, 0L);

        if (value != null) {
            Long curTime = value.getTimestamp().getTime();
            // The credited interval is the one ending at this value. In a block from 0 to 1000
            // with good values at 400 and 1000, good becomes 400 and then 1000, giving 1.0.
            if (value.getQuality().isGood()) {
                //this adds the length of time since the previous value to the good time
                good = good + (curTime - prevTime);
                blockContext.put(GOOD_KEY, good);
            }

            // The previous time moves on for every value, so the interval ending at a bad value is
            // dropped.
            blockContext.put(PREV_TIME, curTime);
        }

        if (blockFinished) {
            Long totalTime = blockContext.getBlockEnd() - blockContext.getBlockStart();
            // A zero or negative block length yields NO_DATA instead of dividing by zero.
            if(totalTime > 0) {
                Double val = (double) good / totalTime;

                if (AggregationMode.PctBad == mode) {
                    val = 1.0 - val;
                }

                return new QualifiedValue[]{new BasicQualifiedValue(val, QualityCode.Good, blockContext.getBlockTimestamp())};
            }
            else{
                return NO_DATA;
            }
        }
        // Unfinished blocks return null, not NO_DATA.
        return null;
    }

    @Override
    public boolean supportsDataType(DataTypeClass dtype) {
        return true;
    }

}
