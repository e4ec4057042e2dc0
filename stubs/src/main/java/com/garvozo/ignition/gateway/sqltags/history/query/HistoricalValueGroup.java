// Stand-in for the gateway host: a group of historical values read as one.
package com.garvozo.ignition.gateway.sqltags.history.query;

public interface HistoricalValueGroup<T extends HistoricalValue> {
    int length();

    T get(int index);
}
