// Stand-in for the gateway host: the registry of aggregation functions, keyed by aggregate id.
package com.garvozo.ignition.gateway.sqltags.history.query.processing;

import com.garvozo.ignition.common.sqltags.history.Aggregate;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AggregationFunctionRegistry {
    private static final AggregationFunctionRegistry INSTANCE = new AggregationFunctionRegistry();

    private final Map<Integer, Aggregate> aggregates = new LinkedHashMap<>();
    private final Map<Integer, AggregationFunction> functions = new LinkedHashMap<>();
    // Every gateway of this JVM shares the registry: an id stays until each of its registrations is withdrawn.
    private final Map<Integer, Integer> registrations = new LinkedHashMap<>();

    public static AggregationFunctionRegistry get() {
        return INSTANCE;
    }

    /** A later registration under the same aggregate id replaces the earlier one. */
    public synchronized void register(Aggregate aggregate, AggregationFunction function) {
        aggregates.put(aggregate.getId(), aggregate);
        functions.put(aggregate.getId(), function);
        registrations.merge(aggregate.getId(), 1, Integer::sum);
    }

    public synchronized void unregister(Aggregate aggregate) {
        if (registrations.computeIfPresent(aggregate.getId(), (id, n) -> n > 1 ? n - 1 : null) == null) {
            aggregates.remove(aggregate.getId());
            functions.remove(aggregate.getId());
        }
    }

    /** Null when nothing is registered for the aggregate (or it is null). */
    public synchronized AggregationFunction getAggregate(Aggregate aggregate) {
        return aggregate == null ? null : functions.get(aggregate.getId());
    }

    public synchronized List<Aggregate> getAvailableAggregates() {
        return new ArrayList<>(aggregates.values());
    }
}
