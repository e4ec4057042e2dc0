/*
 * Computes the population variance, or its square root, of the good non-interpolated points in a
 * block. Each call to process appends the accepted value to a list and adds it to a running sum,
 * both kept in the BlockContext. On the finishing call the mean is the sum over the list size, and
 * the variance is the mean squared deviation from it, divided by n rather than n - 1.
 */
package com.garvozo.gateway.tags.history.query.processing.aggregates;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.history.AggregationMode;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.BlockContext;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.QueryContext;

import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

public class VarianceAggregate extends AbstractAggregationFunction  {

	private static final String VALUE_KEY = "v";
	private static final String SUM_KEY = "s";
	private static final String HAS_VALUE = "hasv";
	/**
	 * Chooses the result: Variance returns the variance, StdDev returns its square root.
	 */
	AggregationMode mode;

	public VarianceAggregate(AggregationMode mode) {
		this.mode = mode;
	}

	@Override
	public DataTypeClass getDataType(DataTypeClass columnDataType) {
		return DataTypeClass.Float;
	}

	protected boolean allowValue(@Nullable QualifiedValue value, boolean interpolated) {
		return value != null && value.getQuality().isGood() && !interpolated;
	}

	// The variance equation used is the simple population variance, without correction factors.
	public QualifiedValue[] process(@Nullable QualifiedValue value, boolean interpolatedValue, boolean blockFinished, BlockContext blockContext, QueryContext queryContext) {


		//Every value is kept in a list for the variance, and a running sum is kept for the average.

		List<Double> v = (List<Double>)blockContext.getOrDefault(VALUE_KEY, new LinkedList<Double>());

		Double sum = (Double)blockContext.getOrDefault(SUM_KEY, 0.0d);

		if (allowValue(value, interpolatedValue)) {
            Objects.requireNonNull(value, "value cannot be null");
            blockContext.put(HAS_VALUE, Boolean.TRUE);
            v.add(TypeUtilities.toDouble(value.getValue()));
			sum += TypeUtilities.toDouble(value.getValue());
            // The list comes from a fresh default until this first put, so storing it makes later
            // calls append to the same list.
            blockContext.put(VALUE_KEY, v);
			blockContext.put(SUM_KEY, sum);
		}

		if (blockFinished) {
			// A block with no accepted point yields NO_DATA, which also keeps v.size() nonzero for
			// the divisions below.
			if (!Boolean.TRUE.equals(blockContext.get(HAS_VALUE))) {
				return NO_DATA;
			}

			//We do variance here, without considering any corrections.
			Double variance = 0.0d;
			Double average = sum/v.size();

			for (Double storedValue : v) {
				Double diff = storedValue-average;
				variance = variance + diff*diff;
			}
			// For example, 2, 4 and 6 average to 4; the squared deviations 4, 0 and 4 sum to 8,
			// giving 8 / 3 ≈ 2.667, and StdDev gives about 1.633.
			variance = variance/v.size();

			if (AggregationMode.Variance == mode) {
				return new QualifiedValue[]{new BasicQualifiedValue(variance, QualityCode.Good, blockContext.getBlockTimestamp())};
			} else if (AggregationMode.StdDev == mode) {
				return new QualifiedValue[]{new BasicQualifiedValue(Math.sqrt(variance), QualityCode.Good, blockContext.getBlockTimestamp())};
			}
		}
		return null;
	}

}
