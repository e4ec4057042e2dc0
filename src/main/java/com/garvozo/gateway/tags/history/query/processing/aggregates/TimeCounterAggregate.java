/*
 * Measures, in whole seconds, how long a tag held the chosen boolean state with good quality
 * within a block. Each call to process adds the time since the previous point only if that point
 * was good and matched the state, then stores the current point's state and time in the
 * BlockContext. A value is emitted at block end even when nothing was counted, giving 0.
 */
package com.garvozo.gateway.tags.history.query.processing.aggregates;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.BlockContext;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.QueryContext;

import javax.annotation.Nullable;

public class TimeCounterAggregate extends AbstractAggregationFunction  {

	private static String VAL_KEY = "v";
	private static String PREV_TIME = "pt";
	private static String PREV_STATE = "ps";
	
	/**
	 * True counts time spent true, false counts time spent false.
	 */
	boolean countOn;

	public TimeCounterAggregate(boolean onValue) {
		this.countOn = onValue;
	}

	public QualifiedValue[] process(@Nullable QualifiedValue value, boolean interpolatedValue, boolean blockFinished, BlockContext blockContext, QueryContext queryContext) {

		Boolean prevState = (Boolean) blockContext.getOrDefault(PREV_STATE, Boolean.FALSE);		
		Long prevTime = (Long)blockContext.get(PREV_TIME);
		Double val = (Double) blockContext.getOrDefault(VAL_KEY, 0.0d);


		if (value != null)  {
			Long curTime = value.getTimestamp().getTime();
			Boolean curVal  = TypeUtilities.toBool(value.getValue());
			Boolean curState = value.getQuality().isGood() && curVal.equals(countOn);
			if (prevState.equals(Boolean.TRUE)) {
				
				long presentTime = System.currentTimeMillis();
				// On the finishing call, a point stamped in the future is clamped to the present
				// time, and that clamped time is also the one stored.
				if (blockFinished && curTime > presentTime) {
					curTime = presentTime;
				}
				
				// For example, a matching good point at 1000 ms followed by a point at 4500 ms
				// adds 3500 ms, and Math.round(3500 / 1000) gives 4.
				val = val + (curTime - prevTime);
				blockContext.put(VAL_KEY, val);
			}
			blockContext.put(PREV_STATE, curState);
			blockContext.put(PREV_TIME, curTime);
			
		}
		if (blockFinished) {
            return new QualifiedValue[]{new BasicQualifiedValue(
            		TypeUtilities.toInteger(Math.round(val/1000)), QualityCode.Good, blockContext.getBlockTimestamp())};
        }
        return NO_DATA;
	}

}
