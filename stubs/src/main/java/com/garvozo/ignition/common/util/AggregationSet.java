// Stand-in for the gateway host: the values of one key in an OperationAggregator, with their results.
package com.garvozo.ignition.common.util;

import java.util.ArrayList;
import java.util.List;

public class AggregationSet<V, K, R> {
    private final K key;
    private final List<V> values = new ArrayList<>();
    // Input position of each value, parallel to values.
    final List<Integer> positions = new ArrayList<>();
    private List<R> results;

    AggregationSet(K key) {
        this.key = key;
    }

    void add(V value, int position) {
        values.add(value);
        positions.add(position);
    }

    public K getKey() {
        return key;
    }

    public List<V> getValues() {
        return values;
    }

    // One result per value, in the order of getValues().
    public void setResults(List<R> results) {
        this.results = results;
    }

    List<R> getResults() {
        return results;
    }
}
