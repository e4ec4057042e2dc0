// Stand-in for the gateway host: groups values by key, then puts the per-group results back in input order.
package com.garvozo.ignition.common.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class OperationAggregator<V, K, R> implements Iterable<AggregationSet<V, K, R>> {
    // Groups in the order their key first appeared.
    private final Map<K, AggregationSet<V, K, R>> sets = new LinkedHashMap<>();
    private int count;

    public OperationAggregator() {
    }

    public void put(List<V> values, Function<V, K> keyFn) {
        for (V v : values) {
            sets.computeIfAbsent(keyFn.apply(v), AggregationSet::new).add(v, count++);
        }
    }

    @Override
    public Iterator<AggregationSet<V, K, R>> iterator() {
        return Collections.unmodifiableCollection(sets.values()).iterator();
    }

    // One result per value put, in input order; null where a group gave no (or too few) results.
    public List<R> getResults() {
        List<R> out = new ArrayList<>(Collections.nCopies(count, null));
        for (AggregationSet<V, K, R> set : sets.values()) {
            List<R> results = set.getResults();
            if (results == null) {
                continue;
            }
            for (int i = 0; i < set.positions.size() && i < results.size(); i++) {
                out.set(set.positions.get(i), results.get(i));
            }
        }
        return out;
    }
}
