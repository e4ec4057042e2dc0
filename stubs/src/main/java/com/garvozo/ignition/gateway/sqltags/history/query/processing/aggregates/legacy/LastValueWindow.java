// Stand-in for the gateway host: a legacy data window (types only; no query path uses it).
package com.garvozo.ignition.gateway.sqltags.history.query.processing.aggregates.legacy;

public class LastValueWindow extends BasicDataWindow {
    public LastValueWindow(long startTime, long endTime) {
        super(startTime, endTime);
    }
}
