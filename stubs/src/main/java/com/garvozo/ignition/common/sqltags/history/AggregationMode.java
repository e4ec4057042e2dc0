// Stand-in for the gateway host: the built-in aggregation functions, each with a fixed unique id.
package com.garvozo.ignition.common.sqltags.history;

public enum AggregationMode implements Aggregate {
    Average(0),
    MinMax(1),
    LastValue(2),
    SimpleAverage(3),
    Sum(4),
    Minimum(5),
    Maximum(6),
    DurationOn(7),
    DurationOff(8),
    CountOn(9),
    CountOff(10),
    Count(11),
    Range(12),
    Variance(13),
    StdDev(14),
    PctGood(15),
    PctBad(16);

    private final int id;

    AggregationMode(int id) {
        this.id = id;
    }

    @Override
    public int getId() {
        return id;
    }
}
