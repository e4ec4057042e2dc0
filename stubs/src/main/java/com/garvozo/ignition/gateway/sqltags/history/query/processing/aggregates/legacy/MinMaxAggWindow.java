// Stand-in for the gateway host: a legacy data window (types only; no query path uses it).
package com.garvozo.ignition.gateway.sqltags.history.query.processing.aggregates.legacy;

public class MinMaxAggWindow extends BasicDataWindow {
    public MinMaxAggWindow(long startTime, long endTime) {
        super(startTime, endTime);
    }

    public static class MinAggregationWindow extends MinMaxAggWindow {
        public MinAggregationWindow(long startTime, long endTime) {
            super(startTime, endTime);
        }
    }

    public static class MaxAggregationWindow extends MinMaxAggWindow {
        public MaxAggregationWindow(long startTime, long endTime) {
            super(startTime, endTime);
        }
    }
}
