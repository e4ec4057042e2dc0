/*
 * Base class for aggregation functions, holding NO_DATA: a one-element array derived from
 * QualifiedValue.STALE that subclasses return when reporting nothing.
 */
package com.garvozo.gateway.tags.history.query.processing.aggregates;

import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.AggregationFunction;

public abstract class AbstractAggregationFunction implements AggregationFunction {
    public static final QualifiedValue[] NO_DATA = {QualifiedValue.STALE.derive()};
}
